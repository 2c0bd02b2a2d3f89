/*
 * Form-side helpers for the optional tax-file section of a salary-file page, driven by the
 * addtaxfilecheckbox field of the page's data entity. The checkbox controls whether addtaxfileflex
 * is visible, both directly and through propertyOfSalaryChanged. standardValidate stops the user
 * when no payroll employee is chosen. saveTaxFile looks up the employee's tax file and, unless it
 * is only checking, hands the linking to SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案与个税档案关联的页面帮助类
 */
public class SalaryTaxFileRelViewHelper {

    /**
     * 国家/地区是否启用了个税云计算服务
     */
    public static boolean enableTaxCal(long countryId) {
        return new SWCDataServiceHelper("itc_taxcalcountry").isExists(new QFilter[]{
                new QFilter("country.id", "=", countryId), new QFilter("enable", "=", Boolean.TRUE)});
    }

    /**
     * 当前用户能否新增个税档案
     */
    public static boolean hasTaxFileAddPerm() {
        return SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "itc_taxfile", "47156aff000000ac");
    }

    /**
     * 勾选“创建个税档案”时显示个税档案区域
     */
    public static void showOrHideTaxFile(IFormView view) {
        view.setVisible(view.getModel().getDataEntity().getBoolean("addtaxfilecheckbox"), "addtaxfileflex");
    }

    /**
     * 创建个税档案前需已选计薪人员
     */
    public static boolean standardValidate(IFormView view) {
        // An employee id of 0 means the employee field is empty.
        if (view.getModel().getDataEntity().getLong("employee.id") == 0L) {
            view.showErrorNotification(ResManager.loadKDString("请选择计薪人员后再创建个税档案。", "SalaryTaxFileRelViewHelper_0",
                    "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /**
     * 勾选“创建个税档案”时：mode 1 只校验计薪人员的个税档案，否则将其与薪资档案关联；未勾选时不处理
     */
    public static BaseResult<DynamicObject> saveTaxFile(IFormView view, long salaryFileId, int mode, boolean isCheckbox) {
        DynamicObject salaryFile = view.getModel().getDataEntity();
        if (!salaryFile.getBoolean("addtaxfilecheckbox")) {
            return BaseResult.success(null);
        }
        // The lookup uses the employee on the page's data entity, not salaryFileId.
        DynamicObject taxFile = new SWCDataServiceHelper("itc_taxfile").queryOne("id,number", new QFilter[]{
                new QFilter("employee.id", "=", salaryFile.getLong("employee.id"))});
        if (taxFile == null) {
            return BaseResult.fail(ResManager.loadKDString("计薪人员没有个税档案，无法关联。", "SalaryTaxFileRelViewHelper_1",
                    "swc-hsas-business"));
        }
        // In mode 1 nothing is written and salaryFileId plays no part; the found tax file is
        // returned as a success.
        if (mode == 1) {
            return BaseResult.success(taxFile);
        }
        BaseResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile.getLong("id"),
                salaryFileId, null);
        // A failed link becomes a warning that carries the service message. A successful link
        // returns the tax file rather than the new link record.
        return result.isSuccess() ? BaseResult.success(taxFile) : BaseResult.warn(result.getMessage());
    }

    /**
     * 薪资档案字段变化时：勾选变化时显示或隐藏个税档案区域
     */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue, Object oldValue) {
        if ("addtaxfilecheckbox".equals(fieldKey)) {
            showOrHideTaxFile(view);
        }
    }
}
