// Replacement for the shared payroll library's scheduled task records: deleting one removes its sch_task record.
package kd.swc.hsbp.business.record;

import kd.bos.runner.DataStore;
import kd.bos.schedule.form.JobFormInfo;

public class TaskRecordHelper {
    public static void delTask(String taskId, JobFormInfo jobFormInfo, String type) {
        if (taskId != null) {
            DataStore.get().delete("sch_task", Long.parseLong(taskId));
        }
    }
}
