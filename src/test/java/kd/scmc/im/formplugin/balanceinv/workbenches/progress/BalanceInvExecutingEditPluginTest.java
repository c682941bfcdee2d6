/*
 * Drives the progress page of a balance calculation for log 8000000001 (CAL-1) and bench log
 * 9000000001. logStatus rewrites the log record with a given status, poll fires one progress-bar
 * tick, and step reads the bench log's step. The tests follow a run through polling, failure,
 * closing and background mode.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class BalanceInvExecutingEditPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "balanceinv-data.json";
    }

    @Before
    public void setUp() {
        open("bos_org");
        Map<String, Object> params = new HashMap<>();
        params.put("balanceInvLogId", 8000000001L);
        params.put("balanceInvLogNum", "CAL-1");
        params.put("benchLogId", 9000000001L);
        params.put("pageId", "page1");
        view = host.open("im_balanceinv_executing", null, params);
    }

    private void logStatus(String status) {
        // Reloading the record changes only its status; the rate stays at 60 and the number stays
        // CAL-1.
        Store.get().loadJson("{im_balanceinv_log: [{id: 8000000001, number: 'CAL-1', status: '" + status + "', processrate: 60, calnum: 'CAL-1'}]}");
    }

    private void poll() {
        ((ProgressBar) view.getControl("progressbarap")).poll();
    }

    private String step() {
        return BusinessDataServiceHelper.loadSingle(9000000001L, "im_balanceinv_benchlog").getString("step");
    }

    @Test
    public void pollsShowTheRateAndAFinishedRunHandsOverToTheResult() {
        poll();
        // The first poll shows progress 40.
        assertTrue(logged("progressbarap: progress 40"));
        // With status B, one poll sets the step to B, and a second poll shows success, returns
        // to_subresultview and closes the page, so the handover takes two polls.
        logStatus("B");
        poll();
        assertEquals("B", step());
        poll();
        assertTrue(logged("processap: text 运算成功") && logged("return \"to_subresultview\"") && logged("close"));
    }

    @Test
    public void aFailedOrStoppedRunIsNoSuccess() {
        // Status D shows failure and the log button, and the step stays at A.
        logStatus("D");
        poll();
        assertTrue(logged("processap: text 运算失败") && logged("visible [btnquerylog] true"));
        assertEquals("A", step());
        host.click(view, "btnquerylog");
        // The log button opens the log record in view mode as a modal.
        assertTrue(logged("show im_balanceinv_log pk 8000000001 status VIEW as Modal"));
    }

    @Test
    public void closingAsksAndStopsTheRun() {
        // Closing asks whether to stop the run or move it to the background; answering false marks
        // the log D and closes the page.
        view.close();
        assertTrue(logged("confirm TOBACKGROUND_OR_SUSPEND_CONFIRM: 正在执行平衡利库运算，您点击了关闭，请确认是终止还是转入后台?"));
        host.confirm(view, "TOBACKGROUND_OR_SUSPEND_CONFIRM", false);
        assertEquals("D", BusinessDataServiceHelper.loadSingle(8000000001L, "im_balanceinv_log").getString("status"));
        assertTrue(logged("close"));
    }

    @Test
    public void inTheBackgroundTheTaskRunsAndItsClickShowsTheResult() {
        // Confirming with btnok moves the run to the background. Clicking the task while it runs
        // shows a wait tip; after status B and runTask, the step is B and the click opens the
        // match detail list filtered by calculation number.
        host.click(view, "btnok");
        host.confirm(view, "BALANCEINV_TOBACKGROUND", true);
        host.clickTask(view);
        assertTrue(logged("tip: 平衡利库运算中，请稍候。"));
        logStatus("B");
        host.runTask(view);
        assertEquals("B", step());
        host.clickTask(view);
        assertTrue(view.log.stream().anyMatch(l -> l.startsWith("show bos_list list im_balanceinv_matchdetail filters [calnumber = 'CAL-1']")));
    }
}
