/*
 * Tests the split-bill dialog opened for one receipt row. setUp opens the interface config form,
 * then opens the dialog with the row's bill as relaxed JSON text, the map from dialog fields to
 * bill fields and a lock map. Each test then works on the dialog's model and checks values, the
 * host's log or the returned data. The tests cover the prefilled rows, the link from warehouse to
 * location, the aux-property check on confirm and the shelf-life dates.
 */
package kd.scmc.im.formplugin.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.formplugin.BillTestBase;

public class ImWorkBenchSplitBillFormPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "wb-data.json";
    }

    @Before
    public void setUp() {
        open("im_wb_interfacecfg");
        Map<String, Object> params = new HashMap<>();
        params.put("entityType", "im_purreceivebill");
        params.put("entryKey", "billentry");
        // The row is named by its id as a string, while the ids inside billInfo are numbers.
        params.put("entryid", "7711");
        // A one-bill array with unquoted keys and a single entry row: material 81, qty 5, unit 11
        // and warehouse 101, which are the values rowsArePrefilledFromTheBillRow expects.
        params.put("billInfo", "[{id: 7701, org: 100, billentry: [{id: 7711, material: 81, qty: 5, unit: 11, warehouse: 101}]}]");
        // Head fields such as org have no "billentry." prefix. show marks the fields given to the
        // rows, and auxpty is the only one with mustInput, so confirm fails until row 0 has an aux
        // property. The dialog's expiredate maps to the bill's differently spelled expirydate.
        params.put("fieldMap", "[{interfaceField: 'materiel', tarBillField: 'billentry.material'}, {interfaceField: 'qty', tarBillField: 'billentry.qty'},"
                + " {interfaceField: 'unit', tarBillField: 'billentry.unit'}, {interfaceField: 'inorg', tarBillField: 'org'},"
                + " {interfaceField: 'inwarehouse', tarBillField: 'billentry.warehouse', show: true},"
                + " {interfaceField: 'inlocation', tarBillField: 'billentry.location', show: true},"
                + " {interfaceField: 'auxpty', tarBillField: 'billentry.auxpty', show: true, mustInput: true},"
                + " {interfaceField: 'producedate', tarBillField: 'billentry.producedate', show: true},"
                + " {interfaceField: 'expiredate', tarBillField: 'billentry.expirydate', show: true}]");
        // Both locks are false, and the first test expects inwarehouse to be enabled on row 0.
        Map<String, Object> locks = new HashMap<>();
        locks.put("inwarehouse", false);
        locks.put("auxpty", false);
        params.put("lockMap", locks);
        // Opens with no primary key, so the dialog builds its rows from params only.
        view = host.open("im_wb_splitbill", null, params);
    }

    @Test
    public void rowsArePrefilledFromTheBillRow() {
        assertEquals(81L, value("headmateriel"));
        assertEquals(11L, value("headunit"));
        // The bill has one entry but the grid is expected to hold 20 rows, and the last one, index
        // 19, still carries warehouse 101 from the bill row.
        assertEquals(20, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(101L, value("inwarehouse", 19));
        assertTrue(logged("enable [inwarehouse] row 0 true") && logged("enable [inlocation] row 0 false"));
        // The "== false" negates logged, so the required mark on outwarehouse must never have been
        // logged.
        assertTrue(logged("visible [headoutorg] false") && logged("outwarehouse: must input false") == false);
    }

    @Test
    public void warehouseChangeClearsAndEnablesTheLocation() {
        assertEquals(2, host.f7(view, "inwarehouse", 0).rows.size());
        // Choosing warehouse 103 enables the location and limits its F7 to id 111.
        view.getModel().setValue("inwarehouse", 103L, 0);
        assertTrue(logged("enable [inlocation] row 0 true"));
        assertEquals("[id in [111]]", host.f7(view, "inlocation", 0).filters.toString());
        assertEquals(1, host.f7(view, "auxpty", 0).rows.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void confirmReturnsTheRowsWithQtyOnceEachHasItsAuxProperty() {
        // Only row 0 gets a qty, so confirm reports the missing aux property for "第1行", which
        // counts rows from 1. Once it is filled, the returned list holds that single row.
        view.getModel().setValue("qty", 2, 0);
        host.operate(view, "confirm");
        assertTrue(logged("confirm:  第1行分录，辅助属性不能为空。"));
        view.getModel().setValue("auxpty", 21L, 0);
        host.operate(view, "confirm");
        assertEquals(1, ((List<DynamicObject>) view.returnedData).size());
    }

    @Test
    public void datesFollowTheShelfLife() {
        view.getModel().setValue("producedate", "2026-03-01", 0);
        // Both sides are java.sql.Date, whose equals compares milliseconds, so the value must fall
        // exactly on local midnight. Production date 2026-03-01 gives expiry 2026-09-01, six
        // months later, and on row 1 expiry 2026-02-01 gives production date 2025-08-01.
        assertEquals(java.sql.Date.valueOf("2026-09-01"), new java.sql.Date(((java.util.Date) value("expiredate", 0)).getTime()));
        view.getModel().setValue("expiredate", "2026-02-01", 1);
        assertEquals(java.sql.Date.valueOf("2025-08-01"), new java.sql.Date(((java.util.Date) value("producedate", 1)).getTime()));
    }
}
