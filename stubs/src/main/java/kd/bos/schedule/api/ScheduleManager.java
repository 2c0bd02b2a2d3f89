// Stand-in for the platform scheduler's schedule manager (the service is ScheduleManagerImpl).
package kd.bos.schedule.api;

public interface ScheduleManager {
    void enableSchedule(String scheduleId);

    void disableSchedule(String scheduleId);
}
