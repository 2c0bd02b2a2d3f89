// Replacement for the HR platform's background task helper: tasks are hr_bgtask records in the store.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Creates a running background task of that kind for the page; returns its id. */
    public String createBaskgroundTask(String type, String name, boolean showProgress, String pageId,
        Map<String, Object> params) {
        return createBaskgroundTask(type, name, showProgress, pageId, pageId, params);
    }

    public String createBaskgroundTask(String type, String name, boolean showProgress, String rootPageId,
        String pageId, Map<String, Object> params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hr_bgtask");
        task.set("type", type);
        task.set("name", name);
        task.set("user", RequestContext.get().getCurrUserId());
        task.set("pageid", pageId);
        task.set("status", "RUNNING");
        task.set("params", params == null ? null : JSON.toJSONString(params));
        return String.valueOf(DataStore.get().save(task));
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        update(taskId, "progress", progress, customData);
    }

    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> customData) {
        update(taskId, "status", status, customData);
    }

    public void showBaskgroundTask(String taskId) {
        update(taskId, "shown", true, null);
    }

    private void update(String taskId, String field, Object value, Map<String, Object> customData) {
        DynamicObject task = DataStore.get().load("hr_bgtask", Long.parseLong(taskId));
        if (task != null) {
            task.set(field, value);
            if (customData != null) {
                task.set("customdata", JSON.toJSONString(customData));
            }
            DataStore.get().save(task);
        }
    }
}
