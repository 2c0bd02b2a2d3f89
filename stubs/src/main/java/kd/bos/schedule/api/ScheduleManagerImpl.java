// Stand-in for the platform scheduler's schedule manager: the enable flag of the sch_schedule record.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;

public class ScheduleManagerImpl implements ScheduleManager {
    @Override
    public void enableSchedule(String scheduleId) {
        setEnable(scheduleId, true);
    }

    @Override
    public void disableSchedule(String scheduleId) {
        setEnable(scheduleId, false);
    }

    private static void setEnable(String scheduleId, boolean enable) {
        DynamicObject schedule = DataStore.get().load("sch_schedule", Long.parseLong(scheduleId));
        schedule.set("enable", enable);
        DataStore.get().save(schedule);
    }
}
