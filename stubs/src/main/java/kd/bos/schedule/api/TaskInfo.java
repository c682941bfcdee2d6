// Stand-in for the platform's state of a dispatched task: its progress and whether it ended, and failed.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private final JobInfo job;
    private int progress;
    private boolean taskEnd;
    private boolean failure;

    public TaskInfo(String id, JobInfo job) {
        this.id = id;
        this.job = job;
    }

    public String getId() {
        return id;
    }

    public JobInfo getJob() {
        return job;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public boolean isFailure() {
        return failure;
    }

    /** The task ended, failed or not. */
    public void end(boolean failure) {
        this.taskEnd = true;
        this.failure = failure;
    }
}
