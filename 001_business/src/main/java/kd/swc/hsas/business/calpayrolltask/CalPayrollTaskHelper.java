package kd.swc.hsas.business.calpayrolltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算任务帮助类
 */
public class CalPayrollTaskHelper {
    /**
     * 核算任务的核算名单列表；任务已不存在时返回 null
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
        if (task == null) {
            return null;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calperson");
        parameter.setParentPageId(parentPageId);
        parameter.setCaption(task.getString("name"));
        parameter.setCustomParam("payrolltaskdataid", taskId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 打开核算任务的核算名单
     */
    public static void openCalPersonListView(AbstractFormPlugin plugin, long taskId) {
        ListShowParameter parameter = getCalTableListForm(plugin.getView().getPageId(), taskId);
        if (parameter == null) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。",
                "CalPayrollTaskHelper_0", "swc-hsas-business"));
            return;
        }
        plugin.getView().showForm(parameter);
    }

    public static DynamicObject queryTaskInfoById(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }
}
