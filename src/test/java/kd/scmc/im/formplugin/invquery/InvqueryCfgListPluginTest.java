/*
 * Exercises the list of im_invqueryconf: the upgrade button for type A, the type picker that opens
 * a new configuration, the number hyperlink for type B and the source bill filter. Each test
 * builds its own list and asserts on list.log, list.shown, the list filters or records read back
 * from Store.
 */
package kd.scmc.im.formplugin.invquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;
import standin.View;

public class InvqueryCfgListPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "invquery-data.json";
    }

    @Before
    public void setUp() {
        open("im_invqueryconf");
    }

    @Test
    public void upgradeShowsForTypeAAndRunsOnce() {
        View list = host.list("im_invqueryconf", null, Collections.<String, Object>singletonMap("usetype", "A"));
        assertTrue(list.log.contains("visible [upgradecfg] true"));
        assertEquals("[usetype = 'A']", list.listFilters.toString());
        host.click(list, "upgradecfg");
        // The first click leaves three configurations in the store, the third with im_otherinbill
        // as its source bill.
        assertEquals(3, Store.get().select("im_invqueryconf").size());
        assertEquals("im_otherinbill", Store.get().select("im_invqueryconf").get(2).getString("srcbillobj_id"));
        // A second click does not upgrade again and only logs the already-upgraded tip.
        host.click(list, "upgradecfg");
        assertTrue(list.log.contains("tip: 已升级至新库存查询配置，无需重复升级。"));
    }

    @Test
    public void newConfigurationAsksForTheType() {
        View list = host.list("im_invqueryconf");
        // newinvmap first shows the type picker im_invmappingtype; closing it with B shows a
        // second form with the matching-configuration caption.
        host.operate(list, "newinvmap");
        assertEquals("im_invmappingtype", list.shown.get(0).getFormId());
        host.closed(list, "invquerymaptype", "B");
        assertEquals("匹配库存配置", list.shown.get(1).getCaption());
    }

    @Test
    public void numberLinkOfTypeBOpensTheConfiguration() {
        View list = host.list("im_invqueryconf", null, Collections.<String, Object>singletonMap("usetype", "B"));
        host.hyperLink(list, "number", 0);
        // The link is handled by the list itself and opens the configuration in EDIT status.
        assertTrue(list.log.contains("link number handled by the list"));
        assertEquals("im_invqueryconf", list.shown.get(0).getFormId());
        assertEquals(OperationStatus.EDIT, ((BaseShowParameter) list.shown.get(0)).getStatus());
    }

    @Test
    public void sourceBillFilterOffersTheConfiguredBills() {
        View list = host.list("im_invqueryconf");
        // The filter offers the two source bills from the data with no default, and the F7 on the
        // name returns the same two rows.
        assertTrue(list.log.contains("filter srcbillobj.number options [im_purinbill 采购入库单, im_transapply 调拨申请单] default []"));
        assertEquals(2, host.filterF7(list, "srcbillobj.name").rows.size());
    }
}
