/*
 * Tests the warehouse setup form im_warehousesetup: F7s that need an org, the two
 * negative-inventory flags, the menu opened for partial negative inventory, column locks on the
 * material rows of a stored setup, and clearing entries when the warehouse changes. Tests on
 * stored data reopen setup 601 from the fixture; head writes a header field.
 */
package kd.scmc.im.formplugin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;

public class WarehouseSetupPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "setup-data.json";
    }

    @Before
    public void setUp() {
        open("im_warehousesetup");
    }

    private void head(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    @Test
    public void f7sNeedAnOrgAndListItsOperatorsAndMaterials() {
        // Without an org the warehouse F7 is cancelled with the select-org tip.
        assertTrue(host.f7(view, "warehouse", 0).cancel);
        assertTrue(logged("tip: 请选择库存组织。"));
        head("org", 100L);
        // With org 100 the operator F7 keeps valid operators of group 121 of the INVENTORY type.
        assertEquals("[invalid = '0', operatorgrpid in [121], opergrptype = 'INVENTORY']", host.f7(view, "operatoruser", 0).filters.toString());
        assertEquals(1, host.f7(view, "materialnumber", 0).rows.size());
    }

    @Test
    public void negativeInventoryFlagsExcludeEachOther() {
        // Setting the partial flag turns the all flag off, so the two are never both true.
        head("isallowallneginv", true);
        head("isallowpartialneginv", true);
        assertEquals(false, value("isallowallneginv"));
    }

    @Test
    public void partialNegativeInventoryOpensTheMaterialInventoryMenu() {
        // The custom event opens a menu; the log carries the menu and app id as given.
        host.customEvent(view, "isallowpartialneginv", "ShowMaterialInvInfo", null);
        assertTrue(logged("open menu 900 of app 0efa1992000000ac"));
    }

    @Test
    public void storedSetupLocksTheOtherColumnOfEachMaterialRow() {
        // Row 0 holds a material, so its group column is locked, and row 1 holds a group, so its
        // material column is locked; loading does not mark the model changed.
        view = host.open("im_warehousesetup", 601L);
        assertTrue(logged("enable [materialgrpnumber] row 0 false"));
        assertTrue(logged("enable [materialnumber] row 1 false"));
        assertFalse(view.getModel().getDataChanged());
        set("materialnumber", null);
        // Clearing row 0's material unlocks its group column.
        assertTrue(logged("enable [materialgrpnumber] row 0 true"));
        view.getModel().setEntryCurrentRowIndex("materialentity", 1);
        // Deleting the current row 1 leaves one material row.
        host.operate(view, "materialdeleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("materialentity"));
    }

    @Test
    public void warehouseChangeAsksToClearTheEntries() {
        view = host.open("im_warehousesetup", 601L);
        head("warehouse", 102L);
        // Declining the warehouse change restores 101.
        host.confirm(view, "warehouse", false);
        assertEquals(101L, value("warehouse"));
        head("warehouse", 102L);
        // Accepting clears the material entry, and the operator entity holds one row afterwards.
        host.confirm(view, "warehouse", true);
        assertNull(value("materialnumber"));
        assertEquals(1, view.getModel().getEntryRowCount("operatorentity"));
    }
}
