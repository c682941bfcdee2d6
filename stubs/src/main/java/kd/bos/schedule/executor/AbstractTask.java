// Stand-in for the platform's task run by the schedule service: it runs with its job's params and
// reports its progress to its task.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo task;

    /** The schedule service tells the task which dispatched task it runs as. */
    public void setTask(TaskInfo task) {
        this.task = task;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    protected void feedbackProgress(int progress) {
        task.setProgress(progress);
    }
}
