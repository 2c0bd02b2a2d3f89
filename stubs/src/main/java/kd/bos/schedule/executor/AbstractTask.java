// Stand-in for the platform scheduler's task base: progress feedback goes to the task's sch_task record.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;

public abstract class AbstractTask {
    private String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        DynamicObject task = DataStore.get().load("sch_task", Long.parseLong(taskId));
        if (task != null) {
            task.set("progress", progress);
            task.set("description", desc);
            DataStore.get().save(task);
        }
    }
}
