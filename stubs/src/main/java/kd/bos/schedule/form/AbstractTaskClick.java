// Stand-in for the platform's handler of a click on a background task: the task, its job and the page
// that shows it.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView mainView;

    /** The host tells the handler which task was clicked on which page. */
    public void init(JobFormInfo jobFormInfo, String taskId, IFormView mainView) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }
}
