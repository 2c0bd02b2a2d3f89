// Stand-in for the platform scheduler's client: a dispatched job runs its task class in-process.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobClient {
    public static String dispatch(JobInfo jobInfo) {
        return ScheduleServiceHelper.dispatch(jobInfo);
    }
}
