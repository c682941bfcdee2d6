/*
 * Drives the progress page of a balance inventory calculation by polling the im_balanceinv_log
 * record named in the page's custom parameters. The progress bar calls onProgress, which reads
 * status and processrate and keeps the display below 100 while status is A. Any other status goes
 * to complete, which uses a page-cache flag so the end is handled over two polls. Closing the page
 * is guarded: beforeClosed asks the user to stop the run or move it to the background, unless
 * closeForm has set canClose or the run has finished. Stopping marks the log as stopped by the
 * user and clears a shared cache entry; moving to the background dispatches a scheduled job whose
 * clicks BalanceInvTaskClick handles.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.progress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.workbench.helper.BalanceInvProgressHelper;
import kd.scmc.im.consts.BalanceInvWorkbenchLogConstant;
import kd.scmc.im.formplugin.balanceinv.workbenches.BalanceInvWorkbenchLog;

/**
 * Progress form shown while the balance inventory calculation is running.
 */
public class BalanceInvExecutingEditPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * LOG
     */
    public static final Log log = LogFactory.getLog(BalanceInvExecutingEditPlugin.class);
    /**
     * Whether the form may be closed without asking the user.
     */
    private boolean canClose = false;

    /**
     * Subscribes this plugin to the progress bar so the platform calls onProgress while the bar
     * runs, and routes clicks on the three buttons to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
        addClickListeners("btnquerylog",
                "btncancel",
                "btnok");
    }

    /**
     * Starts polling, then seeds the bar from the log so the first paint shows the stored rate
     * rather than zero; while running only the stop and background buttons are shown, and the log
     * button appears only after a failed run.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        startBar();
        initProgress();
        setBtnVisible("btncancel", "btnok");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // closeForm sets canClose and complete sets the finished flag, so closes made by the code
        // itself, or made after the run ended, skip the prompt.
        if (canClose || isFinished()) {
            return;
        }
        // ask whether to stop the calculation or move it to the background
        String message = ResManager.loadKDString("\u6b63\u5728\u6267\u884c\u5e73\u8861\u5229\u5e93\u8fd0\u7b97\uff0c\u60a8\u70b9\u51fb\u4e86\u5173\u95ed\uff0c\u8bf7\u786e\u8ba4\u662f\u7ec8\u6b62\u8fd8\u662f\u8f6c\u5165\u540e\u53f0?",
                "IM-C-458151", "scmc-im-formplugin");
        // Yes is relabelled as the background choice and Cancel as the stop choice;
        // confirmCloseForm reads the result back by this mapping.
        Map<Integer, String> btNameMap = new HashMap<>(4);
        btNameMap.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("\u8f6c\u5165\u540e\u53f0", "IM-C-212763", "scmc-im-formplugin"));
        btNameMap.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("\u7ec8\u6b62", "IM-C-762255", "scmc-im-formplugin"));
        this.getView().showConfirm(message, "",
                MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener("TOBACKGROUND_OR_SUSPEND_CONFIRM", this), btNameMap);
        // The bar is stopped so no further onProgress polls run while the dialog is open, and
        // neither answer path restarts it.
        stopBar();
        // keep the form open until the user has answered
        e.setCancel(true);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only confirmations are asked here; the actual stop or background move happens in
        // confirmCallBack under the callback ids set below.
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case "btnquerylog":
                queryBalanceInvLog();
                break;
            case "btncancel":
                this.getView().showConfirm(ResManager.loadKDString("\u60a8\u786e\u8ba4\u8981\u7ec8\u6b62\u5e73\u8861\u5229\u5e93\u8fd0\u7b97\u5417\uff1f",
                        "IM-C-271036", "scmc-im-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("BALANCEINV_SUSPEND", this));
                break;
            case "btnok":
                this.getView().showConfirm(ResManager.loadKDString("\u60a8\u786e\u8ba4\u8981\u628a\u5e73\u8861\u5229\u5e93\u8fd0\u7b97\u8f6c\u4e3a\u540e\u53f0\u6267\u884c\u5417\uff1f",
                        "IM-C-750575", "scmc-im-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("BALANCEINV_TOBACKGROUND", this));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the log form for the balanceInvLogId parameter, then closes this page through
     * closeForm so beforeClosed does not ask again.
     */
    private void queryBalanceInvLog() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            BalanceInvExecutingEditPlugin.log.info("BalanceInvExecutingEditPlugin#click\uff1acustomParams is null");
            return;
        }
        Object execLogId = customParams.get("balanceInvLogId");
        BalanceInvProgressHelper.showBalanceLogForm((Long) execLogId, this.getView());
        this.closeForm();
    }

    /**
     * Dispatches on the callback id given to each ConfirmCallBackListener in click and
     * beforeClosed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "BALANCEINV_TOBACKGROUND":
                confirmToBackGround(e);
                break;
            case "BALANCEINV_SUSPEND":
                confirmSuspend(e);
                break;
            case "TOBACKGROUND_OR_SUSPEND_CONFIRM":
                confirmCloseForm(e);
                break;
            default:
                break;
        }

    }

    /**
     * Any result other than Yes stops the run, because beforeClosed put the stop label on the
     * Cancel button.
     */
    private void confirmCloseForm(MessageBoxClosedEvent e) {
        if (e.getResult() == MessageBoxResult.Yes) {
            this.toBackground();
        } else {
            this.doSuspend();
        }

    }

    /**
     * Only an explicit Yes stops the run; any other answer leaves the page and its polling as they
     * were.
     */
    private void confirmSuspend(MessageBoxClosedEvent e) {
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            this.doSuspend();
        }
    }

    /**
     * Stops only a run whose log is still running: the status becomes the user-stop value, the
     * shared cache entry for the calculation number is removed and the log is saved. A log in any
     * other status is left unchanged, but the page still closes.
     */
    private void doSuspend() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            BalanceInvExecutingEditPlugin.log.info("BalanceInvExecutingEditPlugin#doSuspend\uff1acustomParams is null");
            return;
        }
        Object execLogId = customParams.get("balanceInvLogId");
        if (execLogId == null) {
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("\u8fd0\u7b97\u65e5\u5fd7\u7f16\u7801\u4e3a\u7a7a\u3002",
                    "IM-W-405704", "scmc-im-formplugin"));
            return;
        }
        // Only status and the calculation number are loaded, which is all this method reads or
        // writes back.
        DynamicObject balanceInvLogInfo =
                BusinessDataServiceHelper.loadSingle("im_balanceinv_log",
                        "status," + BalanceInvLogConstants.CAL_NUM,
                        new QFilter("id", "=", execLogId).toArray());
        String status = balanceInvLogInfo.getString(BalanceInvLogConstants.STATUS);
        if (BalanceInvLogConstants.STATUS_RUNNING.equals(status)) {
            String calNum = balanceInvLogInfo.getString(BalanceInvLogConstants.CAL_NUM);
            balanceInvLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STATUS_USER_STOP);
            setStatus(calNum);
            SaveServiceHelper.save(new DynamicObject[] {balanceInvLogInfo});
        }
        this.stopBar();
        this.closeForm();
    }

    /**
     * Removes the running calculation's entry from the shared cache.
     */
    private void setStatus(String calNum) {
        // The cache region is named balanceInventory and is keyed by the log's calculation number,
        // so only this run's entry is removed.
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("balanceInventory");
        sessionLessCache.remove(calNum);
    }

    private void confirmToBackGround(MessageBoxClosedEvent e) {
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            this.toBackground();
        }
    }

    /**
     * closeForm runs first so the page closes without the prompt; if parameters are missing,
     * nothing is dispatched, but the page has still been closed.
     */
    private void toBackground() {
        this.closeForm();

        JobFormInfo jobFormInfo = new JobFormInfo();
        String taskId = this.buildJobInfo(jobFormInfo);
        if (taskId == null) {
            return;
        }
        // Registers the dispatched task with the client task list, so clicks on it go to the click
        // class named in buildJobInfo.
        TaskClientProxy.addTask(this.getView(), jobFormInfo, ScheduleServiceHelper.queryTask(taskId));
        // monitor the background task
        BackgroundTaskSubscriber subscriber =
                new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
        // The subscriber runs once on a platform thread pool, carrying the request context
        // captured here, because the page that started it is already closed.
        ThreadPools.executeOnce("task-balanceinv-background-monitor", subscriber);
    }

    /**
     * Builds the JobInfo of the background task and dispatches it; returns the task id or null.
     */
    private String buildJobInfo(JobFormInfo jobFormInfo) {
        // All four parameters are required; if any is absent, nothing is dispatched and null is
        // returned.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            BalanceInvExecutingEditPlugin.log.info("BalanceInvExecutingEditPlugin#buildJobInfo\uff1acustomParams is null");
            return null;
        }
        Object benchLogId = customParams.get("benchLogId");
        Object execLogId = customParams.get("balanceInvLogId");
        Object execLogNum = customParams.get("balanceInvLogNum");
        Object pageId = customParams.get("pageId");
        if (benchLogId == null || execLogId == null || execLogNum == null || pageId == null) {
            return null;
        }
        JobInfo jobInfo = new JobInfo();
        // BalanceInvTaskClick reads balanceInvLogId, benchLogId and pageId back from these job
        // parameters.
        Map<String, Object> params = new HashMap<>();
        params.put("benchLogId", benchLogId);
        params.put("balanceInvLogId", execLogId);
        params.put("balanceInvLogNum", execLogNum);
        params.put("pageId", pageId);
        jobInfo.setParams(params);
        jobInfo.setName(
                ResManager.loadKDString("\u5e73\u8861\u5229\u5e93\u8fd0\u7b97", "IM-D-304006", "scmc-im-formplugin"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
        jobInfo.setAppId("im");
        jobInfo.setTaskClassname("kd.scmc.im.formplugin.balanceinv.workbenches.progress.BalanceInvExecBackgroundTask");
        // Concurrent runs are disallowed, and the job number is built from the log number; for
        // example, a log number of X001 gives BALANCEINV_X001.
        jobInfo.setRunConcurrently(false);
        jobInfo.setNumber("BALANCEINV_" + execLogNum);

        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setClickClassName("kd.scmc.im.formplugin.balanceinv.workbenches.progress.BalanceInvTaskClick");
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());

        // Dispatch returns the scheduler's task id, which toBackground uses to query the task and
        // to monitor it.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        return taskId;
    }

    private void closeForm() {
        // closing is allowed without the confirmation in beforeClosed
        canClose = true;
        this.getView().close();
    }

    /**
     * Status "A" is treated as still running; any other status ends the run, and "C" (failed) and
     * "D" (stopped by hand) end it without success.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        // Each poll re-reads the log from the database; a null result means queryProgressLog has
        // already reported the problem and closed the page.
        DynamicObject execLog = queryProgressLog();
        if (execLog == null) {
            return;
        }

        String status = execLog.getString("status");
        int progress = execLog.getInt("processrate");
        if ("A".equals(status)) {
            // still running: never show 100 yet
            if (progress >= 100) {
                progress = 99;
            }
            setProgress(progress, e);
        } else {
            // Any status other than A ends polling through complete, and complete handles statuses
            // other than C and the user-stop value as success.
            complete(e, status, progress);
        }

    }

    /**
     * The end of a run is spread over two polls: the flag read before setFinished(true) is false
     * on the first call and true on later ones. For a successful status, the first poll updates
     * the workbench log and shows 99; the next shows 100, returns to_subresultview to the parent
     * and closes. For a failed or user-stop status, every poll turns the bar red and sets the
     * failure text; the first also shows the log button, and later ones stop the bar.
     */
    private void complete(ProgressEvent e, String status, int progress) {
        boolean finished = isFinished();
        setFinished(true);
        Label processAp = this.getControl("processap");
        if ("C".equals(status) || BalanceInvLogConstants.STATUS_USER_STOP.equals(status)) {
            processAp.setText(
                    ResManager.loadKDString("\u8fd0\u7b97\u5931\u8d25", "IM-D-134504", "scmc-im-formplugin"));
            HashMap<String, Object> fieldMap = new HashMap<>();
            // fc is passed as metadata for the progress bar control and is set to a translucent
            // red on failure.
            fieldMap.put("fc", "rgba(255,0,0,0.7)");
            this.getView().updateControlMetadata("progressbarap", fieldMap);
            if (!finished) {
                setProgress(progress, e);
                setBtnVisible("btnquerylog");
            } else {
                setProgress(progress, e);
                stopBar();
            }
        } else {
            if (!finished) {
                updateWorkBenchLog();
                setProgress(99, e);
            } else {
                processAp.setText(
                        ResManager.loadKDString("\u8fd0\u7b97\u6210\u529f", "IM-D-763480", "scmc-im-formplugin"));
                setProgress(100, e);
                stopBar();
                // tell the parent to show the result view
                this.getView().returnDataToParent("to_subresultview");
                this.closeForm();
            }
        }
    }

    /**
     * Moves the workbench log identified by benchLogId and the calculation log number to the
     * result-view step. The id may arrive as a Long or as any value whose text parses as a long;
     * for example, Integer 42 becomes 42L.
     */
    private void updateWorkBenchLog() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            BalanceInvExecutingEditPlugin.log.info("BalanceInvExecutingEditPlugin#updateWorkBenchLog\uff1acustomParams is null");
            return;
        }
        Object benchLog = customParams.get("benchLogId");
        Object execLogNum = customParams.get("balanceInvLogNum");
        if (benchLog != null && execLogNum != null) {
            Long benchLogId = benchLog instanceof Long ? (Long) benchLog : Long.parseLong(benchLog.toString());
            BalanceInvWorkbenchLog.updateLogStatus(benchLogId, execLogNum.toString(),
                    BalanceInvWorkbenchLogConstant.STEP_RESULT_VIEW);
        } else {
            BalanceInvExecutingEditPlugin.log.info("BalanceInvExecutingEditPlugin#updateWorkBenchLog\uff1abenchLogId = {} ,execLogNum = {}.",
                    benchLog, execLogNum);
        }

    }

    /**
     * Keeps the numeric label and the bar's own value in step.
     */
    private void setProgress(int progress, ProgressEvent e) {
        setProgressText(progress);
        e.setProgress(progress);
    }

    private void setProgressText(int progress) {
        Label totalLabel = this.getControl("progress");
        totalLabel.setText(String.valueOf(progress));
    }

    /**
     * A missing or blank cache value counts as not finished, as does any text other than true,
     * ignoring case.
     */
    private boolean isFinished() {
        String finished = this.getView().getPageCache().get("key_balanceinv_finished");
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        this.getView().getPageCache().put("key_balanceinv_finished",
                String.valueOf(finished));
    }

    /**
     * Uses the same cap as onProgress, so a stored rate of 100 shows as 99 until complete confirms
     * the end; a null log returns early because queryProgressLog has already closed the page.
     */
    private void initProgress() {
        DynamicObject execLog = queryProgressLog();
        if (execLog == null) {
            return;
        }
        int progress = execLog.getInt("processrate");
        // the calculation is not finished yet, so cap at 99
        if (progress >= 100) {
            progress = 99;
        }
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(progress);
        setProgressText(progress);
    }

    /**
     * Shows the named buttons and hides the rest of the three; for example,
     * setBtnVisible("btnquerylog") shows that button and hides btncancel and btnok.
     */
    private void setBtnVisible(String... visibleBtn) {
        List<String> buttons =
                new ArrayList<>(
                        Arrays.asList("btncancel",
                                "btnok",
                                "btnquerylog"));
        buttons.removeAll(Arrays.asList(visibleBtn));
        this.getView().setVisible(Boolean.TRUE, visibleBtn);
        this.getView().setVisible(Boolean.FALSE, buttons.toArray(new String[0]));
    }

    /**
     * Checks run in order: no custom parameters, then no log number, then no matching log. Each
     * case shows an error on the parent view, closes the page and yields null. The lookup filters
     * by balanceInvLogId, while the log number is only checked and used in the message.
     */
    private DynamicObject queryProgressLog() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            BalanceInvExecutingEditPlugin.log.info("BalanceInvExecutingEditPlugin#queryProgressLog\uff1acustomParams is null");
            this.getView().getParentView()
                    .showErrorNotification(
                            ResManager.loadKDString("\u4f20\u5165\u7684\u8fd0\u7b97\u65e5\u5fd7\u53c2\u6570\u4e3a\u7a7a\u3002",
                                    "BalanceInvExecutingEditPlugin_0", "scmc-im-formplugin"));
            this.closeForm();
            return null;
        }
        Object execLogNum = customParams.get("balanceInvLogNum");
        Object execLogId = customParams.get("balanceInvLogId");
        if (execLogNum == null) {
            this.getView().getParentView()
                    .showErrorNotification(ResManager.loadKDString("\u8fd0\u7b97\u65e5\u5fd7\u7f16\u7801\u4e3a\u7a7a\u3002",
                            "IM-W-405704", "scmc-im-formplugin"));
            this.closeForm();
            return null;
        }
        DynamicObject execLog = QueryServiceHelper.queryOne("im_balanceinv_log",
                "status,processrate",
                new QFilter("id", "=", execLogId).toArray());
        if (execLog == null) {
            this.getView().getParentView()
                    .showErrorNotification(
                            ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u7f16\u7801\u4e3a\u201c{0}\u201d\u7684\u8fd0\u7b97\u65e5\u5fd7\u3002",
                                    "IM-D-153505", "scmc-im-formplugin", execLogNum));
            this.closeForm();
        }
        return execLog;
    }

    /**
     * Starting the bar makes it raise onProgress events; stopBar is called wherever polling should
     * end.
     */
    private void startBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
    }

}
