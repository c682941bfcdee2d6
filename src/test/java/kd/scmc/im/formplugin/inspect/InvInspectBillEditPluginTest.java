/*
 * Tests the im_inspectbill edit form on records loaded inline. setUp empties the Store, loads
 * orgs, org relations, business types, warehouses, locations and schemes, signs user 7 into org
 * 100 and opens a new bill. set and value work on row 0 and unwrap lookups to their primary keys;
 * openStored loads bill 900 and reopens it in place of the current view. The tests cover F7
 * filters, warehouse and location propagation, org defaults, the quantity check, field visibility
 * by scheme and business type, and the inspection-release results dialog.
 */
package kd.scmc.im.formplugin.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;
import standin.View;

public class InvInspectBillEditPluginTest {
    private final Host host = new Host();
    private View view;

    @Before
    public void setUp() {
        Store.reset();
        // Org 100 relates by default to 200 under viewtype '10' and to 300 under '06', which is
        // why later tests expect owner 200 and inspection org 300; warehouse 101 has locations 111
        // and 112, while 102 has no isopenlocation flag; scheme 602 has isoutupdate and 601 does
        // not.
        Store.get().loadJson("{bos_org: [{id: 100, orgfunc: '05,06'}, {id: 200}, {id: 300, orgfunc: '06'}],"
                + " perm_userorg: [{user: 7, org: 100}],"
                + " bos_orgrelation: [{org: 100, toorg: 200, viewtype: '10', isdefault: true}, {org: 100, toorg: 300, viewtype: '06', isdefault: true}],"
                + " bd_biztype: [{id: 110, number: '110'}, {id: 210, number: '210'}, {id: 430, number: '430'}, {id: 2101, number: '2101'}],"
                + " bd_location: [{id: 111}, {id: 112}],"
                + " bd_warehouse: [{id: 101, isopenlocation: true, entryentity: [{location: 111}, {location: 112}]}, {id: 102}],"
                + " im_warehousesetup: [{org: 100, warehouse: 101}, {org: 100, warehouse: 102}],"
                + " im_invscheme: [{id: 601, number: '410'}, {id: 602, number: '420', isoutupdate: true}],"
                + " bd_measureunits: [{id: 91}], bd_material: [{id: 71}], bd_materialinventoryinfo: [{id: 81, masterid: 71}]}");
        RequestContext.get().signIn(7L, 100L);
        view = host.open("im_inspectbill");
    }

    private void set(String field, Object value) {
        // Always writes row 0; header fields such as biztype and invscheme are set through the
        // model without a row.
        view.getModel().setValue(field, value, 0);
    }

    private Object value(String field, int row) {
        Object value = view.getModel().getValue(field, row);
        // Unwrapping lets lookup fields be compared with Long ids such as 101L, while plain values
        // come back unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private Object value(String field) {
        return value(field, 0);
    }

    private View openStored(String bill) {
        // The bill text is spliced into a JSON object after org, so it must be a comma-separated
        // field list such as "biztype: 110, billentry: [{}]"; assigning view makes the helpers act
        // on the reopened bill.
        Store.get().loadJson("{im_inspectbill: [{id: 900, org: 100, " + bill + "}]}");
        return view = host.open("im_inspectbill", 900L);
    }

    private boolean logged(String what) {
        return view.log.contains(what);
    }

    @Test
    public void warehouseF7sListTheOrgsWarehouses() {
        // The qualified warehouse F7 offers the org's warehouses 101 and 102; once org is cleared,
        // the unqualified one is cancelled with a tip.
        assertEquals("[id in [101, 102]]", host.f7(view, "qualifiedwarehouse", 0).filters.toString());
        set("org", null);
        assertTrue(host.f7(view, "unqualifiedwarehouse", 0).cancel);
        assertTrue(logged("tip: 请先录入库存组织。"));
    }

    @Test
    public void locationF7sNeedTheirWarehouse() {
        assertTrue(host.f7(view, "unqualifiedlocation", 0).cancel);
        assertTrue(logged("tip: 请先录入仓库。"));
        set("qualifiedwarehouse", 101L);
        // The location F7 is cancelled until its warehouse is set; warehouse 101 then offers its
        // two locations.
        assertEquals(2, host.f7(view, "qualifiedlocation", 0).rows.size());
    }

