/*
 * Tests recalculation while editing inventory bills: a unit change reconverts the base quantity,
 * and a percentage discount is applied to price and tax.
 */
package kd.scmc.im.formplugin;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.context.RequestContext;
import standin.Host;
import standin.Store;
import standin.View;

public class ImBillEditPluginTest {

    @Test
    public void aChangedUnitConvertsTheBaseQtyAgain() {
        Store.reset();
        Store.get().loadJson("{bos_org: [{id: 100}], bd_measureunits: [{id: 91}, {id: 92}],"
                + " bd_measureunitconv: [{id: 1, srcunit: 92, desunit: 91, rate: 12}]}");
        RequestContext.get().signIn(7L, 100L);
        View view = new Host().open("im_otherinbill");
        view.getModel().setValue("baseunit", 91L, 0);
        view.getModel().setValue("unit", 91L, 0);
        view.getModel().setValue("qty", 2, 0);
        // Conversion 92 → 91 has rate 12, so switching quantity 2 to unit 92 gives a base quantity
        // of 2 × 12 = 24.
        view.getModel().setValue("unit", 92L, 0);
        assertEquals(0, new BigDecimal(24).compareTo((BigDecimal) view.getModel().getValue("baseqty", 0)));
    }

    @Test
    public void aDiscountRateIsTakenFromTheWholePriceAndTax() {
        Store.reset();
        Store.get().loadJson("{bos_org: [{id: 100}], im_purinbill: [{id: 2, org: 100, istax: true,"
                + " billentry: [{discounttype: 'A', discountrate: 10, price: 100, priceandtax: 100}]}]}");
        RequestContext.get().signIn(7L, 100L);
        View view = new Host().open("im_purinbill", 2L);
        // Discount type 'A' at rate 10 on a price and tax of 100 with quantity 1 gives a discount
        // of 10 and an amount with tax of 100 − 10 = 90.
        view.getModel().setValue("qty", 1, 0);
        assertEquals(0, new BigDecimal(90).compareTo((BigDecimal) view.getModel().getValue("amountandtax", 0)));
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) view.getModel().getValue("discountamount", 0)));
    }
}
