/*
 * Drives the direct transfer bill im_transdirbill through BillTestBase on transfer-data.json. Here
 * org is the receiving org and outorg the sending one. Tests set head or row fields and check the
 * resulting values, the enable lines and messages the view logs, the confirm flow for clearing
 * materials, F7 filters and a bill drawn from a source. head sets a head field; transferOf82To101
 * prepares the type B transfer of material 82 into org 101 that the confirm test changes.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class TransBillDirTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "transfer-data.json";
    }

    @Before
    public void setUp() {
        open("im_transdirbill");
    }

    private void head(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    /** A transfer between orgs: material 82 to org 101. */
    private void transferOf82To101() {
        head("transtype", "B");
        head("org", 101L);
        set("material", 82L);
    }

    @Test
    public void newBillIsASameOrgTransferWithTheOrgsDefaults() {
        // A new bill is a same-org transfer: the receiving org 100 is locked, settlement currency
        // is 1, owner 200 and out keeper 100.
        assertEquals(100L, value("org"));
        assertEquals(1L, value("settlecurrency"));
        assertEquals(200L, value("owner"));
        assertEquals(100L, value("outkeeper"));
        assertTrue(logged("enable [org] false"));
        assertTrue(logged("enable [outoperatorgroup] false"));
        assertTrue(logged("enable [inlot] row 0 false"));
    }

    @Test
    public void sendingOrgChangeMovesTheSameOrgReceiverAndTheOutOwners() {
        head("outorg", 101L);
        // In a same-org transfer the receiver follows the sender to 101, the out owner becomes
        // 201, and the settlement currency is cleared.
        assertEquals(101L, value("org"));
        assertEquals(201L, value("outowner"));
        assertNull(value("settlecurrency"));
    }

    @Test
    public void receivingOrgChangeSetsDeptKeeperAndOwner() {
        head("transtype", "B");
        // Type B clears the receiving org; org 101 then gives department 150, keeper 101 and owner
        // 201.
        assertNull(value("org"));
        head("org", 101L);
        assertEquals(150L, value("dept"));
        assertEquals(101L, value("keeper"));
        assertEquals(201L, value("owner"));
    }

    @Test
    public void receivingOrgWithoutTheMaterialAsksToClearAndNoRestoresIt() {
        transferOf82To101();
        head("org", 102L);
        // Org 102 has no stock info for material 82, so a clearMaterialInfo confirm is logged
        // instead of applying the change at once.
        assertTrue(view.log.stream().anyMatch(s -> s.startsWith("confirm clearMaterialInfo: ")));
        host.confirm(view, "clearMaterialInfo", false);
        // Answering no restores org 101 and its keeper 101; answering yes to the same change
        // clears the material.
        assertEquals(101L, value("org"));
        assertEquals(101L, value("keeper"));
        head("org", 102L);
        host.confirm(view, "clearMaterialInfo", true);
        assertNull(value("material"));
    }

    @Test
    public void freeGiftZeroesAndLocksPriceAndAmount() {
        set("price", 5);
        set("isfreegift", true);
        // compareTo is used because BigDecimal.equals also compares scale, so 0 and 0.00 would
        // differ.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("price")));
        assertTrue(logged("enable [amount] row 0 false"));
    }

    @Test
    public void outInventoryTypeAndStatusSetTheSchemesOnes() {
        head("invscheme", 201L);
        set("outinvtype", 191L);
        set("outinvstatus", 181L);
        // Under scheme 201 the out type 191 and out status 181 are copied to invtype and
        // invstatus; a later out type 192 leaves invtype at 191.
        assertEquals(191L, value("invtype"));
        assertEquals(181L, value("invstatus"));
        set("outinvtype", 192L);
        assertEquals(191L, value("invtype"));
    }

    @Test
    public void sameOrgTransferCopiesTheLotAndTheInLotGivesItsNumber() {
        set("material", 81L);
        set("lot", 151L);
        // In a same-org transfer the row lot 151 is copied into inlot.
        assertEquals(151L, value("inlot"));
        head("transtype", "B");
        head("org", 101L);
        set("inlot", 152L);
        // In lot 152 gives its number LOT-B; typing a number trims the full-width space U+3000 and
        // the trailing space, and clears inlot.
        assertEquals("LOT-B", value("inlotnumber"));
        set("inlotnumber", "\u3000L9 ");
        assertEquals("L9", value("inlotnumber"));
        assertNull(value("inlot"));
    }

    @Test
    public void materialWithoutStockInfoInTheReceivingOrgIsRefused() {
        head("transtype", "B");
        head("org", 102L);
        set("material", 82L);
        // Material 82 lacks stock info in org 102, so it is cleared and an error naming the
        // material is logged.
        assertNull(value("material"));
        assertTrue(view.log.stream().anyMatch(s -> s.startsWith("error: 物料“M2”在调入组织“INV03”")));
    }

    @Test
    public void inOwnerChangeOfASameOrgTransferSetsTheOutOwner() {
        set("owner", 201L);
        // In a same-org transfer the owner is copied to the out owner.
        assertEquals(201L, value("outowner"));
    }

    @Test
    public void lotNumbersOfATransferNeedAReceivingOrg() {
        head("transtype", "B");
        host.operate(view, "scmcgenlotnum");
        // Generating lot numbers on a type B bill without a receiving org only logs a tip.
        assertTrue(logged("tip: 调入组织不能为空，请选择调入组织。"));
    }

    @Test
    public void orgF7sListStartedReceiversAndPermittedSenders() {
        // The receiver F7 removes the sending org 100 from the set 100 to 102 and requires orgfunc
        // '05'; the sender F7 lists 100 and 101.
        assertEquals("[id != 100 and id in [100, 101, 102], orgfunc like '%05%']", host.f7(view, "org", 0).filters.toString());
        assertEquals("[id in [100, 101]]", host.f7(view, "outorg", 0).filters.toString());
    }

    @Test
    public void materialF7IsEmptyWithoutAReceivingOrg() {
        head("transtype", "B");
        // Without a receiving org the material F7 has no rows.
        assertTrue(host.f7(view, "material", 0).rows.isEmpty());
    }

    @Test
    public void inLotF7ListsTheMaterialsLots() {
        set("material", 81L);
        // Material 81 limits the in lot F7 to material 71.
        assertEquals("[material = 71]", host.f7(view, "inlot", 0).filters.toString());
    }

    @Test
    public void outOwnerF7OfAVmiBillListsVmiSuppliers() {
        head("biztype", 56L);
        set("outownertype", "bd_supplier");
        // On VMI biz type 56 with a supplier out owner type, the F7 lists suppliers with enablevmi
        // set.
        assertEquals("[enablevmi = true]", host.f7(view, "outowner", 0).filters.toString());
    }

    @Test
    public void newRowsLockLotsAndLocations() {
        view.getModel().createNewEntryRow("billentry");
        // One disable line covers the lot, in lot and both location fields of the new row 1.
        assertTrue(logged("enable [lotnumber, inlotnumber, inlot, outlocation, location] row 1 false"));
    }

    @Test
    public void drawnBillsLockTransferTypeAndFreeGiftAndClearMaterialsMissingInTheReceiver() {
        // Bill 900 is stored with a billentry_lk link, receiving org 102 and material 82 on its
        // row.
        Store.get().loadJson("{im_transdirbill: [{id: 900, outorg: 100, org: 102, transtype: 'B', invscheme: 201,"
                + " billentry: [{material: 82, billentry_lk: [{billentry_lk_sbillid: 1}]}]}]}");
        view = host.open("im_transdirbill", 900L);
        // Opening the drawn bill locks transtype and the row's isfreegift, and also refuses
        // material 82 for org 102: an error is logged and the material cleared.
        assertTrue(logged("enable [transtype] false"));
        assertTrue(logged("enable [isfreegift] row 0 false"));
        assertTrue(view.log.stream().anyMatch(s -> s.startsWith("error: 物料“M2”")));
        assertNull(value("material"));
    }
}
