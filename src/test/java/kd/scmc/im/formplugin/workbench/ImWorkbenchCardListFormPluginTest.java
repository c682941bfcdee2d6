/*
 * Tests the workbench edit list: the tab strip of task categories, the row grid, the search box
 * with its history tree, task picking, the link to the detail tab page, row splitting and the
 * design mode that orders the categories. setUp opens the interface config and then the list. The
 * helpers read the view's log and the grid's sourcerowid values, so most assertions compare logged
 * text or the order of rows. Some tests depend on what the store keeps across opens, such as the
 * saved category order and the recent search records.
 */
package kd.scmc.im.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;
import standin.View;

public class ImWorkbenchCardListFormPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "wb-data.json";
    }

    @Before
    public void setUp() {
        open("im_wb_interfacecfg");
        view = host.open("im_workbench_editlist");
    }

    /**
     * The tab keys are the config ids, such as "801".
     */
    private void selectTab(String cfgId) {
        ((Tab) view.getControl("tabap")).select(cfgId);
    }

    /**
     * Accepts a log line that merely contains part, for messages logged inside a longer line.
     */
    private boolean seen(String part) {
        return view.log.stream().anyMatch(l -> l.contains(part));
    }

    private int rows() {
        return view.getModel().getEntryRowCount("entryentity");
    }

    /**
     * Joins each row's sourcerowid with single spaces, e.g. "9311 9312"; trim drops the last
     * space, and an empty grid gives "".
     */
    private String sources() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows(); i++) {
            sb.append(value("sourcerowid", i)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void tabsListTheEnabledCategoriesAndTheFirstStartsANewBill() {
        // The default order is 803, 802, 801, and only 801 shows a task count (3).
        // designMovesTheCategoriesAndResetsTheSavedOrder expects reset to bring this order back.
        assertTrue(logged("tabap: items [803 退料入库, 802 其他入库, 801 采购收货（3）]"));
        assertTrue(logged("entryentity: columns [warehouse, org]"));
        // The first tab starts one new row, already filled with org 100.
        assertEquals(1, rows());
        assertEquals(100L, value("org"));
    }

    @Test
    public void aRelationCategoryLoadsThePendingTasksAndCompletesTheDoneOnes() {
        // Order 9302 is pushed to a receipt before the tab opens. The label then drops to (2) and
        // task 3 is stored with status C, while only 9311 and 9312 remain as rows.
        host.push("pm_purorderbill_im_purreceivebill", Collections.singletonList(9302L), Collections.emptyMap());
        selectTab("801");
        assertTrue(logged("801: metadata {\"text\":{\"zh_CN\":\"采购收货（2）\"}}"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(3L, "msbd_wb_task_manage").getString("taskstatus"));
        assertEquals("9311 9312", sources());
        assertEquals(5, ((java.math.BigDecimal) value("qty", 1)).intValue());
        assertTrue(logged("visible [searchvectorap] true") && logged("visible [post] true"));
        assertTrue(host.lastPage("im_workbench_dltab") != null);
    }

    @Test
    public void aGridWarehouseF7ListsTheWarehousesOfTheRowsOrgOnTheNextRequest() {
        // Starts a new request before asking for the F7. The test expects warehouses 101 and 103,
        // those of the row's org 100.
        view.newRequest();
        assertEquals("[bd_warehouse(101 W1), bd_warehouse(103 W3)]", host.f7(view, "warehouse", 0).rows.toString());
    }

    @Test
    public void searchAddsTheTasksOfTheBillsOnce() {
        // Searching PO-10 appends only 9321 after the rows already loaded, so tasks already on the
        // page are not added twice. An unknown number logs the not-found message instead.
        selectTab("801");
        ((Search) view.getControl("searchap")).enter("PO-10");
        assertEquals("9311 9312 9321", sources());
        ((Search) view.getControl("searchap")).enter("PO-404");
        assertTrue(seen("录入失败，未找到单据或任务单。"));
    }

    @Test
    public void eachSearchedNumberIsRecordedOnceAtTheTopOfTheHistory() {
        selectTab("801");
        ((Search) view.getControl("searchap")).enter("PO-10");
        // The history tree holds one node per category, labelled with the searched numbers in
        // brackets.
        assertTrue(logged("treeviewap: nodes [采购收货[PO-10]]"));
        ((Search) view.getControl("searchap")).enter("PO-9");
        ((Search) view.getControl("searchap")).enter("PO-10");
        // After PO-10, PO-9 and PO-10, the node lists PO-9 then PO-10 with no repeat, and the
        // store keeps two records.
        assertTrue(logged("treeviewap: node 801 采购收货[PO-9, PO-10]"));
        assertEquals(2, Store.get().select("im_wb_recent_op_record").size());
    }

    @Test
    public void pickedTasksAreAddedUnlessOnThePage() {
        selectTab("801");
        // Row 0 (9311) is deleted before picking, so the picked tasks are expected to bring it
        // back.
        host.clickRow(view, "entryentity", 0);
        host.operate(view, "deleteentry");
        host.click(view, "searchvectorap");
        // The picker lists only status A tasks of operator 7 with task type 1 whose source is
        // pm_purorderbill.
        assertTrue(seen("show bos_listf7 list msbd_wb_task_manage filters [taskstatus = 'A' and bizuser.operatorid = 7 and tasktype = 1"
                + " and srcobj.number = 'pm_purorderbill']"));
        // The callback turns the picked tasks into a search for their bills' numbers. 9312 and
        // 9321 keep their places and the re-added 9311 goes to the end.
        host.closed(view, "selected_task_callback", Arrays.asList(1L, 3L));
        assertTrue(logged("searchap: search key PO-9 PO-10"));
        assertEquals("9312 9321 9311", sources());
    }

    @Test
    public void editsOfTheGridAndTheDetailReachEachOther() {
        selectTab("801");
        // Clicking a row opens the detail page, which lastPage then returns.
        host.clickRow(view, "entryentity", 1);
        view.getModel().setValue("qty", 4, 1);
        View detail = host.lastPage("im_workbench_dltab");
        assertEquals(4, ((java.math.BigDecimal) detail.getModel().getValue("qty")).intValue());
        detail.getModel().setValue("qty", 6);
        assertEquals(6, ((java.math.BigDecimal) value("qty", 1)).intValue());
        // The page cache holds the row as escaped JSON text, so the detail's qty 6 must be written
        // back there as well.
        assertTrue(view.getPageCache().get("tarEntityDynamic").contains("\\\"qty\\\":6,"));
    }

    @Test
    public void splitNeedsTheMappedFieldsAndReplacesTheRowWithTheSplitRows() {
        // With no category chosen, split logs three messages joined by newlines: the qty, material
        // and bill status fields must first be configured.
        host.operate(view, "splitcount");
        assertTrue(logged("confirm:  请先在界面配置中配置数量字段。\n请先在界面配置中配置物料编码字段。\n请先在界面配置中配置单据状态字段。"));
        selectTab("801");
        host.clickRow(view, "entryentity", 1);
        host.operate(view, "splitcount");
        View split = host.lastPage("im_wb_splitbill");
        // Row 1 (9312) is split into qty 1 and qty 3. Confirm replaces it with two rows of the
        // same source, and the second of them, grid row 2, holds qty 3.
        split.getModel().setValue("qty", 1, 0);
        split.getModel().setValue("qty", 3, 1);
        host.operate(split, "confirm");
        assertEquals("9311 9312 9312 9321", sources());
        assertEquals(3, ((java.math.BigDecimal) value("qty", 2)).intValue());
    }

    @Test
    public void confirmedShelfLifeDatesReachTheSplitDialog() {
        selectTab("801");
        host.clickRow(view, "entryentity", 1);
        view.getModel().setValue("producedate", "2026-01-01", 1);
        // Only this second, earlier date is expected to need the MaterialLifeDate confirmation.
        // After yes, the split dialog gets expiry 2026-04-01, six months after 2025-10-01.
        view.getModel().setValue("producedate", "2025-10-01", 1);
        host.confirm(view, "MaterialLifeDate", true);
        host.operate(view, "splitcount");
        java.util.Date expiry = (java.util.Date) host.lastPage("im_wb_splitbill").getModel().getValue("expiredate", 0);
        assertEquals("2026-04-01", new java.sql.Date(expiry.getTime()).toString());
    }

    @Test
    public void recognitionNeedsALicence() {
        host.operate(view, "ocrbill");
        // Without a licence the notice is shown and the scanner form is never opened.
        assertTrue(seen("show lic_notice") && !seen("msbd_image_scanner"));
    }

    @Test
    public void designMovesTheCategoriesAndResetsTheSavedOrder() {
        // Resets first, so any order saved by an earlier run does not affect the expected order.
        host.click(view, "resetbtap");
        host.click(view, "moveupbtap");
        assertTrue(seen("请先选择需要移动的分类。"));
        host.click(view, "iconap803");
        host.click(view, "vectorap802");
        view.newRequest();
        host.click(view, "movedownbtap");
        // Only the last log line is checked, so the order is the one logged after the move: 801,
        // 803, 802.
        assertTrue(view.log.get(view.log.size() - 1).endsWith("taskpanelap: items [taskflexpanel801, taskflexpanel803, taskflexpanel802]"));
        view = host.open("im_workbench_editlist");
        // Reopening the list shows the tabs in the saved order, and after reset a new open shows
        // the default order again.
        assertTrue(logged("tabap: items [801 采购收货（3）, 803 退料入库, 802 其他入库]"));
        host.click(view, "resetbtap");
        view = host.open("im_workbench_editlist");
        assertTrue(logged("tabap: items [803 退料入库, 802 其他入库, 801 采购收货（3）]"));
    }
}
