/*
 * Runs the shared bill-list checks on the transfer application list im_transapply, reusing the
 * org, permission and material data of BillTplListPluginTest and its new-under-disabled-org check.
 * Each test resets Store, signs in user 1 under org 100 and builds the list.
 */
package kd.scmc.im.formplugin.tpl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import standin.Host;
import standin.Store;
import standin.View;

public class ApplyBillTplListPluginTest {
    private final Host host = new Host();
    private View list;

    @Before
    public void setUp() {
        Store.reset();
        // DATA ends inside an open JSON object after a comma, so this appended array and the
        // closing brace complete it.
        Store.get().loadJson(BillTplListPluginTest.DATA + " im_transapply: [{id: 1, org: 101, billentry: [{material: 12}]}]}");
        RequestContext.get().signIn(1L, 100L);
        list = host.list("im_transapply");
    }

    @Test
    public void materialNamesAreFilled() {
        // Material 12 is inventory info whose master 2 is named Nut.
        assertEquals("Nut", list.pageData.get(0).get("billentry.materialname"));
    }

    @Test
    public void newIsRefusedUnderADisabledOrg() {
        BillTplListPluginTest.assertNewRefusedUnderDisabledOrg(host, list);
    }

    @Test
    public void closeAndUncloseRefreshTheList() {
        for (String op : new String[] {"bar_closestatus", "unclosed", "audit"}) {
            host.operate(list, op);
        }
        // Close and unclose are each followed by a refresh and audit is not; subList skips the
        // first log line.
        assertEquals(Arrays.asList("operation bar_closestatus", "operation refresh", "operation unclosed", "operation refresh",
                "operation audit"), list.log.subList(1, 6));
    }
}
