/*
 * Checks the list plugin of im_transdirbill. setUp opens a bill through BillTestBase, then loads
 * org 101 as disabled and bills 900 (charge-off, receiver 101) and 901, and opens the list view.
 * Tests read the list's log, page data and list filters after the filter panel is built, rows are
 * selected, toolbar buttons are clicked or the list is refreshed.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;
import standin.View;

public class TransDirBillListPluginTest extends BillTestBase {
    /**
     * The list view opened in setUp; tests inspect its log, pageData and listFilters.
     */
    private View list;

    @Override
    protected String dataFile() {
        return "transfer-data.json";
    }

    @Before
    public void setUp() {
        open("im_transdirbill");
        Store.get().loadJson("{bos_org: [{id: 101, name: 'INV02', enable: false}],"
                + " im_transdirbill: [{id: 900, outorg: 100, org: 101, ischargeoff: true, billentry: [{material: 81}]},"
                + " {id: 901, outorg: 100, org: 100, billentry: [{material: 82}]}]}");
        list = host.list("im_transdirbill");
    }

    @Test
    public void filterPanelOffersPermittedStartedOrgsWithoutAReceiverDefault() {
        // Log entries 0 and 1 are the filter panels: the receiver has no default, while the sender
        // defaults to org 100.
        assertEquals("filter org.name options [100 INV01, 101 INV02] default []", list.log.get(0));
        assertEquals("filter outorg.name options [100 INV01, 101 INV02] default [100]", list.log.get(1));
    }

    @Test
    public void pageRowsGetTheMaterialNames() {
        // Row 0 gets the name M1 of its entry material.
        assertEquals("M1", list.pageData.get(0).get("billentry.materialname"));
    }

    @Test
    public void copyOfAChargeOffBillIsRefused() {
        host.select(list, 0);
        host.click(list, "tblcopy");
        // Row 0 is bill 900 with ischargeoff set, so copying it is refused with a tip.
        assertTrue(list.log.contains("tip: 冲销单据不允许复制。"));
    }

    @Test
    public void newIsRefusedUnderADisabledSendingOrg() {
        host.filter(list, "outorg.name", Arrays.asList("101"));
        host.click(list, "tblnew");
        // Filtering on the disabled sending org 101 cancels the new button.
        assertTrue(list.log.contains("click tblnew cancelled"));
    }

    @Test
    public void filterF7sOfferPermittedAndStartedOrgs() {
        assertEquals("[id in [100, 101]]", host.filterF7(list, "org.id").filters.toString());
        // The two filter F7s get different id sets: 100 and 101 for org.id, 100 to 102 for
        // outorg.id.
        assertEquals("[id in [100, 101, 102]]", host.filterF7(list, "outorg.id").filters.toString());
    }

    @Test
    public void isolatedOrgsShowOnlyTheirOperatorsWarehouses() {
        // Warehouse setup for org 100 names operator 131 for warehouse 102; after a refresh, rows
        // of org 100 pass only through an empty warehouse list.
        Store.get().loadJson("{im_warehousesetup: [{org: 100, warehouse: 102, operatorentity: [{operatoruser: 131}]}]}");
        host.operate(list, "refresh");
        assertTrue(list.listFilters.toString(), list.listFilters.toString().contains("org not in [100] or billentry.warehouse in []"));
    }
}