    @Test
    public void pendingWarehouseFillsAnEmptyQualifiedWarehouse() {
        set("outwarehouse", 101L);
        // A pending warehouse fills the empty qualified warehouse and enables the pending
        // location.
        assertEquals(101L, value("qualifiedwarehouse"));
        assertTrue(logged("enable [outlocation] row 0 true"));
        set("outwarehouse", 102L);
        // The second change leaves the qualified warehouse at 101, since it is no longer empty.
        assertEquals(101L, value("qualifiedwarehouse"));
    }

    @Test
    public void qualifiedWarehouseChangeClearsItsLocation() {
        set("qualifiedwarehouse", 101L);
        set("qualifiedlocation", 111L);
        set("qualifiedwarehouse", 102L);
        // Moving to warehouse 102 clears the qualified location and disables it.
        assertNull(value("qualifiedlocation"));
        assertTrue(logged("enable [qualifiedlocation] row 0 false"));
    }

    @Test
    public void pendingLocationBecomesTheQualifiedLocationOfTheSameWarehouse() {
        set("outwarehouse", 101L);
        set("outlocation", 112L);
        // A pending location in the same warehouse becomes the qualified location.
        assertEquals(112L, value("qualifiedlocation"));
    }

    @Test
    public void saleReturnWarehouseAndLocationFillTheQualifiedOnes() {
        view.getModel().setValue("biztype", 2101L);
        set("warehouse", 101L);
        set("location", 111L);
        // Under business type 2101, the row's warehouse and location fill the qualified ones.
        assertEquals(101L, value("qualifiedwarehouse"));
        assertEquals(111L, value("qualifiedlocation"));
    }

    @Test
    public void schemeWithoutOutboundUpdateHidesAndClearsThePendingWarehouse() {
        set("outwarehouse", 101L);
        view.getModel().setValue("invscheme", 601L);
        // Scheme 601 lacks isoutupdate, so the pending warehouse is cleared and both pending
        // fields are hidden.
        assertNull(value("outwarehouse"));
        assertTrue(logged("visible [outwarehouse, outlocation] false"));
    }

    @Test
    public void requestingOrgSetsTheInspectionOrgAndTheOwners() {
        set("entryreqorg", 100L);
        // Requesting org 100 gives inspection org 300 through the '06' relation and owner 200
        // through the '10' relation.
        assertEquals(300L, value("insporg"));
        assertEquals(200L, value("owner"));
        set("entryreqorg", 200L);
        // Requesting org 200 has no relations here, and the inspection org becomes 100.
        assertEquals(100L, value("insporg"));
    }

    @Test
    public void qualifiedQuantityIsCheckedAgainstTheQuantity() {
        view.getModel().setValue("biztype", 210L);
        set("unit", 91L);
        set("baseunit", 91L);
        set("qty", -1);
        // A negative quantity is reset to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("qty")));
        set("qty", 10);
        set("qualifiedqty", 12);
        // A qualified quantity of 12 against 10 logs an error for row 1 and is reset to zero.
        assertTrue(logged("error: 物料明细第1行：合格基本数量不能大于基本数量。"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("qualifiedqty")));
        set("qualifiedqty", 7);
        // A qualified quantity of 7 gives unqualified 10 − 7 = 3 and remaining quantity 7.
        assertEquals(new BigDecimal(3), value("unqualifiedqty"));
        assertEquals(new BigDecimal(7), value("qualremaininvqty"));
    }

    @Test
    public void schemeAndBizTypeDecideTheVisibleFields() {
        openStored("biztype: 210, invscheme: 602, billentry: [{}]");
        // A stored bill with business type 210 and scheme 602 shows the pending fields and the
        // check-again quantities.
        assertTrue(logged("visible [outwarehouse, outlocation] true"));
        assertTrue(logged("visible [checkagainbaseqty, checkagainqty, checkagainbaseqty, checkagainqty] true"));
    }

    @Test
    public void openingAPurchaseInspectionFillsTheQualifiedWarehouse() {
        openStored("biztype: 110, billentry: [{outwarehouse: 101, outlocation: 111}]");
        // Opening a purchase inspection of type 110 copies the pending warehouse and location into
        // the qualified ones.
        assertEquals(101L, value("qualifiedwarehouse"));
        assertEquals(111L, value("qualifiedlocation"));
    }

    @Test
    public void newBillTakesTheOrgAsInspectionOrg() {
        assertEquals(100L, value("insporg"));
    }

