package kd.swc.hsas.business.salarydeatilresult.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算结果明细页
 */
public class SalaryDetailResultListHelper {
    /**
     * 打开核算任务按计算结果模板展示的明细页，核算任务不存在时返回null
     */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String pageId) {
        if (!new SWCDataServiceHelper("hsas_calpayrolltask").isExists(calTaskId)) {
            return null;
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calresultdetail");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calResultTplId", calResultTplId);
        show.setCustomParam("calTaskId", calTaskId);
        show.setPageId(pageId + "_" + calTaskId + "_" + calResultTplId);
        return show;
    }
}
