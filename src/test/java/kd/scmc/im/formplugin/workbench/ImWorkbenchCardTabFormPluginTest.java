/*
 * Tests the detail tab page opened for one row of category 801, with the bill as relaxed JSON,
 * rowId naming entry 7711 and dataFromBOTP set to true. The tests check which tabs and controls
 * are shown, the values copied from the row and which fields are locked. They also cover a
 * warehouse F7 on a second page and the confirmation asked for when a new production date moves
 * the expiry earlier.
 */
package kd.scmc.im.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;

public class ImWorkbenchCardTabFormPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "wb-data.json";
    }

    @Before
    public void setUp() {
        open("im_wb_interfacecfg");
        Map<String, Object> params = new HashMap<>();
        params.put("id", 801);
        params.put("type", "im_purreceivebill");
        // Names the second entry, not 7710. Its billentry_lk source id 9312 is expected back as
        // the string sourcerowid.
        params.put("rowId", "7711");
        params.put("rowData", "[{id: 7701, org: 100, billentry: [{id: 7710, material: 81, qty: 1},"
                + " {id: 7711, material: 81, qty: 5, producedate: '2026-01-01', expirydate: '2026-12-01',"
                + " billentry_lk: [{billentry_lk_sid: 9312}]}]}]");
        params.put("dataFromBOTP", "true");
        view = host.open("im_workbench_dltab", null, params);
    }

    @Test
    public void aWarehouseF7ListsTheWarehousesOfTheRowsOrg() {
        Map<String, Object> params = new HashMap<>();
        // A separate page for category 803 and org 200, opened without dataFromBOTP; its warehouse
        // F7 lists only warehouse 201.
        params.put("id", 803);
        params.put("type", "im_otherinbill");
        params.put("rowId", "7721");
        params.put("rowData", "[{id: 7702, org: 200, billentry: [{id: 7721}]}]");
        view = host.open("im_workbench_dltab", null, params);
        assertEquals("[bd_warehouse(201 W21)]", host.f7(view, "warehouse", 0).rows.toString());
    }

    /**
     * Formats the value as yyyy-mm-dd, so comparisons ignore the time of day.
     */
    private String date(String field) {
        return new java.sql.Date(((java.util.Date) value(field)).getTime()).toString();
    }

    @Test
    public void configuredFieldsAreShownFilledFromTheRowAndLocked() {
        // lottab and baseinfotab are shown but stocktab is not.
        assertTrue(logged("visible [lottab] true") && logged("visible [baseinfotab] true") && !logged("visible [stocktab] true"));
        assertTrue(logged("controls [materiel, qty, org, billstatus, sourcebillno, sourcebillid, sourcerowid]"));
        assertEquals(81L, value("materiel"));
        // The number M1 is read through the referenced material, so the page holds the material
        // object and not just its id.
        assertEquals("M1", view.getModel().getDataEntity().getString("materiel.number"));
        assertEquals(100L, value("org"));
        assertEquals(5, ((java.math.BigDecimal) value("qty")).intValue());
        assertEquals("9312", value("sourcerowid"));
        assertTrue(logged("enable [materiel] false") && logged("enable [qty] true"));
        // Written as size minus one equal to zero, so the materiel F7 must list exactly one row.
        assertEquals(0, host.f7(view, "materiel", 0).rows.size() - 1);
    }

    @Test
    public void anEarlierExpiryIsConfirmedBeforeItApplies() {
        // Moving production from 2026-01-01 to 2025-10-01 brings the expiry forward from
        // 2026-12-01 to 2026-04-01, so the page asks first and applies the change only after yes.
        view.getModel().setValue("producedate", "2025-10-01");
        assertTrue(logged("confirm MaterialLifeDate: 修改生产日期后到期日期将提前为“2026-04-01”，是否继续？"));
        host.confirm(view, "MaterialLifeDate", true);
        assertEquals("2026-04-01", date("expiredate"));
        view.getModel().setValue("producedate", "2025-06-01");
        // Answering no to 2025-06-01 leaves both earlier dates in place.
        host.confirm(view, "MaterialLifeDate", false);
        assertEquals("2025-10-01", date("producedate"));
        assertEquals("2026-04-01", date("expiredate"));
    }
}
