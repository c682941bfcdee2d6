/*
 * Drives the step transfer-out bill im_transoutbill through BillTestBase on transfer-data.json.
 * Here org is the sending org and inorg the receiving one. Tests set head or row fields and check
 * values, enable and visible lines, the transit owner that follows the scheme and transit flag,
 * and the F7 filters of org, in warehouse and in location. head sets a head field on the open
 * view.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class TransBillSetpOutTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "transfer-data.json";
    }

    @Before
    public void setUp() {
        open("im_transoutbill");
    }

    private void head(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    @Test
    public void newBillIsASameOrgTransferWithBothOrgsDefaults() {
        // A new bill is a same-org transfer: inorg 100 is locked, settlement currency 1, owner and
        // out owner 200, keeper 100.
        assertEquals(100L, value("inorg"));
        assertEquals(1L, value("settlecurrency"));
        assertEquals(200L, value("owner"));
        assertEquals(100L, value("keeper"));
        assertEquals(200L, value("outowner"));
        assertTrue(logged("enable [inorg] false"));
    }

    @Test
    public void transferTypeClearsAndOpensTheReceivingOrg() {
        head("transtype", "B");
        // Type B clears and unlocks the receiving org, and the owner taken from it is cleared too.
        assertNull(value("inorg"));
        assertTrue(logged("enable [inorg] true"));
        assertNull(value("owner"));
    }

    @Test
    public void receivingOrgChangeSetsInOwnerAndKeeperAndClearsInWarehousesOfTransitB() {
        head("transit", "B");
        set("inwarehouse", 103L);
        head("transtype", "B");
        head("inorg", 101L);
        // Receiving org 101 gives owner 201 and keeper 101; with transit B the in warehouse 103
        // set before is cleared.
        assertEquals(201L, value("owner"));
        assertEquals(101L, value("keeper"));
        assertNull(value("inwarehouse"));
    }

    @Test
    public void sendingOrgChangeSetsOutOwnerAndKeeper() {
        // Sending org 101 gives out owner 201 and out keeper 101.
        head("org", 101L);
        assertEquals(201L, value("outowner"));
        assertEquals(101L, value("outkeeper"));
    }

    @Test
    public void schemeSetsTransitVisibilityAndTransitOwner() {
        head("invscheme", 201L);
        // Scheme 201 sets transit 'A', shows the transit owner fields and defaults the transit
        // owner to 200; scheme 202 clears transit and shows the owner fields.
        assertEquals("A", value("transit"));
        assertTrue(logged("visible [transitownertype, transitowner] true"));
        assertEquals(200L, value("transitowner"));
        head("invscheme", 202L);
        assertNull(value("transit"));
        assertTrue(logged("visible [owner, ownertype] true"));
    }

    @Test
    public void freeGiftZeroesAndLocksPriceAndAmount() {
        set("amount", 8);
        set("isfreegift", true);
        // compareTo ignores the scale that BigDecimal.equals would compare.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("amount")));
        assertTrue(logged("enable [price] row 0 false"));
    }

    @Test
    public void transitFlagAndOwnerChangesCopyTheTransitOwner() {
        head("transtype", "B");
        head("inorg", 101L);
        head("transit", "B");
        // With transit 'B' and receiving org 101, the transit owner copies the owner 201, and an
        // owner type change is copied to the transit owner type.
        assertEquals(201L, value("transitowner"));
        set("ownertype", "bd_supplier");
        assertEquals("bd_supplier", value("transitownertype"));
    }

    @Test
    public void inWarehouseChangeClearsTheInLocation() {
        set("inwarehouse", 101L);
        set("inlocation", 111L);
        set("inwarehouse", 102L);
        // Changing the in warehouse clears its location and locks the in location.
        assertNull(value("inlocation"));
        assertTrue(logged("enable [inlocation] row 0 false"));
    }

    @Test
    public void orgAndInWarehouseF7sFollowTheOrgsAndTheTransit() {
        assertEquals("[id in [100, 101]]", host.f7(view, "org", 0).filters.toString());
        head("transtype", "B");
        head("inorg", 101L);
        // With receiving org 101 the in warehouse F7 lists 103 and createorg 101; transit 'A'
        // switches it to warehouses 101 and 102 and createorg 100 of the sending org.
        assertEquals("[id in [103], createorg = 101 or createorg is null null]", host.f7(view, "inwarehouse", 0).filters.toString());
        head("transit", "A");
        assertEquals("[id in [101, 102], createorg = 100 or createorg is null null]", host.f7(view, "inwarehouse", 0).filters.toString());
        set("inwarehouse", 101L);
        // In warehouse 101 limits the in location F7 to 111 and 112.
        assertEquals("[id in [111, 112]]", host.f7(view, "inlocation", 0).filters.toString());
    }

    @Test
    public void newRowsGetTheTransitOwner() {
        head("invscheme", 201L);
        view.getModel().createNewEntryRow("billentry");
        // A row added after scheme 201 gets the transit owner 200.
        assertEquals(200L, value("transitowner", 1));
    }

    @Test
    public void drawnBillsLockFreeGift() {
        // Bill 900 is a type B transfer with a billentry_lk link; opening it locks the row's
        // isfreegift and the receiving org.
        Store.get().loadJson("{im_transoutbill: [{id: 900, org: 100, inorg: 101, transtype: 'B', invscheme: 201,"
                + " billentry: [{billentry_lk: [{sbillid: 1}]}]}]}");
        view = host.open("im_transoutbill", 900L);
        assertTrue(logged("enable [isfreegift] row 0 false"));
        assertTrue(logged("enable [inorg] false"));
    }
}
