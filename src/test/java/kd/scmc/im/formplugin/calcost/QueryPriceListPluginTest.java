/*
 * Tests the im_queryprice list plugin on calcost-data.json. setUp opens the edit form and then the
 * list view. pageData holds the rows the list shows, and log holds its tips and filter setup
 * lines.
 */
package kd.scmc.im.formplugin.calcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.View;

public class QueryPriceListPluginTest extends BillTestBase {
    /**
     * Holds the list view for the tests, while the inherited view holds the edit form.
     */
    private View list;

    @Override
    protected String dataFile() {
        return "calcost-data.json";
    }

    @Before
    public void setUp() {
        open("im_queryprice");
        list = host.list("im_queryprice");
    }

    @Test
    public void rowsShowTheOperationNameOfTheirBill() {
        // Row 0 shows the operation name 审核, while row 1 shows the key bar_closestatus unchanged.
        assertEquals("审核", list.pageData.get(0).get("operation"));
        assertEquals("bar_closestatus", list.pageData.get(1).get("operation"));
    }

    @Test
    public void applyOrgNeedsOneRow() {
        // With two rows selected, applyorg only logs a tip; with row 1 alone selected, it opens a
        // form with priceconfid 9902.
        host.select(list, 0, 1);
        host.operate(list, "applyorg");
        assertTrue(list.log.contains("tip: 请选择一行数据进行操作。"));
        host.select(list, 1);
        host.operate(list, "applyorg");
        assertEquals("9902", String.valueOf(list.shown.get(0).getCustomParams().get("priceconfid")));
    }

    @Test
    public void billFilterOffersTheInventoryBills() {
        // The imbill.name filter offers the two inventory bills and has no default.
        assertTrue(list.log.contains("filter imbill.name options [im_purinbill 采购入库单, im_transapply 调拨申请单] default []"));
        assertEquals(2, host.filterF7(list, "imbill.name").rows.size());
        // Filtering on im_transapply leaves one list row.
        host.filter(list, "imbill.name", java.util.Arrays.asList("im_transapply"));
        assertEquals(1, list.pageData.size());
    }
}
