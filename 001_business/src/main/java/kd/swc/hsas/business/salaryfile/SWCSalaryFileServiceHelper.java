package kd.swc.hsas.business.salaryfile;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 薪资档案服务
 */
public class SWCSalaryFileServiceHelper {
    private static final String SALARYFILE_FORM = "hsas_salaryfile";

    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        assembleSalaryFileDataAndOpenFormView(salaryFileId, view, "false");
    }

    /**
     * 在新页签打开薪资档案，isView为"true"时只读查看
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view, String isView) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(SALARYFILE_FORM);
        parameter.setPkId(salaryFileId);
        parameter.setStatus("true".equals(isView) ? OperationStatus.VIEW : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
