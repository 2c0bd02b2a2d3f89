/*
 * Checks salary-file uniqueness through one shared instance that runs a single existence query
 * against hsas_salaryfile.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案的数据校验
 */
public class SalaryFileDBHelper {

    private static final SalaryFileDBHelper INSTANCE = new SalaryFileDBHelper();

    public static SalaryFileDBHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 计薪人员、算发薪管理组织、薪资核算组、发薪管理属地相同的其他档案（版本）不存在时为唯一
     */
    public boolean validateSalaryfileUnique(Long employeeId, Long orgId, Long payRollGroupId, Long payRollRegionId, Long id) {
        // Rows whose id or boid equals the given id are both left out, so the file being checked
        // and records whose boid points at it never count as duplicates.
        QFilter filter = new QFilter("employee.id", "=", employeeId).and("org.id", "=", orgId)
                .and("payrollgroup.id", "=", payRollGroupId).and("payrollregion.id", "=", payRollRegionId)
                .and("id", "!=", id).and("boid", "!=", id);
        return !new SWCDataServiceHelper("hsas_salaryfile").isExists(new QFilter[]{filter});
    }
}