    @Test
    public void newProductionInspectionRowsTakeTheRequestingOrg() {
        // The kc0003 setting is loaded before the row is created; under type 430 the new row 1
        // takes requesting org 100 and inspection org 300, and its qualified quantity is locked.
        Store.get().loadJson("{sbs_intersystemcallconf: [{kc0003: true}]}");
        view.getModel().setValue("biztype", 430L);
        view.getModel().createNewEntryRow("billentry");
        assertEquals(100L, value("entryreqorg", 1));
        assertEquals(300L, value("insporg", 1));
        assertTrue(logged("enable [qualifiedqty] row 1 false"));
    }

    @Test
    public void drawnBillLocksScheme410() {
        openStored("biztype: 110, invscheme: 601, billentry: [{billentry_lk: [{sbillid: 5}]}]");
        // A bill drawn from an upstream bill, shown by billentry_lk, locks the scheme when the
        // scheme is 601, numbered 410.
        assertTrue(logged("enable [invscheme] false"));
    }

    @Test
    public void gridBindLocksOwnersOfPurchaseRowsAndOpensQualifiedQtyForSales() {
        // A new bill locks both owner fields on row 0; a stored bill of type 210 opens the
        // qualified quantity and hides the remaining and total inspected quantities.
        assertTrue(logged("enable [owner, outowner] row 0 false"));
        openStored("biztype: 210, billentry: [{}]");
        assertTrue(logged("enable [qualifiedqty] row 0 true"));
        assertTrue(logged("visible [leftinspqty, leftinspbaseqty, totalinspqty, totalinspbaseqty] false"));
    }

    @Test
    public void inspectionReleaseShowsThePushResults() {
        openStored("biztype: 110, billentry: [{}]");
        // With no push results stored, release only shows a success message.
        host.operate(view, "inspectionrelease");
        assertTrue(logged("success: 操作成功。"));
        // One failed result and one successful result for bill 900 make release show
        // im_union_push_msg with btnMsg "2" and only the failure text "F1\n".
        Store.get().loadJson("{msisv_pushresult: [{bill: 900, entity: 'im_inspectbill', opkey: 'inspectionrelease', message: 'F1'},"
                + " {bill: 900, entity: 'im_inspectbill', opkey: 'inspectionrelease', success: true, message: 'S1'}]}");
        host.operate(view, "inspectionrelease");
        assertEquals("im_union_push_msg", view.shown.get(0).getFormId());
        assertEquals("2", view.shown.get(0).getCustomParam("btnMsg"));
        assertEquals("F1\n", view.shown.get(0).getCustomParam("messageDetail"));
        // Closing the dialog with no message opens nothing more.
        host.closed(view, "bar_inspectionrelease", null);
        assertEquals(1, view.shown.size());
        String message = view.shown.get(0).getCustomParam("message");
        // Closing it with its message opens im_union_push_target, which carries the same message.
        host.closed(view, "bar_inspectionrelease", message);
        assertEquals("im_union_push_target", view.shown.get(1).getFormId());
        assertEquals(message, view.shown.get(1).getCustomParam("message"));
        // With one result left after the first selected record is deleted, release opens the
        // target page directly.
        Store.get().delete("msisv_pushresult", Store.get().select("msisv_pushresult").get(0).getPkValue());
        host.operate(view, "inspectionrelease");
        assertEquals("im_union_push_target", view.shown.get(2).getFormId());
    }

    @Test
    public void confirmingThePushResultOpensItsPage() {
        // Confirming yes on the release callback opens the target page.
        host.confirm(view, "bar_inspectionrelease", true);
        assertEquals("im_union_push_target", view.shown.get(0).getFormId());
    }

    @Test
    public void rowMatchedToTheUpstreamBillIsNotDeleted() {
        openStored("biztype: 110, billentry: [{srcbillentity: 'im_purreceivebill', inspectdemandbillentryid: 11, srcbillentryseq: 3},"
                + " {srcbillentity: 'im_purreceivebill', inspectdemandbillentryid: 11, srcbillentryseq: 3},"
                + " {srcbillentity: 'im_purreceivebill', inspectdemandbillentryid: 12, srcbillentryseq: 4}]");
        // Row 2 alone matches upstream entry 12, seq 4, so deleting it is refused with an error.
        view.getModel().deleteEntryRow("billentry", 2);
        assertTrue(logged("error: 第3行分录与上游第4行分录匹配，不允许删行。\n"));
        // Row 1 shares upstream entry 11 with row 0 and is deleted, which leaves two rows.
        view.getModel().deleteEntryRow("billentry", 1);
        assertEquals(2, view.getModel().getEntryRowCount("billentry"));
    }
}
