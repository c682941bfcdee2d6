/*
 * Tests the im_disassemblebill edit form, where the header material and qty describe the product
 * and the afterentity rows hold the parts in fields ending in 1. productWithPart builds ten of
 * product 82 with one part row of material 81, which most tests start from. decimal strips
 * trailing zeros so that expected values can be written without a scale.
 */
package kd.scmc.im.formplugin.disassemblebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class DisassembleBillEditTest extends BillTestBase {
    @Before
    public void setUp() {
        open("im_disassemblebill");
    }

    /** Ten of product 82 with one part row of material 81. */
    private void productWithPart() {
        set("material", 82L);
        set("qty", 10);
        // Adding a part row needs a product, which is set just above.
        host.operate(view, "newafterentry");
        set("material1", 81L);
    }

    private static BigDecimal decimal(Object value) {
        // stripTrailingZeros lets 15.00 equal new BigDecimal("15") and 0.50 equal 0.5, but a value
        // such as 10.00 becomes 1E+1 and would not equal new BigDecimal("10").
        return ((BigDecimal) value).stripTrailingZeros();
    }

    @Test
    public void openingLocksOrgKeepersAndTakesTheBaseCurrency() {
        // Opening the form disables keeper on row 0 and fills currency 1.
        assertTrue(logged("enable [keeper] row 0 false"));
        assertEquals(1L, value("currency"));
    }

    @Test
    public void clickingARowLocksLocationsOfWarehousesWithout() {
        productWithPart();
        set("warehouse1", 102L);
        // The log is cleared so that the check below sees only what the row click logged.
        view.log.clear();
        host.clickRow(view, "billentry", 0);
        assertTrue(logged("enable [location1] row 0 false"));
    }

    @Test
    public void partLotNumbersNeedPartsAndComeFromTheRule() {
        try {
            // With no part rows, generating lot numbers throws; with one part, the rule writes
            // L008 to lotnumber1 and creates a bd_lot record with that number.
            host.click(view, "scmcgenlotnum");
            fail();
        } catch (KDBizException e) {
            assertEquals("请添加拆卸后物料明细数据。", e.getMessage());
        }
        productWithPart();
        host.click(view, "scmcgenlotnum");
        assertEquals("L008", value("lotnumber1"));
        assertEquals("L008", Store.get().find("bd_lot", value("lot1")).getString("number"));
    }

    @Test
    public void partWarehouseF7NeedsAnOrgAndListsItsWarehouses() {
        productWithPart();
        // The part warehouse F7 offers the org's warehouses 101 and 102.
        assertEquals("[id in [101, 102]]", host.f7(view, "warehouse1", 0).filters.toString());
        set("org", null);
        // Once org is cleared, both the part warehouse F7 and the lot F7 are cancelled, each with
        // its own tip.
        assertTrue(host.f7(view, "warehouse1", 0).cancel);
        assertTrue(logged("tip: 请先录入库存组织。"));
        assertTrue(host.f7(view, "lot", 0).cancel);
        assertTrue(logged("tip: 请选择库存组织。"));
    }

    @Test
    public void partF7ExcludesTheProduct() {
        set("material", 82L);
        // With product 82 set, the part F7 excludes master 72.
        assertEquals("[masterid.id != 72]", host.f7(view, "material1", 0).filters.toString());
    }

    @Test
    public void partQuantityFollowsTheUsageRateAndTheProductQuantity() {
        productWithPart();
        set("usagerate", "1.5");
        // The part quantity is usage rate times product quantity: 1.5 × 10 = 15, and 1.5 × 4 = 6
        // after the product quantity changes.
        assertEquals(new BigDecimal("15"), decimal(value("qty1")));
        set("qty", 4);
        assertEquals(new BigDecimal("6"), decimal(value("qty1")));
        set("qty1", 2);
        // Setting the part quantity instead sets the rate: 2 / 4 = 0.5.
        assertEquals(new BigDecimal("0.5"), decimal(value("usagerate")));
    }

    @Test
    public void changingTheProductClearsTheParts() {
        productWithPart();
        set("material", 81L);
        // Changing the product removes every part row.
        assertEquals(0, view.getModel().getEntryRowCount("afterentity"));
    }

    @Test
    public void lineAttributesAreCopiedToTheParts() {
        productWithPart();
        set("invtype", 191L);
        // The header invtype 191 is copied to the existing part row.
        assertEquals(191L, value("invtype1"));
    }

    @Test
    public void partWarehouseChangeClearsTheLocation() {
        productWithPart();
        set("warehouse1", 101L);
        set("location1", 111L);
        set("warehouse1", 102L);
        // A new part warehouse clears the part location chosen under the old one.
        assertNull(value("location1"));
    }

    @Test
    public void partsNeedAProductAndTakeTheLineAttributes() {
        host.operate(view, "newafterentry");
        // Without a product, newafterentry only logs a tip; once there is a product, the new part
        // row takes invstatus 181 from the header.
        assertTrue(logged("tip: 请选择拆卸前的物料。"));
        set("material", 82L);
        set("invstatus", 181L);
        host.operate(view, "newafterentry");
        assertEquals(181L, value("invstatus1"));
    }
}
