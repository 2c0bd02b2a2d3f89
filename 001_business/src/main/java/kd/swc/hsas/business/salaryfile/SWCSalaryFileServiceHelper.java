package kd.swc.hsas.business.salaryfile;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 薪资档案服务帮助类
 */
public class SWCSalaryFileServiceHelper {
    /**
     * 在新页签中查看薪资档案
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hsas_salaryfile");
        parameter.setPkId(salaryFileId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
