/*
 * Tests the F7 filters on im_adjustbill using BillTestBase's shared data file. setUp gives row 0
 * material 81 and runs newaferentry, after which each plain field and its counterpart suffixed 1
 * are checked side by side.
 */
package kd.scmc.im.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import standin.Store;

public class ImTransformBillBeforeF7SelectTest extends BillTestBase {
    @Before
    public void setUp() {
        open("im_adjustbill");
        set("material", 81L);
        host.operate(view, "newaferentry");
    }

    private String filters(String field) {
        return host.f7(view, field, 0).filters.toString();
    }

    private String error(String field) {
        try {
            host.f7(view, field, 0);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void orgF7ListsPermittedStartedOrgsAndTheOthersNeedAnOrg() {
        set("org", null);
        assertEquals("[id in [100]]", filters("org"));
        // With the org cleared, the org F7 still works, but the warehouse F7 cancels and logs the
        // tip.
        assertTrue(host.f7(view, "warehouse", 0).cancel);
        assertTrue(logged("tip: 请选择库存组织。"));
    }

    @Test
    public void bizTypeF7NeedsABillType() {
        assertEquals("请录入单据类型。", error("biztype"));
        set("billtype", 10L);
        assertEquals("[id in [701]]", filters("biztype"));
    }

    @Test
    public void warehouseF7sListTheOrgsWarehouses() {
        assertEquals("[id in [101, 102]]", filters("warehouse"));
        Store.get().loadJson("{im_warehousesetup: [{org: 100, warehouse: 102, operatorentity: [{operatoruser: 131}]}]}");
        // After loading the setup that names operator 131, warehouse1 offers only 102.
        assertEquals("[id in [102]]", filters("warehouse1"));
    }

    @Test
    public void locationF7sNeedTheirWarehouse() {
        // location1 is checked before any warehouse is set; location is checked afterwards and
        // lists warehouse 101's locations.
        assertTrue(host.f7(view, "location1", 0).cancel);
        assertTrue(logged("tip: 请先录入仓库。"));
        set("warehouse", 101L);
        assertEquals("[id in [111, 112]]", filters("location"));
    }

    @Test
    public void unitF7sListTheUnitsConvertingToTheBaseUnit() {
        set("materialmasterid", 71L);
        set("baseunit", 91L);
        assertEquals("[id in [91, 92]]", filters("unit"));
        // Under the same settings unit lists 91 and 92, while unit1 gets "id in [0]".
        assertEquals("[id in [0]]", filters("unit1"));
    }

    @Test
    public void operatorF7sFollowTheOrgsGroups() {
        assertEquals("[operatorgrpid in [121], opergrptype = 'INVENTORY', invalid = '0']", filters("operator"));
        assertEquals("[id = 0]", filters("operatorgroup"));
        view.getModel().setValue("operator", 131L);
        assertEquals("[id in [121]]", filters("operatorgroup"));
    }

    @Test
    public void materialVersionF7sNeedTheirMaterial() {
        assertEquals("[material = 71]", filters("mversion"));
        // mversion uses material 81 from setUp; mversion1 has no material of its own, so it
        // throws.
        assertEquals("请先选择物料", error("mversion1"));
    }

    @Test
    public void lotConfiguredCodeAndTrackNumberF7sFollowTheMaterial() {
        set("material1", 81L);
        assertEquals("[material = 71]", filters("lot1"));
        assertEquals("[material = 71]", filters("configuredcode"));
        // Track numbers on the suffix-1 side are filtered only by enable.
        assertEquals("[enable = true]", filters("tracknumber1"));
    }

    @Test
    public void ownerF7ListsTheOrgsOwnersAndCompanyAndKeeperTheOrg() {
        assertEquals("[id in [200, 400]]", filters("owner"));
        assertEquals("[id = 100]", filters("keeper"));
        set("keepertype", "bd_supplier");
        // A supplier keeper type removes the keeper filter entirely.
        assertEquals("[]", filters("keeper"));
    }

    @Test
    public void materialF7sFollowTheWarehouseSetup() {
        set("warehouse", 101L);
        assertEquals("[id in [81] or masterid.group in []]", filters("material"));
        // With warehouse 101 set, only material gets the setup filter, and material1 stays
        // unfiltered.
        assertEquals("[]", filters("material1"));
    }
}
