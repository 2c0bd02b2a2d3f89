// Stand-in for the platform scheduler's server: jobs are the store's sch_job records.
package kd.bos.schedule.server;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.schedule.api.JobInfo;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return new ObjectFactory();
    }

    /** The scheduler's data access objects. */
    public static class ObjectFactory {
        public JobDao getJobDao() {
            return new JobDao();
        }
    }

    /** The scheduler's jobs. */
    public static class JobDao {
        @SuppressWarnings("unchecked")
        public JobInfo get(String jobId) {
            DynamicObject job = DataStore.get().load("sch_job", Long.parseLong(jobId));
            JobInfo info = new JobInfo();
            info.setId(jobId);
            info.setName(job.getString("name"));
            info.setAppId(job.getString("appid"));
            info.setTaskClassname(job.getString("taskclassname"));
            info.setEnable(job.getBoolean("enable"));
            if (job.getString("params") != null && !job.getString("params").isEmpty()) {
                info.setParams(JSON.parseObject(job.getString("params"), Map.class));
            }
            return info;
        }
    }
}
