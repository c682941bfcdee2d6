// Stand-in for the platform's list of background tasks: the host keeps the task with the top page.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo task) {
        standin.View page = (standin.View) view;
        IFormView root = page.getViewNoPlugin(page.getFormShowParameter().getRootPageId());
        ((standin.View) (root != null ? root : page)).addBackgroundTask(jobFormInfo, task.getId());
    }
}
