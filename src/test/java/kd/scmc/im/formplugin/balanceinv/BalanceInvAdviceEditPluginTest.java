/*
 * Tests the balance advice edit form against balanceinv-data.json. advice opens an org page, then
 * opens the advice with the given key and selects the listed grid rows, with the first one
 * focused. The tests check which rows the split and cancel operations accept, the guard against
 * unsaved changes, and how the start and finish dates are kept in order.
 */
package kd.scmc.im.formplugin.balanceinv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.scmc.im.formplugin.BillTestBase;

public class BalanceInvAdviceEditPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "balanceinv-data.json";
    }

    /**
     * rows[0] is used as the focused row, so at least one row must be passed.
     */
    private void advice(long pk, int... rows) {
        open("bos_org");
        view = host.open("im_balanceinv_advice", pk);
        ((EntryGrid) view.getControl("entryentity")).selectRows(rows, rows[0]);
    }

    @Test
    public void onlyOneOpenRowCanBeSplit() {
        // Splitting with two rows selected shows a tip and logs the click as cancelled. Row 1 on
        // its own is closed or voided, so it is refused too.
        advice(3000000001L, 0, 1);
        host.click(view, "entryrowsplitop");
        assertTrue(logged("tip: 请选择一行数据。") && logged("click entryrowsplitop cancelled"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        host.click(view, "entryrowsplitop");
        assertTrue(logged("tip: 所选分录已经关闭或作废，请选择状态正常的分录。"));
    }

    @Test
    public void entryCancelPassesTheSelectedOpenRowsOfASavedTransferAdvice() {
        // Of rows 0 to 2, only entries 11 and 13 are passed, as string ids, so closed row 1 is
        // skipped; the form then refreshes.
        advice(3000000001L, 0, 1, 2);
        host.click(view, "entrycancel");
        assertTrue(logged("operation entrycancel {cancelentryids=[\"3000000011\",\"3000000013\"]}") && logged("operation refresh"));
        advice(3000000002L, 0);
        host.click(view, "entrycancel");
        // Advice 3000000002 is not a draft, so cancelling its entries is refused.
        assertTrue(logged("tip: 只有暂存的单据才允许取消调拨。"));
    }

    @Test
    public void changesMustBeSavedBeforeCancelling() {
        advice(3000000001L, 0);
        set("adviseqty", 4);
        host.click(view, "cancel");
        // An unsaved quantity change blocks cancel until the bill is saved.
        assertTrue(logged("tip: 取消调拨失败：检测到有更改内容，请先保存再执行相关操作。"));
    }

    @Test
    public void aFinishBeforeTheStartMovesTheStart() {
        advice(3000000001L, 0);
        set("planstartdate", java.sql.Date.valueOf("2026-03-10"));
        set("planfinishdate", java.sql.Date.valueOf("2026-03-01"));
        // A finish date before the start pulls the start back to 2026-03-01, and a tip names the
        // row.
        assertEquals(java.sql.Date.valueOf("2026-03-01").getTime(), ((java.util.Date) value("planstartdate")).getTime());
        assertTrue(logged("tip: 分录行第1行计划完成日期不能小于计划开始日期，已同步修改。"));
    }
}
