// Stand-in for the platform's kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
