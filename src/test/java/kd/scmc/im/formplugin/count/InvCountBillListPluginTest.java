/*
 * Tests the inventory count bill list. It covers which orgs its filter offers, refusal of new
 * bills under a disabled org, and opening the schemes of selected counts. Each test opens the
 * bill, then takes a fresh list view from the host and checks that view's log.
 */
package kd.scmc.im.formplugin.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;
import standin.View;

public class InvCountBillListPluginTest extends BillTestBase {
    private View list;

    @Override
    protected String dataFile() {
        return "count-data.json";
    }

    @Before
    public void setUp() {
        open("im_invcountbill");
        list = host.list("im_invcountbill");
    }

    @Test
    public void orgFilterOffersPermittedStartedOrgsAndTheOrgsPassedIn() {
        assertEquals("filter org.name options [100 华东库存组织, 101 停用组织] default []", list.log.get(0));
        // Passing org 101 as a list parameter only changes the filter default; the offered options
        // stay the same.
        list = host.list("im_invcountbill", null, Collections.<String, Object>singletonMap("org", Arrays.asList(101)));
        assertEquals("filter org.name options [100 华东库存组织, 101 停用组织] default [101]", list.log.get(0));
        assertEquals("1", list.getPageCache().get("isinitopen"));
        // Turns on operator-group isolation for org 100 and adds two bills that differ only in
        // operator group. Only one is then visible.
        Store.get().loadJson("{bos_appparam: [{app: 'im', org: 100, params: {foperatorgroupisolate: true}}],"
                + " im_invcountbill: [{id: 404, billno: 'PDD-04', org: 100, operatorgroup: 122},"
                + " {id: 405, billno: 'PDD-05', org: 100, operatorgroup: 121}]}");
        list = host.list("im_invcountbill", null, Collections.<String, Object>singletonMap("org", Arrays.asList(100)));
        assertEquals(1, list.pageData.size());
    }

    @Test
    public void newIsRefusedUnderADisabledOrg() {
        // Filtering to the disabled org 101 makes the list cancel the tblnew click.
        host.filter(list, "org.name", Collections.singletonList("101"));
        host.click(list, "tblnew");
        assertTrue(list.log.contains("click tblnew cancelled"));
    }

    @Test
    public void schemesOfTheSelectedCountsOpenInTheSchemeList() {
        // With nothing selected, the click only shows a tip. After rows 0 and 1 are selected, it
        // opens schemes 301 and 302 with the org passed as a parameter.
        host.click(list, "queryinvcountscheme");
        assertTrue(list.log.contains("tip: 请选择要执行的数据。"));
        host.select(list, 0, 1);
        host.click(list, "queryinvcountscheme");
        assertEquals("show null list im_invcountscheme filters [id in [301, 302]] params {\"org\":[100]} as MainNewTabPage",
                list.log.get(list.log.size() - 1));
    }
}
