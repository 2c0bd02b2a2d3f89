/*
 * Static helpers around payroll calculation tasks. They open a task's calculation person list in a
 * new main tab, read a task by id, and summarise its status, type and person counts. Each call
 * builds its own data service helper on hsas_calpayrolltask or hsas_calperson and queries
 * directly, so no state is kept between calls.
 */
package kd.swc.hsas.business.calpayrolltask;

import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.bos.orm.query.QFilter;
import java.util.Map;
import java.util.HashMap;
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
        // A missing task yields null, so the caller can report it instead of opening an empty
        // list.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
        if (task == null) {
            return null;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calperson");
        parameter.setParentPageId(parentPageId);
        // The tab caption is the task name; the task id reaches the list as custom parameter
        // payrolltaskdataid.
        parameter.setCaption(task.getString("name"));
        parameter.setCustomParam("payrolltaskdataid", taskId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 打开核算任务的核算名单
     */
    public static void openCalPersonListView(AbstractFormPlugin plugin, long taskId) {
        // The plugin's own page becomes the parent of the new tab.
        ListShowParameter parameter = getCalTableListForm(plugin.getView().getPageId(), taskId);
        if (parameter == null) {
            // Null means the task no longer exists, so an error notification is shown and no form
            // opens.
            plugin.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。",
                "CalPayrollTaskHelper_0", "swc-hsas-business"));
            return;
        }
        plugin.getView().showForm(parameter);
    }

    public static DynamicObject queryTaskInfoById(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /**
     * 核算任务状态、类型与核算人数
     */
    public static Map<String, Object> getStatusMap(Long calTaskId) {
        // Only taskstatus and tasktype are loaded for the summary.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("taskstatus,tasktype", calTaskId);
        Map<String, Object> map = new HashMap<>(4);
        map.put("taskstatus", task.getString("taskstatus"));
        map.put("taskType", task.getString("tasktype"));
        // Counts every person of the task whatever their status; countUncalPerson narrows the
        // count to the uncalculated code.
        map.put("calpersoncount", new SWCDataServiceHelper("hsas_calperson")
            .count(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}));
        return map;
    }

    /**
     * 核算任务中未计算的核算人数
     */
    public static int countUncalPerson(Long calTaskId) {
        // Both conditions must hold: the task id and the uncalculated state code.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId).and("calstatus", "=", CalStateEnum.UNCAL.getCode());
        return new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {filter});
    }

    /**
     * 数据库中的核算任务（未含页面修改）
     */
    public static DynamicObject queryOriginalTaskInfoById(String selectFields, Long calTaskId) {
        // Reads stored data with only selectFields loaded, unaffected by unsaved edits on a page.
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(selectFields, calTaskId);
    }
}
