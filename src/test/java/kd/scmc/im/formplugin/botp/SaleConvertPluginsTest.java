/*
 * Tests several push conversions: sales-out bills to a kit business bill, to delivery records, and
 * a purchase order to a receipt. Each test runs through a Host against a Store that is reset and
 * refilled from two JSON files before every test, with a user signed in. The push helper wraps one
 * source key and a variables map. The refused helper expects the push to throw KDBizException and
 * returns its message.
 */
package kd.scmc.im.formplugin.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Store;

/** Kit, delivery-record and purchase-receipt pushes, on botp-data.json and botp-sale-data.json. */
public class SaleConvertPluginsTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws IOException {
        // Reset comes before the loads, so rows added by loadJson in one test do not leak into the
        // next.
        Store.reset();
        Store.get().load("src/test/resources/botp-data.json");
        Store.get().load("src/test/resources/botp-sale-data.json");
        // Signing in before any push gives the conversion plugins a current user; the receipt test
        // expects the operator to follow from that user.
        RequestContext.get().signIn(7L, 100L);
    }

    /**
     * Returns every target bill the rule builds, so a single source can yield several bills, as
     * the channel split yields two.
     */
    private List<DynamicObject> push(String rule, Map<String, String> variables, Object pk) {
        return host.push(rule, Arrays.asList(pk), variables);
    }

    private static DynamicObject row(DynamicObject bill, String entry, int i) {
        return bill.getDynamicObjectCollection(entry).get(i);
    }

    /**
     * Any other exception type propagates. If the push succeeds, fail throws AssertionError, so
     * the trailing return null is never reached.
     */
    private String refused(String rule, Object pk) {
        try {
            push(rule, new HashMap<String, String>(), pk);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("push not refused");
        return null;
    }

    /**
     * compareTo ignores scale, so "1" matches 1 or 1.00. A non-BigDecimal actual throws
     * ClassCastException instead of failing the assertion.
     */
    private static void assertQty(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void kitParentIsCappedAtTheShippedSetsAndPricedFromItsChildren() {
        // Without the kit parameter, the four source rows pass through unchanged. Enabling kit0001
        // on parameter row 1 then merges them into one parent row.
        assertEquals(4, push("im_saloutbill_ar_busbill", new HashMap<String, String>(), 9001L).get(0).getDynamicObjectCollection("entry").size());
        Store.get().loadJson("{sbs_scmcapplevelparam: [{id: 1, kit0001: true}]}");
        DynamicObject bill = push("im_saloutbill_ar_busbill", new HashMap<String, String>(), 9001L).get(0);
        assertEquals(1, bill.getDynamicObjectCollection("entry").size());
        DynamicObject parent = row(bill, "entry", 0);
        assertQty("1", parent.get("e_quantity"));
        assertQty("1", parent.get("e_baseunitqty"));
        assertQty("25", parent.get("e_unitprice"));
        // The parent's prices come from its children: 28.25 is 25 × 1.13.
        assertQty("28.25", parent.get("e_taxunitprice"));
        // Source 9002 is refused with the kit-not-fully-shipped message.
        assertEquals("您选择的套件物料未齐套发货，不符合下推条件，请重新选择。", refused("im_saloutbill_ar_busbill", 9002L));
    }

    @Test
    public void deliveryRecordIsFilledFromTheOrderOnceOnly() {
        // Order matters: this first push must succeed, because the same key is refused as already
        // pushed later in the test.
        DynamicObject bill = push("im_saloutbill_bbc_delivery_record", new HashMap<String, String>(), 9101L).get(0);
        DynamicObject first = row(bill, "deliverydetail", 0);
        assertEquals(51L, first.get("item_id"));
        assertEquals(502L, first.get("supplychannelid_id"));
        assertEquals(503L, first.get("saleorgchannelid_id"));
        assertEquals(2, first.getDynamicObjectCollection("subentryentity").size());
        assertQty("5", first.get("serialqty"));
        // Only the first detail row receives serial sub-entries; the second has none.
        assertEquals(0, row(bill, "deliverydetail", 1).getDynamicObjectCollection("subentryentity").size());
        assertEquals("销售出库单已下推发货记录，不允许多次下推。", refused("im_saloutbill_bbc_delivery_record", 9101L));
        // Source 9001 is refused because its business type is not a material sale.
        assertEquals("非物料类销售业务类型，无需下推发货记录。", refused("im_saloutbill_bbc_delivery_record", 9001L));
    }

    @Test
    public void channelDeliveryRecordsAreSplitByChannelWithTheDefaultWarehouse() {
        // Source 9201 splits into two bills, for customers 601 and 602. Only the first gets the
        // default warehouse 611.
        List<DynamicObject> bills = push("im_saloutbill_ocbsoc_delivery_record", new HashMap<String, String>(), 9201L);
        assertEquals(2, bills.size());
        DynamicObject first = row(bills.get(0), "deliverydetail", 0);
        assertEquals(601L, bills.get(0).get("customer_id"));
        assertEquals("A", bills.get(0).getString("pursalemodel"));
        assertQty("4", first.get("qty"));
        assertEquals(611L, first.get("stockid_id"));
        assertEquals("SN3", first.getDynamicObjectCollection("subentryentity").get(0).getString("serialnumber"));
        assertEquals(602L, bills.get(1).get("customer_id"));
        assertNull(row(bills.get(1), "deliverydetail", 0).get("stockid"));
        assertEquals("销售出库单已下推发货记录，不允许多次下推。", refused("im_saloutbill_ocbsoc_delivery_record", 9201L));
    }

    @Test
    public void receiptTakesTheUserAsOperatorAndItsDepartment() {
        DynamicObject bill = push("pm_purorderbill_im_purreceivebill", new HashMap<String, String>(), 9301L).get(0);
        assertEquals(711L, bill.get("operator_id"));
        assertEquals(701L, bill.get("operatorgroup_id"));
        assertEquals(150L, bill.get("dept_id"));
    }

    @Test
    public void splitRowMakesOneRowPerGivenRowAndSplitBillOverridesInPlace() {
        Map<String, String> variables = new HashMap<>();
        variables.put("splitstrategy", "splitrow");
        // Under splitrow, the variable is keyed by the source entry id and holds a JSON array with
        // one object per wanted row. Its two rows plus entry 9312 give three rows.
        variables.put("9311", "[{\"qty_9311\": \"1\", \"suplot_9311\": \"S-A\"}, {\"qty_9311\": \"1\", \"suplot_9311\": \"S-B\"}]");
        DynamicObject bill = push("pm_purorderbill_im_purreceivebill", variables, 9301L).get(0);
        assertEquals(3, bill.getDynamicObjectCollection("billentry").size());
        assertEquals("9312", row(bill, "billentry", 2).getString("mainbillentryid"));
        assertQty("12", row(bill, "billentry", 1).get("baseqty"));
        assertQty("3", row(bill, "billentry", 1).get("qtyunit2nd"));
        assertEquals("S-B", row(bill, "billentry", 1).getString("suplot"));
        // Under splitbill, the same map is reused with field_entryid keys, which overwrite fields
        // of the existing row for entry 9312 instead of adding rows.
        variables.clear();
        variables.put("splitstrategy", "splitbill");
        variables.put("qty_9312", "3");
        variables.put("suplot_9312", "LOT-9");
        variables.put("duedate_9312", "2027-03-01 00:00:00");
        DynamicObject row = row(push("pm_purorderbill_im_purreceivebill", variables, 9301L).get(0), "billentry", 1);
        assertQty("3", row.get("baseqty"));
        assertEquals("LOT-9", row.getString("suplot"));
        // The due date given for the entry yields a non-null expiry date.
        assertEquals(true, row.get("expirydate") != null);
    }
}
