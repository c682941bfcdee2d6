/*
 * Runs conversion rules from the metadata against the records in botp-data.json and checks the
 * target bills that each push builds. setUp empties the Store and loads the JSON before every
 * test. push hands a rule key, the source primary keys and optional variables to Host.push and
 * returns the generated bills. row, assertQty and refused let each test read entry rows, compare
 * decimals by value and capture the message of a push that must be rejected.
 */
package kd.scmc.im.formplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Store;

/** Pushes through the rules in metadata, on src/test/resources/botp-data.json. */
public class ConvertPluginsTest {
    /**
     * One Host serves every push in a test; JUnit builds a new test instance, and so a new Host,
     * for each test method.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws IOException {
        // The Store is cleared before loading so that a test starts from the file's records rather
        // than from what an earlier test left behind.
        Store.reset();
        Store.get().load("src/test/resources/botp-data.json");
    }

    /**
     * The varargs keys are passed as a list in the order given; the variables map is how a rule
     * receives values such as qty_5011 in the return test.
     */
    private List<DynamicObject> push(String rule, Map<String, String> variables, Object... pks) {
        return host.push(rule, Arrays.asList(pks), variables);
    }

    private List<DynamicObject> push(String rule, Object... pks) {
        // A fresh empty map means the rule sees no variables at all.
        return push(rule, new HashMap<String, String>(), pks);
    }

    private static DynamicObject row(DynamicObject bill, String entry, int i) {
        // The index is zero-based and the entry must already have more than i rows, or get throws.
        return bill.getDynamicObjectCollection(entry).get(i);
    }

