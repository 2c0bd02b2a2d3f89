// Stand-in for the platform scheduler's client: deleting a task removes its sch_task record.
package kd.bos.schedule.form;

import java.util.List;

import kd.bos.runner.DataStore;

public class TaskClientProxy {
    public static void delTask(JobFormInfo jobFormInfo, String taskId, List<String> otherTaskIds) {
        if (taskId != null) {
            DataStore.get().delete("sch_task", Long.parseLong(taskId));
        }
    }
}
