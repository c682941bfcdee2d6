/*
 * Exercises the im_transapply form through BillTestBase: each test opens a new application on the
 * data in transfer-data.json, changes head or row fields and checks the resulting values and the
 * enable lines the view logs. head sets a head field directly; set, value, logged and copyFromList
 * come from the base class. filters reads the F7 filter list of a field on row 0. The tests cover
 * the defaults of a new bill, reactions to transfer type, org, warehouse, owner type and
 * department changes, the org F7s, close and reopen, copying and a bill drawn from a source.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class TransApplyBillTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "transfer-data.json";
    }

    @Before
    public void setUp() {
        open("im_transapply");
    }

    private void head(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    private String filters(String field) {
        return host.f7(view, field, 0).filters.toString();
    }

    @Test
    public void newBillTakesTheApplicantAndASameOrgRow() {
        // A new bill takes applicant 7 and department 150, and its first row is a same-org
        // transfer: out and in org are both 100, both owners are 200 and the in keeper is 100.
        assertEquals(7L, value("applyuser"));
        assertEquals(150L, value("applydept"));
        assertEquals(100L, value("outorg"));
        assertEquals(100L, value("inorg"));
        assertEquals(200L, value("owner"));
        assertEquals(200L, value("inowner"));
        assertEquals(100L, value("inkeeper"));
        // In a same-org transfer the in org follows the out org, so it is locked on the row.
        assertTrue(logged("enable [inorg] row 0 false"));
    }

    @Test
    public void addedRowOfAVmiBillTakesTheVmiDefaults() {
        head("biztype", 56L);
        view.getModel().createNewEntryRow("billentry");
        assertEquals(100L, value("outorg", 1));
        assertEquals(193L, value("invtype", 1));
        assertEquals("bd_supplier", value("ownertype", 1));
    }

    @Test
    public void transferTypeBClearsTheRowOrgs() {
        // Type B, a transfer between orgs, clears the row's out org and keeper and locks the
        // warehouse, in warehouse and in owner of row 0.
        head("transtype", "B");
        assertNull(value("outorg"));
        assertNull(value("keeper"));
        assertTrue(logged("enable [warehouse, inwarehouse, inowner] row 0 false"));
    }

    @Test
    public void sendingAndReceivingOrgChangesDefaultOwnersAndKeepers() {
        head("transtype", "B");
        set("outorg", 101L);
        // Out org 101 gives owner 201 and keeper 101; in org 100 then gives in keeper 100 and in
        // owner 200.
        assertEquals(201L, value("owner"));
        assertEquals(101L, value("keeper"));
        set("inorg", 100L);
        assertEquals(100L, value("inkeeper"));
        assertEquals(200L, value("inowner"));
    }

    @Test
    public void sameOrgTransferMirrorsTheOwnerIntoTheInOwner() {
        set("owner", 201L);
        // In a same-org transfer the in owner mirrors the owner: setting 201 sets both.
        assertEquals(201L, value("inowner"));
    }

    @Test
    public void warehouseChangeClearsAndEnablesTheLocation() {
        set("warehouse", 101L);
        set("location", 111L);
        set("warehouse", 102L);
        // The old location belongs to the previous warehouse, so changing the warehouse clears it
        // and locks the field.
        assertNull(value("location"));
        assertTrue(logged("enable [location] row 0 false"));
    }

    @Test
    public void ownerAndKeeperTypesRefillFromTheRowOrgs() {
        set("inownertype", "bd_supplier");
        set("inownertype", "bos_org");
        // Going back to an org type refills from the row's orgs: the in owner becomes 200 from in
        // org 100, and the keeper becomes 100.
        assertEquals(200L, value("inowner"));
        set("keepertype", "bd_supplier");
        set("keepertype", "bos_org");
        assertEquals(100L, value("keeper"));
    }

    @Test
    public void departmentGivesTheApplicant() {
        head("applydept", null);
        // Clearing the department clears the applicant; department 150 brings applicant 7 back.
        assertNull(value("applyuser"));
        head("applydept", 150L);
        assertEquals(7L, value("applyuser"));
    }

    @Test
    public void orgF7sListTheStartedInventoryOrgs() {
        // Marks orgs 100 and 101 with org function '05' before the F7s are built.
        Store.get().loadJson("{bos_org: [{id: 100, orgfunc: '05'}, {id: 101, orgfunc: '05'}]}");
        head("transtype", "B");
        set("outorg", 101L);
        // The inorg filter has three conditions: an id set of 100 and 101, the exclusion of the
        // row's out org 101, and a second id set of 100 to 102.
        assertEquals("[id in [100, 101], id != 101, id in [100, 101, 102]]", filters("inorg"));
        assertEquals("[id in [100, 101]]", filters("org"));
        assertEquals("[id in [103]]", filters("warehouse"));
    }

    @Test
    public void closeLocksTheBillAndReopenUnlocksIt() {
        host.operate(view, "bar_closestatus");
        // Closing logs a disable line starting with the entry and head fields; reopening logs an
        // enable line starting with billentry and transtype.
        assertTrue(view.log.stream().anyMatch(s -> s.startsWith("enable [billentry, org, biztype") && s.endsWith("false")));
        host.operate(view, "bar_unclosestatus");
        assertTrue(view.log.stream().anyMatch(s -> s.startsWith("enable [billentry, transtype") && s.endsWith("true")));
    }

    @Test
    public void anOrgOwnerTypeGivesEachRowTheOwnerOfItsOwnOutOrg() {
        view.getModel().createNewEntryRow("billentry");
        view.getModel().setValue("outorg", 101L, 1);
        view.getModel().setValue("ownertype", "bd_supplier", 1);
        view.getModel().setValue("ownertype", "bos_org", 1);
        assertEquals(200L, value("owner", 0));
        // Each row takes the owner of its own out org: row 1 with out org 101 gets 201, while row
        // 0 keeps 200.
        assertEquals(201L, value("owner", 1));
    }

    @Test
    public void aCopyOfAClosedApplicationOpensEditable() {
        // Application 901 is stored with billstatus 'D' and a bill number, then copied from the
        // list.
        Store.get().loadJson("{im_transapply: [{id: 901, billno: 'TA-1', org: 100, billstatus: 'D', billentry: [{material: 81}]}]}");
        copyFromList("im_transapply");
        // The copy starts in status 'A' without a bill number, and no disable line for the entry
        // is logged.
        assertEquals("A", value("billstatus"));
        assertNull(value("billno"));
        assertTrue(view.log.stream().anyMatch(s -> s.startsWith("enable [billentry, transtype") && s.endsWith("true")));
        assertTrue(view.log.stream().noneMatch(s -> s.endsWith("false") && s.startsWith("enable [billentry")));
    }

    @Test
    public void drawnBillLocksItsHeadAndAddRow() {
        // The invbillentry_lk link on the row marks the bill as drawn from a source.
        Store.get().loadJson("{im_transapply: [{id: 900, org: 100, billstatus: 'A', transtype: 'B',"
                + " billentry: [{inwarehouse: 101, invbillentry_lk: [{sbillid: 1}]}]}]}");
        view = host.open("im_transapply", 900L);
        // The head org fields and addrow are locked, while inorg and inlocation of row 0 stay
        // editable.
        assertTrue(logged("enable [org, biztype, billtype] false"));
        assertTrue(logged("enable [addrow] false"));
        assertTrue(logged("enable [inorg] row 0 true"));
        assertTrue(logged("enable [inlocation] row 0 true"));
    }
}