    private static void assertQty(String expected, Object actual) {
        // compareTo ignores scale, so "1" matches 1.00 where equals would fail; a field holding
        // anything other than a BigDecimal throws ClassCastException at the cast.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /**
     * Returns the KDBizException message; if the push succeeds, fail throws AssertionError
     * instead.
     */
    private String refused(String rule, Object pk) {
        try {
            push(rule, pk);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        // The return after fail is never reached and exists only because the method must return a
        // value.
        fail("push not refused");
        return null;
    }

    @Test
    public void busPayableIsSplitBySupplierWithOneExpenseLineEach() {
        // Source bill 5001 yields two payables, and each must hold exactly one expense line linked
        // back to source entry 5011.
        List<DynamicObject> bills = push("im_purinbill_ap_busbill", 5001L);
        assertEquals(2, bills.size());
        Map<Object, DynamicObject> bySupplier = new HashMap<>();
        for (DynamicObject bill : bills) {
            assertEquals(1, bill.getDynamicObjectCollection("entry").size());
            assertEquals(5011L, row(bill, "entry", 0).getDynamicObjectCollection("entry_lk").get(0).get("entry_lk_sid"));
            // Keying the bills by asstact_id lets the checks below find each supplier's bill
            // whatever order push returns them in.
            bySupplier.put(bill.get("asstact_id"), bill);
        }
        // Supplier 401 gets the positive line: quantity 1 at tax-inclusive unit price 200 with
        // rate 13, and invoice business type 62.
        DynamicObject freight = row(bySupplier.get(401L), "entry", 0);
        assertQty("1", freight.get("e_quantity"));
        assertQty("1", freight.get("e_baseunitqty"));
        assertQty("200", freight.get("e_taxunitprice"));
        assertQty("13", freight.get("e_taxrate"));
        assertEquals(62L, bySupplier.get(401L).get("invoicebiztype_id"));
        // Supplier 402 gets the negative line: quantity -1, base quantity -1 and unit price 50.
        DynamicObject refund = row(bySupplier.get(402L), "entry", 0);
        assertQty("-1", refund.get("e_quantity"));
        assertQty("-1", refund.get("e_baseunitqty"));
        assertQty("50", refund.get("e_unitprice"));
        assertEquals(1533341968170710016L, bySupplier.get(402L).get("invoicebiztype_id"));
    }

    @Test
    public void financePayableTakesTheExpenseAsOneUnit() {
        // The loop cannot tell the two bills apart by position, so isincludetax picks the expected
        // figures: the tax-inclusive bill expects quantity 1, pricetax 200 and expense item 72,
        // and the other expects -1, price 50 and item 73.
        for (DynamicObject bill : push("im_purinbill_ap_finapbill", 5001L)) {
            DynamicObject line = row(bill, "detailentry", 0);
            boolean tax = bill.getBoolean("isincludetax");
            assertQty(tax ? "1" : "-1", line.get("quantity"));
            assertQty(tax ? "200" : "50", line.get(tax ? "pricetax" : "price"));
            assertEquals(tax ? 72L : 73L, line.get("expenseitem_id"));
        }
    }

    @Test
    public void purchaserComesFromTheBusinessOperator() {
        DynamicObject bill = push("im_purinbill_pm_purrefundapplybill", 5001L).get(0);
        // The header person and the purchaser on material row 1 both come out as operator 71.
        assertEquals(71L, bill.get("person_id"));
        assertEquals(71L, row(bill, "materialentry", 1).get("purchaser_id"));
    }

    @Test
    public void pushIntoAnOrgWithoutInventoryIsRefused() {
        // Both sources must be refused with a KDBizException; the messages name the receiving org
        // that has no inventory enabled and the material with no inventory info in the receiving
        // org.
        assertEquals("组织‘西北仓’未启用库存。", refused("im_transapply_im_transdirbill", 6002L));
        assertEquals("物料“螺母”在调入组织“华南仓”下没有可用的库存信息。", refused("im_transapply_im_transdirbill", 6003L));
    }

    @Test
    public void returnTakesTheVariableQtyAndFillsTheInventoryDefaults() {
        // Variable qty_5011 sets the quantity of the row from source entry 5011 to 1, while row 1
        // has no variable and keeps its quantity of 5.
        DynamicObject bill = push("im_purinbill_return", Collections.singletonMap("qty_5011", "1"), 5001L).get(0);
        DynamicObject first = row(bill, "billentry", 0);
        assertQty("1", first.get("qty"));
        // With qty 1 the rule derives base quantity 12, second-unit quantity 3 and amount 30 from
        // the data in the JSON file.
        assertQty("12", first.get("baseqty"));
        assertQty("3", first.get("qtyunit2nd"));
        assertQty("30", first.get("amount"));
        assertEquals(31L, first.get("linetype_id"));
        assertEquals("螺栓", first.getString("materialname"));
        assertEquals(21L, first.get("invstatus_id"));
        assertEquals("A", bill.getString("billstatus"));
        assertQty("5", row(bill, "billentry", 1).get("qty"));
    }

    @Test
    public void lotAndShelfLifeAreClearedWhereTheMaterialDoesNotManageThem() {
        // With no variables, row 0 keeps lot L1 but loses its production date, and row 1 loses its
        // lot but keeps an expiry date.
        DynamicObject bill = push("im_purinbill_return", 5001L).get(0);
        assertEquals("L1", row(bill, "billentry", 0).getString("lotnumber"));
        assertNull(row(bill, "billentry", 0).get("producedate"));
        assertNull(row(bill, "billentry", 1).get("lotnumber"));
        assertEquals(true, row(bill, "billentry", 1).get("expirydate") != null);
    }

    @Test
    public void planOrderTakesTheOrgCurrencyAndPurchaseUnitQty() {
        // Two source plan orders yield two requisitions; only bill 0 gets currency 1, and its row
        // 0 is converted to purchase unit 12 with 2.5 applied and 7.5 auxiliary.
        List<DynamicObject> bills = push("im_invplanorder_pm_purapplybill", 6301L, 6302L);
        DynamicObject row = row(bills.get(0), "billentry", 0);
        assertEquals(1L, bills.get(0).get("currency_id"));
        assertEquals(12L, row.get("unit_id"));
        assertQty("2.5", row.get("applyqty"));
        assertQty("7.5", row.get("auxqty"));
        // Row 1 of bill 0 ends with quantity 0, and bill 1 has no currency at all.
        assertQty("0", row(bills.get(0), "billentry", 1).get("qty"));
        assertNull(bills.get(1).get("currency"));
    }

    @Test
    public void requisitionOutDerivesTheBaseQty() {
        DynamicObject row = row(push("im_materialreqoutbill_im_transdirbill", 6101L).get(0), "billentry", 0);
        assertEquals(12L, row.get("unit_id"));
        assertEquals(11L, row.get("baseunit_id"));
        // The base quantity 24 is derived in base unit 11 from the requisition row in unit 12.
        assertQty("24", row.get("baseqty"));
    }

    @Test
    public void transferInTakesTheOutWarehouseFromTheSourceInWarehouse() {
        DynamicObject bill = push("im_transoutbill_im_transinbill", 6201L).get(0);
        // Row 0 takes out warehouse 102 and out location 111 from the source's in side; row 1 gets
        // no out warehouse.
        assertEquals(102L, row(bill, "billentry", 0).get("outwarehouse_id"));
        assertEquals(111L, row(bill, "billentry", 0).get("outlocation_id"));
        assertNull(row(bill, "billentry", 1).get("outwarehouse"));
    }

    @Test
    public void transferTypeBLosesItsInLotUnderLotControl() {
        // Source 6001 goes to org 200; under lot control the in-lot is cleared while lotnumber
        // keeps L1.
        DynamicObject bill = push("im_transapply_im_transdirbill", 6001L).get(0);
        assertEquals(200L, bill.get("org_id"));
        assertNull(row(bill, "billentry", 0).get("inlotnumber"));
        assertEquals("L1", row(bill, "billentry", 0).getString("lotnumber"));
    }
}
