/*
 * Tests the inventory start list im_invstart: its org filter, the refusal to set up a record that
 * is already started, and the flow that asks for a start date and marks the org as started. setUp
 * opens a form first for the shared data and then builds the list held in list.
 */
package kd.scmc.im.formplugin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;
import standin.View;

public class OrgWarehouseSetupListPluginTest extends BillTestBase {
    private View list;

    @Override
    protected String dataFile() {
        return "setup-data.json";
    }

    @Before
    public void setUp() {
        open("im_billfieldsetting");
        list = host.list("im_invstart");
    }

    @Test
    public void listShowsThePermittedOrgs() {
        // Only orgs 100 and 101 from the fixture pass the list filter.
        assertEquals("[org in [100, 101]]", list.listFilters.toString());
    }

    @Test
    public void setupOfAStartedOrgIsRefusedAndLogged() {
        // Row 0 is already started, so setup stops with a tip.
        host.select(list, 0);
        host.operate(list, "setup");
        assertTrue(list.log.contains("tip: 所选记录中有已启用的，请选择未启用的记录。"));
    }

    @Test
    public void setupAsksForTheDateAndStartsTheOrg() {
        host.select(list, 1);
        host.operate(list, "setup");
        // setup first shows im_setuptime for the date.
        assertEquals("im_setuptime", list.shown.get(0).getFormId());
        Map<String, Object> returned = new HashMap<>();
        returned.put("operatetype", "btnok");
        returned.put("content", java.sql.Date.valueOf("2026-12-01"));
        returned.put("ids", Arrays.asList(502));
        // Returning btnok with a date and id 502 reports one success and sets record 502's
        // startstatus to B.
        host.closed(list, "setup", returned);
        assertTrue(list.log.contains("success: 启用成功1条。"));
        assertEquals("B", Store.get().find("im_invstart", 502L).getString("startstatus"));
        host.operate(list, "unsetup");
        // unsetup ends with a list refresh in the log.
        assertTrue(list.log.contains("refresh"));
    }
}
