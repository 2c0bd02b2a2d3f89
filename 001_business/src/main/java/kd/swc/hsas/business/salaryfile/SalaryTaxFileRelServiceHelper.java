/*
 * Manages links between a salary file and a tax file in hsas_salarytaxfilerel. Relating first
 * checks for another status C link from the salary file to a different tax file. If the check
 * passes, it deletes the replaced link when one is given and saves a new status C link. Deleting
 * removes links by id and echoes the ids back.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案与个税档案的关联关系
 */
public class SalaryTaxFileRelServiceHelper {

    /**
     * 建立（有原关联时为变更）已审核的关联关系；薪资档案已关联其他个税档案时失败
     */
    public static BaseResult<DynamicObject> relateSalaryWithTaxFile(Long taxFileId, Long salaryFileId, Long oldRelId) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        // Links to the same tax file do not block the check; only links to a different tax file
        // do.
        QFilter other = new QFilter("salaryfile.id", "=", salaryFileId).and("status", "=", "C")
                .and("taxfile.id", "!=", taxFileId);
        if (oldRelId != null) {
            other.and("id", "!=", oldRelId);
        }
        if (orm.isExists(new QFilter[]{other})) {
            return BaseResult.fail(ResManager.loadKDString("薪资档案已关联其他个税档案，无法关联。",
                    "SalaryTaxFileRelServiceHelper_0", "swc-hsas-business"));
        }
        // The old link is deleted only after the check passes, so a failed check leaves it in
        // place.
        if (oldRelId != null) {
            orm.deleteOne(oldRelId);
        }
        DynamicObject rel = orm.generateEmptyDynamicObject();
        rel.set("salaryfile", salaryFileId);
        rel.set("taxfile", taxFileId);
        rel.set("status", "C");
        orm.saveOne(rel);
        return BaseResult.success(rel);
    }

    /**
     * 删除关联关系
     */
    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> relIds) {
        new SWCDataServiceHelper("hsas_salarytaxfilerel").delete(relIds.toArray());
        return BaseResult.success(relIds);
    }
}
