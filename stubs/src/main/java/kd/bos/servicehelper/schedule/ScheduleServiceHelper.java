// Stand-in for the platform's schedule service: a dispatched job becomes a sch_task record and its task class
// runs at once, in-process.
package kd.bos.servicehelper.schedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScheduleServiceHelper {
    public static String dispatch(JobInfo jobInfo) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_task");
        record.set("name", jobInfo.getName());
        record.set("taskclass", jobInfo.getTaskClassname());
        record.set("status", "RUNNING");
        String taskId = String.valueOf(DataStore.get().save(record));
        jobInfo.setTaskId(taskId);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), jobInfo.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(jobInfo.getTaskClassname(), e);
        }
        DynamicObject done = DataStore.get().load("sch_task", Long.parseLong(taskId));
        if (done != null) {
            done.set("status", "COMPLETED");
            DataStore.get().save(done);
        }
        return taskId;
    }
}
