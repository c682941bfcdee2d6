// Stand-in for the platform's schedule service in one process: a dispatched job becomes a task that
// runs when the host runs it (its task class, created by name, with the job's params); the task ends
// when the class returns, failed when it throws.
package kd.bos.servicehelper.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new LinkedHashMap<>();

    public static String dispatch(JobInfo job) {
        String id = "task" + (TASKS.size() + 1);
        TASKS.put(id, new TaskInfo(id, job));
        return id;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /** Runs the task; its message when it failed. */
    public static String run(String taskId) {
        TaskInfo task = TASKS.get(taskId);
        try {
            AbstractTask runner = (AbstractTask) Class.forName(task.getJob().getTaskClassname()).getDeclaredConstructor().newInstance();
            runner.setTask(task);
            runner.execute(RequestContext.get(), task.getJob().getParams());
            task.end(false);
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            task.end(true);
            return e.getMessage();
        }
    }
}
