/*
 * Checks the filters that the im_invcountbill form puts on its F7 lookups. setUp opens a new bill
 * with billtype 10 and material 81 on row 0. Each test compares, as text, the filter list that
 * Host.f7 reports for row 0, so the expected strings depend on filter order and formatting.
 */
package kd.scmc.im.formplugin.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class InvCountBillBeforeF7SelectTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "count-data.json";
    }

    @Before
    public void setUp() {
        open("im_invcountbill");
        // billtype is set at header level, while material goes through set on row 0.
        view.getModel().setValue("billtype", 10L);
        set("material", 81L);
    }

    private String filters(String field) {
        // Always row 0; tests read cancel directly where the lookup is expected to refuse to open.
        return host.f7(view, field, 0).filters.toString();
    }

    @Test
    public void unitF7ListsTheUnitsConvertingToTheBaseUnit() {
        set("baseunit", 91L);
        // With base unit 91, the unit F7 offers only unit 92.
        assertEquals("[id in [92]]", filters("unit"));
    }

    @Test
    public void ownerF7ListsTheOrgsOwnersForOrgOwners() {
        assertEquals("[id in [200]]", filters("owner"));
        set("ownertype", "bd_supplier");
        // Owner type bd_supplier puts no filter on the owner F7.
        assertEquals("[]", filters("owner"));
    }

    @Test
    public void warehouseF7ListsTheStartedOrgsWarehousesUnlessIsolated() {
        assertEquals("[id in [101, 102]]", filters("warehouse"));
        // A warehouse setup for org 100 with operator 131 on warehouse 102 narrows the warehouse
        // list from 101 and 102 to 102 alone.
        Store.get().loadJson("{im_warehousesetup: [{org: 100, warehouse: 102, operatorentity: [{operatoruser: 131}]}]}");
        assertEquals("[id in [102]]", filters("warehouse"));
    }

    @Test
    public void locationF7NeedsTheRowWarehouse() {
        // The location F7 is cancelled until the row has a warehouse; with warehouse 101 it offers
        // location 111.
        assertTrue(host.f7(view, "location", 0).cancel);
        set("warehouse", 101L);
        assertEquals("[id in [111]]", filters("location"));
    }

    @Test
    public void operatorAndGroupF7sFollowTheOrgsInventoryGroups() {
        // The checker F7 keeps operators of the org's inventory operator group 121 that are not
        // invalid.
        assertEquals("[operatorgrpid in [121], opergrptype = 'INVENTORY', invalid = '0']", filters("checker"));
        view.getModel().setValue("operator", 131L);
        // With operator 131 set, the group F7 offers only group 121.
        assertEquals("[id in [121]]", filters("operatorgroup"));
    }

    @Test
    public void materialLotAndCodeF7sFollowTheRow() {
        set("warehouse", 101L);
        assertEquals("[]", filters("material"));
        // With warehouse 101 set, the material F7 has no filter, while the lot and configured-code
        // F7s filter on material 71, not on the 81 set in setUp.
        assertEquals("[material = 71]", filters("lot"));
        assertEquals("[material = 71]", filters("configuredcode"));
    }
}
