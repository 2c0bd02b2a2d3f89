/*
 * Opens a salary file in a new main tab, in edit mode unless the caller asks for view mode. It
 * also builds the query filters that select an employee's department assignment, optionally as of
 * a given date.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;

/**
 * 薪资档案服务
 */
public class SWCSalaryFileServiceHelper {
    private static final String SALARYFILE_FORM = "hsas_salaryfile";

    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        // The two-argument form always opens the file in edit mode.
        assembleSalaryFileDataAndOpenFormView(salaryFileId, view, "false");
    }

    /**
     * 在新页签打开薪资档案，isView为"true"时只读查看
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view, String isView) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(SALARYFILE_FORM);
        parameter.setPkId(salaryFileId);
        // Any value other than exactly "true", null included, opens the file in edit mode.
        parameter.setStatus("true".equals(isView) ? OperationStatus.VIEW : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 计薪人员的当前组织团队岗位信息；给定日期时为该日有效的
     */
    public static List<QFilter> getEmpList(long employeeId, Date date) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("employee.id", "=", employeeId));
        if (date != null) {
            filters.add(new QFilter("depemp.startdate", "<=", date));
            // An assignment with no end date counts as current, so together with the start filter
            // this keeps assignments where startdate <= date and enddate is absent or >= date.
            filters.add(new QFilter("depemp.enddate", "is null", null).or(new QFilter("depemp.enddate", ">=", date)));
        }
        // Without a date only the employee filter is returned, so assignments from every period
        // match.
        return filters;
    }
}
