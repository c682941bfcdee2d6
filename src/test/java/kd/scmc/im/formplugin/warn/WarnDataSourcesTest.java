/*
 * Runs the inventory warning data sources through Host.earlyWarn on one data set loaded in setUp
 * and checks which balances they report. Store is reset before each test. warn turns each reported
 * row into org/material/available quantity text. Material 71 in org 100 has balances 25 and 15
 * with 5 reserved, so 35 is available; its min 50, safety 40 and reorder point 60 all exceed 35.
 * Org 101 holds 300 of 71, above the max of 100; material 72 with 200 stays inside 10 to 500;
 * material 73 has no alerts enabled.
 */
package kd.scmc.im.formplugin.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

public class WarnDataSourcesTest {
    /**
     * Prefix joined to the simple class name of each data source passed to Host.
     */
    private static final String PACKAGE = "kd.scmc.im.formplugin.warn.datasource.";
    private final Host host = new Host();

    @Before
    public void setUp() {
        Store.reset();
        Store.get().loadJson("{bos_org: [{id: 100}, {id: 101}], bd_material: [{id: 71}, {id: 72}, {id: 73}],"
                + " bd_materialinventoryinfo: [{id: 81, masterid: 71, status: 'C', ismininvalert: true, mininvqty: 50,"
                + " ismaxinvalert: true, maxinvqty: 100, issaftyinvalert: true, saftyinvqty: 40, isreorderpointalert: true,"
                + " reorderpointqty: 60, enablewarnlead: true, warnleadtime: 30, leadtimeunit: 'day'},"
                + " {id: 82, masterid: 72, status: 'C', ismininvalert: true, mininvqty: 10, ismaxinvalert: true, maxinvqty: 500,"
                + " issaftyinvalert: true, saftyinvqty: 10, isreorderpointalert: true, reorderpointqty: 20, enablewarnlead: true,"
                + " warnleadtime: 1, leadtimeunit: 'month'}, {id: 83, masterid: 73, status: 'C'}],"
                + " im_inv_realbalance: [{id: 901, org: 100, material: 71, baseqty: 25, expirydate: '" + inDays(10) + "'},"
                + " {id: 902, org: 100, material: 71, baseqty: 15, expirydate: '" + inDays(200) + "'},"
                + " {id: 903, org: 100, material: 72, baseqty: 200, expirydate: '" + inDays(20) + "'},"
                + " {id: 904, org: 101, material: 71, baseqty: 300, expirydate: '" + inDays(400) + "'},"
                + " {id: 905, org: 100, material: 73, baseqty: 1, expirydate: '" + inDays(5) + "'}],"
                + " sbs_reserverecord: [{balanceid: 902, baseqty: 5}]}");
    }

    /**
     * Expiry dates are relative to today so shelf-life results do not depend on the run date.
     */
    private static String inDays(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /** The warned rows as org/material/available qty. */
    private List<String> warn(String dataSource, String condition) {
        List<String> rows = new ArrayList<>();
        // Each row carries org_id, material_id and the available base quantity avbbaseqty.
        for (DynamicObject row : host.earlyWarn(PACKAGE + dataSource, condition)) {
            rows.add(row.get("org_id") + "/" + row.get("material_id") + "/" + row.get("avbbaseqty"));
        }
        return rows;
    }

    @Test
    public void minimumWarnsBelowTheMinimumOfTheAvailableTotal() {
        assertEquals("[100/71/35]", warn("MinInventoryWarnDataSource", null).toString());
    }

    @Test
    public void maximumWarnsAboveTheMaximumAndTheConditionNarrowsIt() {
        assertEquals("[101/71/300]", warn("MaxInventoryWarnDataSource", null).toString());
        // The condition keeps org 100 only, which drops the one over-max row of org 101.
        assertTrue(warn("MaxInventoryWarnDataSource", "{filterRow: [{fieldName: 'org', compareType: '=', value: 100}]}").isEmpty());
    }

    @Test
    public void safetyAndReorderPointWarnBelowTheirLines() {
        assertEquals("[100/71/35]", warn("SaftyInventoryWarnDataSource", null).toString());
        assertEquals("[100/71/35]", warn("ReorderPointInventoryWarnDataSource", null).toString());
    }

    @Test
    public void shelfLifeWarnsOnBalancesExpiringWithinTheLeadTime() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : host.earlyWarn(PACKAGE + "ShelfLifeWarnDataSource", null)) {
            ids.add(row.getPkValue());
        }
        // Balance 901 expires in 10 days, within material 71's 30-day lead; 902 (200 days) and 904
        // (400 days) fall outside; 903 expires in 20 days, within 72's one-month lead; 905 is
        // material 73 without a lead time.
        assertEquals("[901, 903]", ids.toString());
        // The message field tree has no lot node although im_inv_realbalance has a lot property.
        assertFalse(host.dataSource(PACKAGE + "ShelfLifeWarnDataSource").getSingleMessageFieldTree(null).getChildren().stream()
                .anyMatch(n -> n.getId().equals("lot")));
        assertTrue(standin.Metadata.entityType("im_inv_realbalance").getProperty("lot") != null);
    }
}
