/*
 * Keeps two derived flags up to date. Each employment record in hsas_depemp gets istimeremained
 * from its current-version flag and its end date. Each payroll employee gets isdepremained from
 * whether any of its depemp rows has istimeremained set to 1. Because the employee flag reads the
 * depemp flag, after employment changes the depemp update has to run first. getMaxDate stands
 * apart from both.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资档案的任职经历（组织人员）与计薪人员
 */
public class SalaryFileEmpPosOrgRelHelper {

    /**
     * 任职经历的保留标记：当前版本且未结束（结束日期为空或不早于今天）为 1，否则为 0
     */
    public static void updateDepEmpTimeRemainedFlag(Set<Long> depEmpIds) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_depemp");
        DynamicObject[] depEmps = orm.query("id,iscurrentversion,enddate,istimeremained",
                new QFilter[]{new QFilter("id", "in", depEmpIds)});
        Date today = SWCDateTimeUtils.getDayDate(new Date());
        for (DynamicObject depEmp : depEmps) {
            Date endDate = depEmp.getDate("enddate");
            // A null end date counts as open. An end date equal to today also counts as not ended,
            // because !before(today) is true when the two dates are equal.
            boolean remained = depEmp.getBoolean("iscurrentversion") && (endDate == null || !endDate.before(today));
            depEmp.set("istimeremained", remained ? "1" : "0");
        }
        orm.update(depEmps);
    }

    /**
     * 计薪人员的保留标记：有保留的任职经历为 1，否则为 0
     */
    public static void updateEmployeeRemainedFlag(Set<Long> employeeIds) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_employee");
        SWCDataServiceHelper depEmpOrm = new SWCDataServiceHelper("hsas_depemp");
        DynamicObject[] employees = orm.query("id,isdepremained", new QFilter[]{new QFilter("id", "in", employeeIds)});
        for (DynamicObject employee : employees) {
            boolean remained = depEmpOrm.isExists(new QFilter[]{new QFilter("employee.id", "=", employee.getLong("id")),
                    new QFilter("istimeremained", "=", "1")});
            employee.set("isdepremained", remained ? "1" : "0");
        }
        orm.update(employees);
    }

    /**
     * 未结束的任职的结束日期
     */
    public static Date getMaxDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so the result is midnight at the start of 31 December
        // 2999 in the default time zone.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
