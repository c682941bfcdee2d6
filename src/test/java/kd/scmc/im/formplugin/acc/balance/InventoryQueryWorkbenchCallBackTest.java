/*
 * Tests how balances picked in the stock query return to the workbench. pick selects list rows,
 * confirms, and switches view back to the workbench so later reads hit its entry rows. Tests that
 * change configuration 901 save it and reopen the query from the workbench's inventoryquery button
 * so the change takes effect.
 */
package kd.scmc.im.formplugin.acc.balance;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;
import standin.Store;
import standin.View;

public class InventoryQueryWorkbenchCallBackTest extends StockQueryTestBase {
    /** Picks the balances of the list rows in the stock query and returns them to the workbench. */
    private void pick(int... rows) {
        host.select(view, rows);
        host.click(view, "btnok");
        view = workbench;
    }

    private int qty(int row) {
        return ((BigDecimal) value("qty", row)).intValue();
    }

    @Test
    public void theFirstMatchingBalanceFillsTheRowAndTheOthersGetRowsOfTheirOwn() throws IOException {
        query(0);
        // The first balance fills workbench row 0 with warehouse 101, lot L1 and qty 1. The second
        // becomes appended row 3 in warehouse 102, and its bill gains a matching entry with lot L2
        // and material 81.
        pick(0, 1);
        assertEquals(101L, value("warehouse"));
        assertEquals("L1", value("lotnumber"));
        assertEquals(1, qty(0));
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(102L, value("warehouse", 3));
        assertEquals(1, qty(3));
        DynamicObject bill = WorkbenchServiceHelper.getEntryRowDynamicData(view, (String) value("billid", 3));
        DynamicObject added = bill.getDynamicObjectCollection("billentry").stream()
                .filter(e -> e.getString("id").equals(value("rowid", 3))).findFirst().get();
        assertEquals("L2", added.getString("lotnumber"));
        assertEquals(81L, added.getDynamicObject("material").getPkValue());
        assertEquals(61L, bill.getDynamicObjectCollection("billentry").get(0).get("lot_id"));
    }

    @Test
    public void aNeedAboveTheStockIsSplitOverTheBalancesAndKeepsTheRest() throws IOException {
        query(2);
        pick(0, 1);
        // Rows 2 and 3 take the picked 2 and 1, and row 4 carries the remaining 4.
        assertEquals(2, qty(2));
        assertEquals(1, qty(3));
        assertEquals(4, qty(4));
    }

    @Test
    public void withoutAUnitColumnANeedAboveTheStockIsStillSplit() throws IOException {
        query(2);
        DynamicObject config = BusinessDataServiceHelper.loadSingle(901L, "im_invqueryconf");
        // Drops the unit column from the configuration before the query is reopened.
        config.getDynamicObjectCollection("entryentity").removeIf(e -> "unit".equals(e.getString("invacccol")));
        Store.get().save(config);
        host.click(workbench, "inventoryquery");
        view = host.lastPage("im_materialinvacc");
        pick(0, 1);
        assertEquals(1, qty(3));
        assertEquals(4, qty(4));
    }

    /** Changes the stock query configuration and opens the query again. */
    private void reconfigure(String field, Object value) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(901L, "im_invqueryconf");
        config.set(field, value);
        Store.get().save(config);
        host.click(workbench, "inventoryquery");
        // The configuration is read again only when the query reopens, so view moves to the new
        // query page.
        view = host.lastPage("im_materialinvacc");
    }

    @Test
    public void aFilterRowOfTheConfigurationLimitsTheBalancesListed() throws IOException {
        query(0);
        DynamicObject config = BusinessDataServiceHelper.loadSingle(901L, "im_invqueryconf");
        // A filter row limiting warehouse to 102 makes the first listed balance one in 102.
        config.getDynamicObjectCollection("filterentry").addNew()
                .set("invfilterjson_tag", "{\"filterRow\": [{\"fieldName\": \"warehouse\", \"compareType\": \"=\", \"value\": 102}]}");
        Store.get().save(config);
        host.click(workbench, "inventoryquery");
        view = host.lastPage("im_materialinvacc");
        pick(0);
        assertEquals(102L, value("warehouse"));
    }

    @Test
    public void withoutNewRowsOnlyTheMatchingBalanceIsTaken() throws IOException {
        query(0);
        reconfigure("newdeal", false);
        pick(0, 1);
        // With newdeal off, row 0 takes one balance and no row is added, so the count stays 3.
        assertEquals(1, qty(0));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void aBalanceInAnotherUnitIsConvertedToTheRowsUnit() throws IOException {
        query(0);
        Store.get().loadJson("{im_inv_realbalance: [{id: 506, org: 100, material: 51, warehouse: 101, unit: 12, baseunit: 11, qty: 1, baseqty: 10}],"
                + " bd_measureunitconv: [{id: 1, srcunit: 12, desunit: 11, rate: 10}]}");
        reconfigure("unittran", true);
        pick(2);
        assertEquals(2, qty(0));
    }
}
