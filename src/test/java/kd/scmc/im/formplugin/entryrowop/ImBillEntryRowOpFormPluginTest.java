/*
 * Tests row splitting on inventory bills. setUp empties the Store, loads org 100 and unit 91 with
 * precision 2, signs user 7 into org 100 and opens a new im_otherinbill. Host.splitRow(view,
 * entry, row, n) adds n rows that share the chosen row's quantities, and value strips trailing
 * zeros so that expected decimals need no scale.
 */
package kd.scmc.im.formplugin.entryrowop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Store;
import standin.View;

public class ImBillEntryRowOpFormPluginTest {
    private final Host host = new Host();
    private View view;

    @Before
    public void setUp() {
        Store.reset();
        // Precision 2 on unit 91 rounds the shares: 10 split three ways gives 3.33 and 3.33, and
        // the last row takes the rest, 10 − 6.66 = 3.34.
        Store.get().loadJson("{bos_org: [{id: 100}], bd_measureunits: [{id: 91, precision: 2}]}");
        RequestContext.get().signIn(7L, 100L);
        view = host.open("im_otherinbill");
    }

    private BigDecimal value(String field, int row) {
        // A field with no value gives null, and stripTrailingZeros then throws
        // NullPointerException, so use this only on fields that hold a number.
        return ((BigDecimal) view.getModel().getValue(field, row)).stripTrailingZeros();
    }

    @Test
    public void splitSharesTheQuantityAndBalancesTheLastRow() {
        view.getModel().setValue("unit", 91L, 0);
        view.getModel().setValue("baseunit", 91L, 0);
        view.getModel().setValue("qty", 10, 0);
        view.getModel().setValue("price", 3, 0);
        // Splitting row 0 with 2 leaves three rows; the last row's amount is 3.34 × 3 = 10.02, and
        // the price stays 3.
        host.splitRow(view, "billentry", 0, 2);
        assertEquals(new BigDecimal("3.33"), value("qty", 0));
        assertEquals(new BigDecimal("3.33"), value("qty", 1));
        assertEquals(new BigDecimal("3.34"), value("qty", 2));
        assertEquals(new BigDecimal("3.34"), value("baseqty", 2));
        assertEquals(new BigDecimal("10.02"), value("amount", 2));
        assertEquals(new BigDecimal("3"), value("price", 2));
        // The split also sets CheckDataChange to "true" in the page cache.
        assertEquals("true", view.getPageCache().get("CheckDataChange"));
    }

    @Test
    public void anInitialBillSplitsItsReceivedAndSentQuantities() {
        // Each quantity column is shared the same way: receive 4 gives 1.33, 1.33 and 1.34, send 2
        // gives 0.66, 0.66 and 0.68, and starting base 10 leaves 3.34 on the last row.
        Store.get().loadJson("{im_initbill: [{id: 1, org: 100, billentry: [{unit: 91, baseunit: 91, qty: 10, price: 3, amount: 30,"
                + " ystartbaseqty: 10, yreceiveqty: 4, yreceivebaseqty: 4, ysendqty: 2, ysendbaseqty: 2}]}]}");
        view = host.open("im_initbill", 1L);
        host.splitRow(view, "billentry", 0, 2);
        assertEquals(new BigDecimal("1.34"), value("yreceiveqty", 2));
        assertEquals(new BigDecimal("0.68"), value("ysendqty", 2));
        assertEquals(new BigDecimal("3.34"), value("ystartbaseqty", 2));
        assertEquals(new BigDecimal("1.34"), value("yreceivebaseqty", 2));
        assertEquals(new BigDecimal("0.68"), value("ysendbaseqty", 2));
        assertEquals(new BigDecimal("10.02"), value("amount", 2));
    }

    @Test
    public void aPurchaseInRowWithADiscountSharesItsAmountsAndKeepsItsPrice() {
        // Row 0 has discount type A at rate 10 with tax rate 13; row 1 has discount type B at rate
        // 1 with discount amount 11.3.
        Store.get().loadJson("{im_purinbill: [{id: 2, org: 100, istax: false, billentry: [{unit: 91, qty: 10, price: 9, amount: 81,"
                + " discounttype: 'A', discountrate: 10, taxrate: 13, priceandtax: 10.17, amountandtax: 91.53, discountamount: 10.17},"
                + " {unit: 91, qty: 10, price: 9, amount: 80, discounttype: 'B', discountrate: 1, taxrate: 13, priceandtax: 10.17,"
                + " amountandtax: 91.7, discountamount: 11.3}]}]}");
        view = host.open("im_purinbill", 2L);
        // Two original rows plus two new ones make four rows, so index 3 is the last share of row
        // 0 and holds 3.34.
        host.splitRow(view, "billentry", 0, 2);
        assertEquals(new BigDecimal("3.34"), value("qty", 3));
        // The amount is 3.34 × 9 × (1 − 10%) = 27.054, and with 13% tax 27.054 × 1.13 = 30.57102,
        // while price 9, price with tax 10.17 and rate 10 are kept.
        assertEquals(new BigDecimal("27.054"), value("amount", 3));
        assertEquals(new BigDecimal("30.57102"), value("amountandtax", 3));
        assertEquals(new BigDecimal("9"), value("price", 3));
        assertEquals(new BigDecimal("10.17"), value("priceandtax", 3));
        assertEquals(0, BigDecimal.TEN.compareTo(value("discountrate", 3)));
        // Splitting row 1 once halves its discount amount, 11.3 / 2 = 5.65, on new row 4, and
        // keeps rate 1 and price 9.
        host.splitRow(view, "billentry", 1, 1);
        assertEquals(new BigDecimal("5.65"), value("discountamount", 4));
        assertEquals(new BigDecimal("1"), value("discountrate", 4));
        assertEquals(new BigDecimal("9"), value("price", 4));
    }

    @Test
    public void rowWithoutQuantityCannotBeSplit() {
        try {
            // A row with no quantity cannot be split: a KDBizException is thrown and the entry
            // still has only its one row.
            host.splitRow(view, "billentry", 0, 2);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("选中的行未填写数量"));
        }
        assertEquals(1, view.getModel().getEntryRowCount("billentry"));
    }
}
