/*
 * Sets managingscope in place on each given salary file, using one hsas_managingscope lookup per
 * file keyed by its admin org.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案
 */
public class SalaryFileHelper {

    /**
     * 业务归属组织取挂靠行政组织所属的管理范围
     */
    public static void setManagingScope(DynamicObject[] salaryFiles) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_managingscope");
        for (DynamicObject salaryFile : salaryFiles) {
            long adminOrgId = salaryFile.getLong("adminorg.id");
            // An admin org id of 0 means none is set, so the scope is cleared instead of queried.
            salaryFile.set("managingscope", adminOrgId == 0L ? null
                    : helper.queryOne("id", new QFilter[]{new QFilter("adminorg.id", "=", adminOrgId)}));
        }
    }
}
