/*
 * Tests the warehouse-material relation form: an import that resolves a material number, the org
 * passed in SELECT_ORG_ID, F7 filters that follow the org, a stored relation that shows its
 * setup's warehouse, and the confirmation on an org change. setUp reopens the form with
 * SELECT_ORG_ID 100, so most tests start on org 100; head writes a header field.
 */
package kd.scmc.im.formplugin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class WarehouseSetupMaterialRelPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "setup-data.json";
    }

    @Before
    public void setUp() {
        open("im_warehousesetupmate_rel");
        view = host.open("im_warehousesetupmate_rel", null, Collections.<String, Object>singletonMap("SELECT_ORG_ID", 100));
    }

    private void head(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    @Test
    public void importedMaterialNumberBecomesTheOrgsInventoryMaterial() {
        // Opened without SELECT_ORG_ID, so the org comes from the imported number INV01; material
        // M1 resolves to inventory material 81.
        view = host.open("im_warehousesetupmate_rel");
        host.importData(view, JSON.parseObject("{org: {number: 'INV01'}, materialnumber: {number: 'M1'}}", Map.class));
        assertEquals(81L, value("materialnumber"));
    }

    @Test
    public void newRelationTakesTheSelectedOrgAndItsF7sFollowIt() {
        // The selected org 100 fills the header and limits the org F7 to itself.
        assertEquals(100L, value("org"));
        assertEquals("[id in [100]]", host.f7(view, "org", 0).filters.toString());
        // The warehouse F7 offers 101 and the material F7 one row for that org.
        assertEquals("[id in [101]]", host.f7(view, "warehouse", 0).filters.toString());
        assertEquals(1, host.f7(view, "materialnumber", 0).rows.size());
        // The group F7 allows groups created by org 100 or with no creating org.
        assertEquals("[createorg = 100 or createorg is null null]", host.f7(view, "materialgrpnumber", 0).filters.toString());
        head("org", null);
        // Once the org is cleared, the group F7 is cancelled.
        assertTrue(host.f7(view, "materialgrpnumber", 0).cancel);
    }

    @Test
    public void relationOfASetupShowsItsOrgAndWarehouse() {
        // Relation 700 points to setup 601 from the fixture, whose warehouse is 101.
        Store.get().loadJson("{im_warehousesetupmate_rel: [{id: 700, warehousesetup: 601}]}");
        view = host.open("im_warehousesetupmate_rel", 700L);
        assertEquals(101L, value("warehouse"));
    }

    @Test
    public void orgSwitchAsksToClearTheRelation() {
        head("warehouse", 101L);
        head("org", 101L);
        // Declining keeps org 100.
        host.confirm(view, "ORG_CLEAR_CALLBACK", false);
        assertEquals(100L, value("org"));
        head("org", 101L);
        // Accepting the second change clears the warehouse.
        host.confirm(view, "ORG_CLEAR_CALLBACK", true);
        assertNull(value("warehouse"));
    }
}
