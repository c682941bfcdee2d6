/*
 * Checks how the owner of each im_otherinbill row is defaulted and limited from the org relations
 * loaded into Store. setUp resets Store before each test, loads orgs, relations, one bill type and
 * user permissions, and signs user 1 into org 100, so each test starts from the same data. The
 * helper owner reads the owner of a row and returns its primary key, or null when the row has
 * none.
 */
package kd.scmc.im.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;
import standin.View;

public class InvOwnerPluginTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        Store.reset();
        Store.get().loadJson("{bos_org: [{id: 100, number: 'INV'}, {id: 101, number: 'INV2'}, {id: 200, number: 'F1'},"
                + " {id: 300, number: 'F2'}, {id: 400, number: 'F3'}],"
                + " bos_orgrelation: [{org: 100, toorg: 300, viewtype: '10'}, {org: 100, toorg: 200, viewtype: '10', isdefault: true},"
                + " {org: 101, toorg: 400, viewtype: '10'}, {org: 101, toorg: 300, viewtype: '02'}],"
                + " bos_billtype: [{id: 10, number: 'BT'}], perm_userorg: [{user: 1, org: 100}, {user: 1, org: 200}]}");
        // Org 100 becomes the org of new bills, and its isdefault relation to 200 makes 200 the
        // default owner.
        RequestContext.get().signIn(1L, 100L);
    }

    private static Object owner(View view, int row) {
        DynamicObject owner = (DynamicObject) view.getModel().getValue("owner", row);
        return owner == null ? null : owner.getPkValue();
    }

    @Test
    public void ownerF7ListsTheOwnersOfTheOrg() {
        View view = host.open("im_otherinbill");
        view.getModel().setValue("billtype", 10L);
        Host.F7 f7 = host.f7(view, "owner", 0);
        // Org 100 has viewtype '10' relations to 300 and 200, so the owner F7 is limited to those
        // ids and finds two rows.
        assertEquals("[id in [300, 200]]", f7.filters.toString());
        assertEquals(2, f7.rows.size());
        view.getModel().setValue("org", 200L);
        // Org 200 has no relations of its own, and then no owner filter is added at all.
        assertTrue(host.f7(view, "owner", 0).filters.isEmpty());
    }

    @Test
    public void ownerF7WithoutBillTypeOpensWithTheOwnersOfTheOrg() {
        assertEquals("[id in [300, 200]]", host.f7(host.open("im_otherinbill"), "owner", 0).filters.toString());
    }

    @Test
    public void newBillDefaultsTheOwnerOfOrgRows() {
        assertEquals(200L, owner(host.open("im_otherinbill"), 0));
        RequestContext.get().signIn(1L, 101L);
        // Org 101 has no isdefault relation, and its one viewtype '10' relation, to 400, gives the
        // owner; the '02' relation to 300 is not taken.
        assertEquals(400L, owner(host.open("im_otherinbill"), 0));
        RequestContext.get().signIn(1L, 0L);
        // Signing in with org 0 leaves the bill without an org, so no owner is set.
        assertNull(owner(host.open("im_otherinbill"), 0));
    }

    @Test
    public void addedRowGetsTheDefaultOwner() {
        View view = host.open("im_otherinbill");
        view.getModel().setValue("org", 101L);
        view.getModel().createNewEntryRow("billentry");
        // A row added after the org became 101 gets owner 400, while the existing row 0 keeps 200:
        // changing the org does not refill rows already there.
        assertEquals(400L, owner(view, 1));
        assertEquals(200L, owner(view, 0));
        view.getModel().insertEntryRow("billentry", 0);
        // Inserting at index 0 shifts the old rows down, and the new first row also gets org 101's
        // default owner.
        assertEquals(400L, owner(view, 0));
    }

    @Test
    public void switchingBackToOrgOwnerTypeRefillsTheOwner() {
        View view = host.open("im_otherinbill");
        // A supplier owner type clears the org owner; setting bos_org again refills row 0 with the
        // org's default, 200.
        view.getModel().setValue("ownertype", "bd_supplier", 0);
        assertNull(owner(view, 0));
        view.getModel().setValue("ownertype", "bos_org", 0);
        assertEquals(200L, owner(view, 0));
    }
}
