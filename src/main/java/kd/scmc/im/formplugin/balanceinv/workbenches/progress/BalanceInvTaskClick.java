/*
 * Handles clicks on the balance inventory background task dispatched by
 * BalanceInvExecutingEditPlugin. While the task runs, a tip is shown and the task stays listed.
 * Once it ends, the job parameters stored at dispatch decide which form opens, and the task is
 * cleared.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.progress;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.scmc.im.business.balanceinv.workbench.helper.BalanceInvProgressHelper;

/**
 * Click handler of the balance inventory background task.
 */
public class BalanceInvTaskClick extends AbstractTaskClick {
    /**
     * BalanceInvTaskClick Log
     */
    public static final Log log = LogFactory.getLog(BalanceInvTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView view = this.getMainView();
        // An unfinished task returns before setClearTask, so it stays in the list and can be
        // clicked again.
        if (!taskInfo.isTaskEnd()) {
            view.showTipNotification(ResManager.loadKDString("\u5e73\u8861\u5229\u5e93\u8fd0\u7b97\u4e2d\uff0c\u8bf7\u7a0d\u5019\u3002",
                    "IM-W-884332", "scmc-im-formplugin"));
            return;
        }

        // The task is cleared even when complete returns early because parameters are missing.
        complete(taskInfo, view, e);
        // the finished task is removed from the task list
        e.setClearTask(true);
    }

    /**
     * Reads back the parameters that buildJobInfo put into the job. A failed task opens the
     * calculation log form; otherwise the match detail for this task id and the stored pageId is
     * shown, with an empty workbench log id when benchLogId is absent. Missing parameters or a
     * missing log id only write a log message.
     */
    private void complete(TaskInfo taskInfo, IFormView view, ClickEventArgs e) {
        JobFormInfo jobFormInfo = getJobFormInfo();
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        Map<String, Object> params = jobInfo.getParams();
        if (params == null) {
            BalanceInvTaskClick.log.info("jobInfo.params is null.");
            return;
        }
        Object logId = params.get("balanceInvLogId");
        if (logId == null) {
            BalanceInvTaskClick.log.info("balanceInvLogId is null.");
            return;
        }
        Object value = params.get("benchLogId");
        BalanceInvTaskClick.log.info("workbenchLogId is\uff1a" + value);
        String workbenchLogId = "";
        if (value != null) {
            workbenchLogId = String.valueOf(value);
        }
        if (taskInfo.isFailure()) {
            BalanceInvProgressHelper.showBalanceLogForm(Long.parseLong(logId.toString()), view);
        } else {
            // show the calculation result
            BalanceInvProgressHelper.showMatchDetail(this.getTaskId(),
                    params.get("pageId").toString(), view,
                    workbenchLogId);
        }
    }
}
