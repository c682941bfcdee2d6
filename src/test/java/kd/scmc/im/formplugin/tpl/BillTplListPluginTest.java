/*
 * Tests the common behaviour of inventory bill lists on im_otherinbill and related forms: filling
 * blank material names, select-all, refusing to copy charge-off bills, refusing new under a
 * disabled org, the org filter, isolation filters and submit parameters. DATA is an unfinished
 * JSON prefix of orgs, user permissions, start statuses and materials that each setUp completes
 * with its own bill records; ApplyBillTplListPluginTest reuses it and
 * assertNewRefusedUnderDisabledOrg. setUp resets Store and signs in user 1 under org 100 before
 * every test.
 */
package kd.scmc.im.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import standin.Host;
import standin.Store;
import standin.View;

public class BillTplListPluginTest {
    /**
     * Org 101 has no enable flag while 100 and 102 do; 100 and 101 are started with B and 102 is
     * not; user 1 may use all three orgs and user 2 only 102. Material info 11 and 12 point at
     * masters Bolt and Nut.
     */
    static final String DATA = "{bos_org: [{id: 100, number: 'O1', name: 'Org1', enable: true}, {id: 101, number: 'O2', name: 'Org2'},"
            + " {id: 102, number: 'O3', name: 'Org3', enable: true}],"
            + " perm_userorg: [{user: 1, org: 100}, {user: 1, org: 101}, {user: 1, org: 102}, {user: 2, org: 102}],"
            + " im_invstart: [{org: 100, startstatus: 'B'}, {org: 101, startstatus: 'B'}, {org: 102, startstatus: 'A'}],"
            + " bd_material: [{id: 1, name: 'Bolt'}, {id: 2, name: 'Nut'}],"
            + " bd_materialinventoryinfo: [{id: 11, masterid: 1}, {id: 12, masterid: 2}],";
    private final Host host = new Host();

    @Before
    public void setUp() {
        Store.reset();
        Store.get().loadJson(DATA + " im_otherinbill: [{id: 1, billno: 'A', org: 100,"
                + " billentry: [{material: 11}, {material: 12, materialname: 'Typed'}]},"
                + " {id: 2, billno: 'B', org: 100, ischargeoff: true, billentry: [{material: 12}]}],"
                + " im_initbill: [{id: 5, org: 100, billentry: [{material: 11}]}]}");
        RequestContext.get().signIn(1L, 100L);
    }

    private static String names(View list) {
        // Writes each page row's materialname, or a dash when the row lacks that property, with a
        // semicolon after each.
        StringBuilder sb = new StringBuilder();
        list.pageData.forEach(row -> sb.append(row.containsProperty("billentry.materialname") ? row.get("billentry.materialname") : "-").append(';'));
        return sb.toString();
    }

    @Test
    public void blankMaterialNamesAreFilledExceptOnInitBills() {
        // Bill 1 gives Bolt from material 11 and keeps its typed name, and bill 2 gives Nut; the
        // single init bill row has the property but reads empty.
        assertEquals("Bolt;Typed;Nut;", names(host.list("im_otherinbill")));
        assertEquals(";", names(host.list("im_initbill")));
    }

    @Test
    public void selectAllLoadsOnlyPrimaryKeys() {
        View list = host.list("im_otherinbill");
        // A null index array selects all rows; the page rows then lack materialname, and the list
        // control reports two selected rows, one for each bill.
        host.select(list, (int[]) null);
        assertEquals("-;-;", names(list));
        assertEquals(2, ((kd.bos.list.BillList) list.getControl("billlistap")).getSelectedRows().size());
    }

    @Test
    public void copyOfAChargeOffBillIsRefused() {
        View list = host.list("im_otherinbill");
        // Rows 0 and 1 are the two entries of bill 1, so the first copy goes through.
        host.select(list, 0, 1);
        host.click(list, "tblcopy");
        // Row 2 belongs to charge-off bill 2, so the second copy logs the tip and is cancelled.
        host.select(list, 2);
        host.click(list, "tblcopy");
        assertEquals(Arrays.asList("click tblcopy", "tip: 冲销单据不允许复制。", "click tblcopy cancelled"), list.log.subList(1, 4));
    }

    @Test
    public void newIsRefusedUnderADisabledOrg() {
        assertNewRefusedUnderDisabledOrg(host, host.list("im_otherinbill"));
    }

