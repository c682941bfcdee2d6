/*
 * Tests the workbench operations on the grid of category 801: post, print, lot numbers, stock
 * query, new rows and batch fill. setUp loads wb-op-data.json into the store on top of the class's
 * data file, opens the list and selects tab 801. The helpers select grid rows and read a task's
 * status from the store.
 */
package kd.scmc.im.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class ImWorkbenchOpFormPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "wb-data.json";
    }

    @Before
    public void setUp() throws IOException {
        open("im_wb_interfacecfg");
        Store.get().load("src/test/resources/wb-op-data.json");
        view = host.open("im_workbench_editlist");
        ((Tab) view.getControl("tabap")).select("801");
    }

    /**
     * The first row given also becomes the focused row, so at least one row is required or rows[0]
     * throws.
     */
    private void select(int... rows) {
        ((EntryGrid) view.getControl("entryentity")).selectRows(rows, rows[0]);
    }

    private boolean seen(String part) {
        return view.log.stream().anyMatch(l -> l.contains(part));
    }

    private String taskStatus(long task) {
        return BusinessDataServiceHelper.loadSingle(task, "msbd_wb_task_manage").getString("taskstatus");
    }

    @Test
    public void postSavesTheRowsOfABillAsOneAuditedBillAndCompletesTheirTasks() {
        set("warehouse", 101L);
        view.getModel().setValue("warehouse", 101L, 1);
        select(0, 1);
        // The two rows are expected to become a single bill with status C, two entries and billno
        // "im_purreceivebill-" plus its id. Tasks 1 and 2 become C, and the unselected task 3
        // stays A.
        host.click(view, "post");
        String billId = (String) value("billid");
        assertEquals("im_purreceivebill-" + billId, value("billno"));
        assertEquals(billId, value("billid", 1));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "im_purreceivebill");
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(2, bill.getDynamicObjectCollection("billentry").size());
        assertEquals("C", taskStatus(1));
        assertEquals("C", taskStatus(2));
        assertEquals("A", taskStatus(3));
        host.click(view, "print");
        // Print passes the posted bill's id as escaped JSON along with template T1.
        assertTrue(seen("show bos_printing params") && seen("\\\"billIds\\\":[" + billId + "]") && seen("\"oldDefaultTplId\":\"T1\""));
    }

    @Test
    public void postStopsAtEmptyRequiredFieldsChangedSourcesAndBillErrors() {
        view.getModel().setValue("qty", 0, 2);
        select(2);
        host.click(view, "post");
        // Qty 0 on row index 2 counts as empty, and the tip numbers rows from 1.
        assertTrue(logged("tip: 第3行必录字段qty为空。\n"));
        select(1);
        host.click(view, "post");
        assertTrue(seen("tip: 第2行：请填写“warehouse”。"));
        assertEquals("", value("billno", 1));
        // The row missing its warehouse gets no billno, and no receipt is saved at all.
        assertEquals(0, Store.get().select("im_purreceivebill").size());
        DynamicObject order = BusinessDataServiceHelper.loadSingle(9302L, "pm_purorderbill");
        // Moves the source order's modifytime a minute ahead, so post now sees that PO-10 has
        // changed since the rows were loaded.
        order.set("modifytime", new java.util.Date(System.currentTimeMillis() + 60000));
        Store.get().save(order);
        view.getModel().setValue("qty", 7, 2);
        view.getModel().setValue("warehouse", 101L, 2);
        select(2);
        host.click(view, "post");
        assertTrue(logged("error: 来源单据编号“PO-10”，数据已经发生变化，请重新加载后再操作。"));
        host.click(view, "print");
        // Print is refused while a task on the page has no bill yet.
        assertTrue(logged("tip: 存在未生单任务，请生单后进行打印。"));
    }

    @Test
    public void lotNumbersAreBuiltForEachRowFromItsMaterialsRule() {
        host.click(view, "genlotnumber");
        // The serials run 001, 002, 003 in row order, because each row takes the next serial from
        // material M1's rule.
        assertEquals("L-M1-001", value("lotnumber"));
        assertEquals("L-M1-002", value("lotnumber", 1));
        assertEquals("L-M1-003", value("lotnumber", 2));
    }

    @Test
    public void stockQueryOpensWithTheRowsFilterFields() {
        view.getModel().setValue("warehouse", 101L, 2);
        host.clickRow(view, "entryentity", 2);
        host.click(view, "inventoryquery");
        // The query receives the row's material 51, org 100 and warehouse 101 as its filter, and
        // answers through materialinvaccCallBack.
        assertTrue(seen("show im_materialinvacc caption 库存查询") && seen("\"qfilterfield\":{\"material\":51,\"org\":100,\"warehouse\":101}")
                && seen("callback materialinvaccCallBack"));
    }

    @Test
    public void newRowsOnlyWhereTasksAreNotRequired() {
        host.click(view, "newentry");
        // Category 801 is a relation category, so adding a row is refused; 803 adds row 1 with org
        // 100 filled in.
        assertTrue(logged("tip: 只有任务分类“关联生成=否”才允许增行。"));
        ((Tab) view.getControl("tabap")).select("803");
        host.click(view, "newentry");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(100L, value("org", 1));
    }

    @Test
    public void batchFillLeavesFilledCells() {
        view.getModel().setValue("warehouse", 101L, 0);
        view.getModel().setValue("warehouse", 103L, 1);
        // Filling down from row 0's warehouse 101 leaves row 1's 103 and fills only the empty row
        // 2.
        host.batchFill(view, "entryentity", "warehouse", 0);
        assertEquals(103L, value("warehouse", 1));
        assertEquals(101L, value("warehouse", 2));
    }
}
