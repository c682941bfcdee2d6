/*
 * Checks the assembly bill form, in which the header holds the product and afterentity holds its
 * components. setUp opens a new im_assembbill. productWithComponent sets ten of product 81 and
 * adds one component of material 82. decimal strips trailing zeros so quantities compare by value.
 * The tests cover opening defaults, lot generation, the component picker, keeping quantity and
 * usage rate in step, and what a product or warehouse change clears.
 */
package kd.scmc.im.formplugin.assemblybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class AssembBillEditTest extends BillTestBase {
    @Before
    public void setUp() {
        open("im_assembbill");
    }

    /** Ten of product 81 with one component row of material 82. */
    private void productWithComponent() {
        set("material", 81L);
        set("qty", 10);
        host.operate(view, "newafterentry");
        set("material1", 82L);
    }

    private static BigDecimal decimal(Object value) {
        // BigDecimal.equals counts scale, so 2.50 and 2.5 are equal only after the trailing zeros
        // are stripped.
        return ((BigDecimal) value).stripTrailingZeros();
    }

    @Test
    public void openingLocksOrgKeepersAndTakesTheBaseCurrency() {
        assertTrue(logged("enable [keeper] row 0 false"));
        // The currency defaults to the base currency, 1.
        assertEquals(1L, value("currency"));
    }

    @Test
    public void clickingARowLocksLocationsOfWarehousesWithout() {
        productWithComponent();
        set("warehouse1", 102L);
        // The log is cleared so the checks below see only what the row click logged.
        view.log.clear();
        host.clickRow(view, "afterentity", 0);
        // After the click, the location of a component in warehouse 102 stays locked while its lot
        // fields open.
        assertTrue(logged("enable [location1] row 0 false"));
        assertTrue(logged("enable [lot1, lotnumber1] row 0 true"));
    }

    @Test
    public void productLotNumbersComeFromTheRuleAndGetTheirLotMaster() {
        set("material", 81L);
        // The product's lot number comes from its rule, and a bd_lot record with the same number
        // is created.
        host.click(view, "scmcgenlotnum");
        assertEquals("L008", value("lotnumber"));
        assertEquals("L008", Store.get().find("bd_lot", value("lot")).getString("number"));
    }

    @Test
    public void componentF7ExcludesTheProduct() {
        set("material", 81L);
        // The component picker excludes the product through its master id.
        assertEquals("[masterid.id != 71]", host.f7(view, "material1", 0).filters.toString());
    }

    @Test
    public void componentQuantityFollowsTheUsageRateAndTheProductQuantity() {
        productWithComponent();
        set("usagerate", "0.25");
        // Component quantity is product quantity times usage rate: 10 × 0.25 = 2.5, then 20 × 0.25
        // = 5. Setting qty1 to 4 derives the rate back as 4 / 20 = 0.2.
        assertEquals(new BigDecimal("2.5"), decimal(value("qty1")));
        set("qty", 20);
        assertEquals(new BigDecimal("5"), decimal(value("qty1")));
        set("qty1", 4);
        assertEquals(new BigDecimal("0.2"), decimal(value("usagerate")));
    }

    @Test
    public void changingTheProductClearsTheComponents() {
        productWithComponent();
        set("material", 82L);
        // A new product drops every component.
        assertEquals(0, view.getModel().getEntryRowCount("afterentity"));
    }

    @Test
    public void lineAttributesAreCopiedToTheComponents() {
        productWithComponent();
        set("invtype", 191L);
        // invtype is copied from the line to the component.
        assertEquals(191L, value("invtype1"));
    }

    @Test
    public void componentWarehouseChangeClearsTheLocation() {
        productWithComponent();
        set("warehouse1", 101L);
        set("location1", 111L);
        set("warehouse1", 102L);
        // Moving the component to warehouse 102 clears its location and locks it.
        assertNull(value("location1"));
        assertTrue(logged("enable [location1] row 0 false"));
    }

    @Test
    public void componentsNeedAProduct() {
        host.operate(view, "newafterentry");
        // Adding a component before a product is chosen only shows a tip.
        assertTrue(logged("tip: 请选择组装后的物料。"));
    }

    @Test
    public void newComponentTakesTheLineAttributes() {
        set("material", 81L);
        set("invstatus", 181L);
        host.operate(view, "newafterentry");
        // A new component takes invstatus 181 from the line and owner type bos_org, and starts at
        // zero quantity.
        assertEquals(181L, value("invstatus1"));
        assertEquals("bos_org", value("ownertype1"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("qty1")));
    }
}
