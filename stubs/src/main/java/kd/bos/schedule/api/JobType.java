// Stand-in for the platform scheduler's job kinds.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