    static void assertNewRefusedUnderDisabledOrg(Host host, View list) {
        // The first click under org 100 passes; after filtering to org 101, which has no enable
        // flag, the second click logs the disabled-org tip and is cancelled.
        host.click(list, "tblnew");
        host.filter(list, "org.name", Arrays.asList("101"));
        host.click(list, "tblnew");
        assertEquals(Arrays.asList("click tblnew", "tip: 当前主业务组织被禁用，无法新增单据，请启用后再操作。", "click tblnew cancelled"),
                list.log.subList(1, 4));
    }

    @Test
    public void orgFilterOffersPermittedStartedOrgs() {
        // User 1 gets the started orgs 100 and 101 with 100 as default.
        assertEquals("filter org.name options [100 Org1, 101 Org2] default [100]", host.list("im_otherinbill").log.get(0));
        // User 2's only org 102 is not started, and user 3 has no permitted org at all, so each
        // list opens with an error.
        RequestContext.get().signIn(2L, 102L);
        assertEquals("error: 有权限的库存组织都未启用库存。", host.list("im_otherinbill").log.get(0));
        RequestContext.get().signIn(3L, 102L);
        assertEquals("error: 当前用户没有可用的库存组织。", host.list("im_otherinbill").log.get(0));
    }

    @Test
    public void isolationFiltersLimitTheRowsOfIsolatedOrgs() {
        // Isolation is on for org 100 only, and user 1's valid operator 70 sits in group 7 and is
        // linked to warehouse 51; operator 71 is marked invalid.
        Store.get().loadJson("{bos_appparam: [{app: 'im', org: 100, params: {foperatorgroupisolate: true}}],"
                + " bd_operator: [{id: 70, operatorid: 1, operatorgrpid: 7, invalid: '0'}, {id: 71, operatorid: 1, operatorgrpid: 9, invalid: '1'}],"
                + " im_warehousesetup: [{org: 100, warehouse: 51, operatorentity: [{operatoruser: 70}]}, {org: 100, warehouse: 52}],"
                + " im_otherinbill: [{id: 1, org: 100, operatorgroup: 7, billentry: [{warehouse: 51}, {warehouse: 52}]},"
                + " {id: 2, org: 100, operatorgroup: 9, billentry: [{warehouse: 51}]}, {id: 3, org: 101, operatorgroup: 8}]}");
        View list = host.list("im_otherinbill");
        // Each isolation filter lets other orgs through and keeps org 100 to group 7 and warehouse
        // 51.
        assertEquals("[org in [100], org not in [100] or operatorgroup in [7], org not in [100] or billentry.warehouse in [51]]",
                list.listFilters.toString());
        // Bill 2 fails the group filter and bill 3 fails the org filter, leaving only bill 1.
        assertEquals(1, list.pageData.size());
    }

    @Test
    public void transferOutListDrawnFromStepInSkipsIsolation() {
        Store.get().loadJson("{bos_appparam: [{app: 'im', org: 100, params: {foperatorgroupisolate: true}}],"
                + " im_transoutbill: [{id: 7, org: 100}]}");
        // Without a parent the transfer-out list shows no rows under isolation.
        assertEquals(0, host.list("im_transoutbill").pageData.size());
        View grand = host.open("im_otherinbill");
        // The drawfromstepin flag sits in the page cache of the parent's parent, and with it the
        // list shows bill 7.
        grand.getPageCache().put("drawfromstepin", "true");
        View parent = host.open("im_otherinbill");
        parent.getFormShowParameter().setParentPageId(grand.getPageId());
        assertEquals(1, host.list("im_transoutbill", parent).pageData.size());
    }

    @Test
    public void filterOrgF7ListsStartedOrgs() {
        // The filter F7 on org lists the two started orgs.
        Host.F7 f7 = host.filterF7(host.list("im_otherinbill"), "org.id");
        assertEquals("[id in [100, 101]]", f7.filters.toString());
        assertEquals(2, f7.rows.size());
    }

    @Test
    public void submitOfOtherBillsSkipsTheirOwnBizTypes() {
        View list = host.list("im_otherinbill");
        host.operate(list, "submit");
        // submit passes the biz type ids to skip under notcheck_others_biztype together with the
        // field name biztype.
        assertEquals("operation submit {notcheck_others_biztype=[688865344802319360,1037687972641726464],"
                + " notcheck_others_biztypename=biztype}", list.log.get(1));
        View out = host.list("im_otheroutbill");
        host.operate(out, "submit");
        // The other-out list passes its own pair of ids.
        assertTrue(out.log.get(1).contains("[688865858117916672,1037688326724870144]"));
    }
}
