/*
 * Tests the list of warehouse-material relations: the org filter F7, how exported rows get the
 * warehouse of their setup, and which org a new relation takes. setUp adds relation records 700
 * and 701 to the store before building the list.
 */
package kd.scmc.im.formplugin.setup;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;
import standin.View;

public class WarehouseSetupMaterialRelListPluginTest extends BillTestBase {
    private View list;

    @Override
    protected String dataFile() {
        return "setup-data.json";
    }

    @Before
    public void setUp() {
        open("im_billfieldsetting");
        Store.get().loadJson("{im_warehousesetupmate_rel: [{id: 700}, {id: 701}]}");
        list = host.list("im_warehousesetupmate_rel");
    }

    @Test
    public void orgFilterF7OffersPermittedStartedOrgs() {
        // Only org 100 is offered by the filter F7.
        assertEquals("[id in [100]]", host.filterF7(list, "warehousesetup.org.id").filters.toString());
    }

    @Test
    public void exportRowsGetTheirSetupsOrgAndWarehouse() {
        // Setup 601 has entry rows whose ids match relations 700 and 701, so the first exported
        // row takes warehouse 101 from that setup.
        Store.get().loadJson("{im_warehousesetup: [{id: 601, org: 100, warehouse: 101, materialentity: [{id: 700, materialnumber: 81}, {id: 701}]}]}");
        DynamicObject[] rows = host.export(list);
        assertEquals(101L, rows[0].get("warehouse_id"));
    }

    @Test
    public void newTakesTheChosenOrFirstPermittedOrg() {
        // With no filter, new takes the first offered org, 100.
        host.operate(list, "new");
        assertEquals(Collections.singletonList(100L), list.getSelectedMainOrgIds());
        // After the org filter is set to 101, new takes 101 instead.
        host.filter(list, "warehousesetup.org.id", Arrays.asList("101"));
        host.operate(list, "new");
        assertEquals(Collections.singletonList(101L), list.getSelectedMainOrgIds());
    }
}
