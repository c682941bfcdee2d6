/*
 * Opens the adjustment page for demand 4000000001 with its three matched entries, scheme
 * 7000000001 and balance org 100. It then checks that the demand, adjustment and purchase base
 * quantities stay consistent, and that saving rewrites the match detail.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.adjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.BillTestBase;

public class BalanceInvAdjustmentEditPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "balanceinv-data.json";
    }

    @Before
    public void setUp() {
        open("bos_org");
        Map<String, Object> params = new HashMap<>();
        params.put("selectedRowPk", 4000000001L);
        params.put("selectedRowEntryPks", Arrays.asList(4000000011L, 4000000012L, 4000000013L));
        params.put("scheme", 7000000001L);
        params.put("balanceorg", 100L);
        view = host.open("im_balanceinv_adjustment", null, params);
    }

    private int qty(String field) {
        // Reads a BigDecimal field as an int, dropping any fraction.
        return ((BigDecimal) value(field)).intValue();
    }

    @Test
    public void theMatchedRowsOfADemandAreAdjustedTogether() {
        // Demand 10 splits into adjustment 8 and purchase 2.
        assertEquals(10, qty("demandbaseqty"));
        assertEquals(8, qty("adjustbaseqty"));
        assertEquals(2, qty("purdemandbaseqty"));
        set("adjustbaseqty", 12);
        // An adjustment of 12 is more than the demand of 10, so an error is shown and the value
        // goes back to 8.
        assertTrue(logged("error: “调整基本数量”不能大于“需求基本数量”且不能小于0。"));
        assertEquals(8, qty("adjustbaseqty"));
        set("purdemandbaseqty", 7);
        // A purchase quantity of 7 leaves 10 - 7 = 3 to adjust.
        assertEquals(3, qty("adjustbaseqty"));
    }

    @Test
    public void savingRebalancesTheMatchDetail() {
        set("adjustbaseqty", 5);
        host.operate(view, "save");
        assertTrue(logged("close"));
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(4000000001L, "im_balanceinv_matchdetail");
        int[] matched = detail.getDynamicObjectCollection("entryentity").stream().mapToInt(e -> e.getBigDecimal("matchbaseqty").intValue()).toArray();
        // After saving an adjustment of 5 the page closes, and the three match entries hold 5, 0
        // and 5.
        assertEquals("[5, 0, 5]", Arrays.toString(matched));
    }
}
