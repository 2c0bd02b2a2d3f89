/*
 * After a save, creates one hsas_empposorgrel record for each saved salary file that has none yet
 * and links it to the file. When the file has a depemp, it also adds a main work-role row whose
 * pay start date is the file's bsed.
 */
package kd.swc.hsas.opplugin.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案保存：没有任职关系的档案生成其主要岗位的任职关系（主职责分工角色，算薪开始日期为档案生效日期）
 */
public class SalaryFileSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrel");
        for (DynamicObject file : e.getDataEntities()) {
            // Files that a relation already references are skipped, so saving a file again does
            // not create a second relation.
            if (helper.isExists(new QFilter[] {new QFilter("salaryfile.id", "=", file.getLong("id"))})) {
                continue;
            }
            DynamicObject rel = helper.generateEmptyDynamicObject();
            rel.set("salaryfile", file);
            // Without a depemp the relation is still saved, just with an empty entry.
            if (file.getDynamicObject("depemp") != null) {
                DynamicObject row = rel.getDynamicObjectCollection("entryentity").addNew();
                row.set("workrole", file.getDynamicObject("depemp"));
                row.set("paystartdate", file.getDate("bsed"));
                row.set("ismainworkrole", "1");
            }
            helper.saveOne(rel);
        }
    }
}
