/*
 * Polls the "im_balanceinv_log" row named by the task map every five seconds and reports its
 * processrate through feedbackProgress. Status "A" keeps the loop going with the progress capped
 * below 100. Status "B" moves the linked workbench log to the result-view step, sends the final
 * progress and ends the task. Status "C" or "D" ends the task with an exception carrying the
 * abnormal or manual termination message. Any other status simply waits for the next poll.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.progress;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.BalanceInvWorkbenchLogConstant;
import kd.scmc.im.formplugin.balanceinv.workbenches.BalanceInvWorkbenchLog;

/**
 * 后台任务执行：定时监控运算日志状态，并将进度反馈给客户端
 *
 */
public class BalanceInvExecBackgroundTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The caller must put "balanceInvLogId" and "balanceInvLogNum" in the map; the number is
        // used in messages and in the workbench log update.
        Object logId = map.get("balanceInvLogId");
        Object logNum = map.get("balanceInvLogNum");

        while (true) {
            try {
                // The wait comes before each query, so the first check happens five seconds after
                // the task starts.
                Thread.sleep(5000);
            } catch (InterruptedException e) {}

            DynamicObject execLog = QueryServiceHelper.queryOne("im_balanceinv_log", "status,processrate",
                    new QFilter("id", "=", logId).toArray());

            // A missing log row ends the task with an error naming the log number.
            if (execLog == null)
                throw new KDBizException(ResManager.loadKDString("未查询到编码为“{0}”的运算日志。", "IM-D-153505",
                        "scmc-im-formplugin", logNum));

            String status = execLog.getString("status");
            int progress = execLog.getInt("processrate");
            switch (status) {
                case "A":
                    // Progress is kept in 0 to 99 while running, so 100 is never shown before
                    // status "B", e.g. 100 is sent as 99 and -5 as 0.
                    if (progress >= 100)
                        progress = 99;
                    else if (progress < 0)
                        progress = 0;
                    feedbackProgress(progress);
                    break;
                case "B":
                    Object benchLog = map.get("benchLogId");
                    if (benchLog != null) {
                        Long benchLogId;
                        // The id may come as a Long or as any value whose text parses as a long,
                        // e.g. the string "12345" gives 12345L.
                        if (benchLog instanceof Long)
                            benchLogId = (Long) benchLog;
                        else
                            benchLogId = Long.parseLong(benchLog.toString());

                        BalanceInvWorkbenchLog.updateLogStatus(benchLogId, logNum.toString(),
                                BalanceInvWorkbenchLogConstant.STEP_RESULT_VIEW);
                    }
                    // The final progress is sent without capping, and return ends the polling
                    // loop.
                    feedbackProgress(progress);
                    return;
                case "C":
                    String excepStatusTxt = ResManager.loadKDString("异常终止", "IM-D-471121", "scmc-im-formplugin",
                            new Object[0]);
                    throw new KDBizException(excepStatusTxt);
                case "D":
                    String manualStatusTxt = ResManager.loadKDString("手工终止", "IM-D-423062", "scmc-im-formplugin",
                            new Object[0]);
                    throw new KDBizException(manualStatusTxt);
            }
        }
    }
}
