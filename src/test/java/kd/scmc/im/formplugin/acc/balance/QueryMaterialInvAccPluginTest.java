/*
 * Drives the material inventory query page that the workbench opens from a row, and checks what
 * that page shows. setUp goes through the base class's query helper, so every test starts on the
 * page opened from workbench row 0. Each test then reads the model, the page log and the rows of
 * the billlistap list. rows() turns the current list into one string of ids, so a whole result can
 * be compared after each header change. The tests cover the opening checks, header filters, the
 * user's saved default, picker filters, the order-return selection entry and the OK button.
 */
package kd.scmc.im.formplugin.acc.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryMaterialInvAccPluginTest extends StockQueryTestBase {
    @Before
    public void setUp() throws IOException {
        // Row 0 is the workbench row of category 801, and the helper stores the opened page in
        // view, which every test below reads.
        query(0);
    }

    private String rows() {
        // Maps each list row to its id and formats the array with Arrays.toString, in list order,
        // so an empty list reads "[]" and two rows read "[501, 502]".
        return java.util.Arrays.toString(((BillList) view.getControl("billlistap")).getRows().stream().map(r -> r.get("id")).toArray());
    }

    @Test
    public void openingNeedsAPermittedOrgWithInventoryStarted() {
        // After the first sign-in there is no permitted inventory org, so open returns null and
        // the cancel message says so; after the second there are permitted orgs, but none has
        // started inventory, which gives the other message.
        RequestContext.get().signIn(8L, 100L);
        assertNull(host.open("im_materialinvacc"));
        assertEquals("当前用户没有可用的库存组织。", host.lastCancelMessage);
        RequestContext.get().signIn(9L, 200L);
        assertNull(host.open("im_materialinvacc"));
        assertEquals("有权限的库存组织都未启用库存。", host.lastCancelMessage);
    }

    @Test
    public void fromARowItListsTheNonZeroStockOfItsMaterialAndOrgLessReservations() {
        assertEquals(100L, value("org_h"));
        // The org comes from the workbench row and is locked, while the OK button is never hidden.
        assertTrue(logged("enable [org_h] false") && !logged("visible [btnok] false"));
        assertEquals(51L, value("material_h1"));
        // Only the two records of material 51 in org 100 with non-zero stock are listed.
        assertEquals("[501, 502]", rows());
        DynamicObject reserved = ((BillList) view.getControl("billlistap")).getRows().get(1);
        // The second row carries reservations, so its available quantity is reduced to 3.
        assertEquals(3, reserved.getBigDecimal("avbqty").intValue());
    }

    @Test
    public void headerConditionsNarrowTheList() {
        set("lotnum_h", "L2");
        // A single lot number keeps only record 502.
        assertEquals("[502]", rows());
        set("lotnum_h", null);
        // Clicking the lot field opens an entry box; closing it with operateType btnok writes the
        // newline-separated content back joined by commas, so "L1\nL4" becomes "L1,L4".
        host.click(view, "lotnum_h");
        Map<String, Object> lots = new HashMap<>();
        lots.put("content", "L1\nL4");
        lots.put("operateType", "btnok");
        host.closed(view, "lotnum_h", lots);
        assertEquals("L1,L4", value("lotnum_h"));
        // Only 501 carries one of those lots.
        assertEquals("[501]", rows());
        set("lotnum_h", null);
        view.getModel().createNewEntryRow("auxentry");
        view.getModel().setValue("auxproperty", 1L, 0);
        // Choosing an auxiliary property unlocks the detail text of row 0, and that text then
        // filters the list: "蓝" matches 502 and "绿" matches nothing.
        assertTrue(logged("enable [auxdetailtxt] row 0 true"));
        view.getModel().setValue("auxdetailtxt", "蓝", 0);
        assertEquals("[502]", rows());
        view.getModel().setValue("auxdetailtxt", "绿", 0);
        assertEquals("[]", rows());
        set("warehouse_h", 101L);
        set("producedate_h", java.sql.Date.valueOf("2026-01-01"));
        // Setting the production date makes it the earliest date the expiry field accepts.
        assertTrue(logged("expirydate_h: min date 2026-01-01"));
        view.getModel().setValue("material_h", new Object[] {51L, 52L});
        // With two materials chosen, material_h1 is cleared and reads null.
        assertNull(value("material_h1"));
    }

    @Test
    public void theQueryDefaultsAreKeptForTheUser() throws IOException {
        set("defaultquery", false);
        // Turning defaultquery off is saved at once as an im_userparam row of type defaultquery
        // with the value "0".
        DynamicObject saved = Store.get().select("im_userparam", new QFilter("type", "=", "defaultquery")).get(0);
        assertEquals("0", saved.getString("value"));
        host.click(workbench, "inventoryquery");
        // Clicking inventoryquery again opens a new page, so view must be reassigned from lastPage
        // before it is read.
        view = host.lastPage("im_materialinvacc");
        assertEquals(false, value("defaultquery"));
        // The reopened page keeps the saved setting and lists no rows.
        assertEquals("[]", rows());
    }

    @Test
    public void pickersOfferTheUsableRecords() {
        // Each picker's filters print as a list of QFilter strings: orgs are limited to 100,
        // warehouses to 101 and 103, and units to 11.
        assertEquals("[id in [100]]", host.f7(view, "org_h", 0).filters.toString());
        assertEquals("[id in [101, 103]]", host.f7(view, "warehouse_h", 0).filters.toString());
        // While no warehouse is set, the location picker is cancelled and a tip asks for a
        // warehouse.
        assertTrue(host.f7(view, "location_h", 0).cancel && logged("tip: 请选择仓库信息。"));
        assertEquals("[id in [11]]", host.f7(view, "unit_h", 0).filters.toString());
        // The keeper picker offers two rows and the owner picker none.
        assertEquals(2, host.f7(view, "keeper_h", 0).rows.size());
        assertEquals(0, host.f7(view, "owner_h", 0).rows.size());
    }

    @Test
    public void orderReturnGathersTheSelectedRowsInTheEntry() {
        set("orderreturn", true);
        // With orderreturn on, each select copies the chosen list rows into selectedentity; after
        // rows 0 and 1 are selected, entry row 0 holds id "501" and row 1 holds lot L2 with an
        // available quantity of 3.
        host.select(view, 0);
        host.select(view, 0, 1);
        assertEquals("501", value("id_s"));
        assertEquals("L2", value("lotnum_s", 1));
        assertEquals(3, ((java.math.BigDecimal) value("avbqty_s", 1)).intValue());
        host.select(view, 1);
        // Selecting row 1 alone leaves a single entry row, so each select replaces the entry
        // instead of adding to it.
        assertEquals(1, view.getModel().getEntryRowCount("selectedentity"));
        host.clickRow(view, "selectedentity", 0);
        host.operate(view, "deleteselectentry");
        // Deleting the only entry row also sets the selectedrows page cache to "[]".
        assertEquals("[]", view.getPageCache().get("selectedrows"));
    }

    @Test
    public void okNeedsASelection() {
        // Without a selection OK only shows a tip; once a row is selected the same click closes
        // the page.
        host.click(view, "btnok");
        assertTrue(logged("tip: 请选择要执行的数据。"));
        host.select(view, 1);
        host.click(view, "btnok");
        assertTrue(logged("close"));
    }
}
