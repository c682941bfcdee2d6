/*
 * Checks the F7 filters shared by the transfer bills, using a step transfer-out bill made a type B
 * transfer to org 101 in setUp and a direct transfer where a field exists only there. filters
 * returns the F7's filter list as text; error returns the message of a KDBizException thrown while
 * opening the F7, or null if none is thrown. Several F7s depend on other fields, so tests first
 * set the bill type, biz type, line type, warehouse or material, and check that the F7 is
 * cancelled when a needed value is missing.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.im.formplugin.BillTestBase;

/** The shared F7 filters, reached through the step transfer-out bill (and the direct transfer where it names one). */
public class TransBillCommonBeforeF7SelectListenerTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "transfer-data.json";
    }

    @Before
    public void setUp() {
        open("im_transoutbill");
        view.getModel().setValue("transtype", "B");
        // Receiving org 101 is what the owner F7s below are filtered on.
        view.getModel().setValue("inorg", 101L);
    }

    private String filters(String field) {
        return host.f7(view, field, 0).filters.toString();
    }

    private String error(String field) {
        try {
            host.f7(view, field, 0);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void ownerF7ListsTheReceivingOrgsOwnersAndVmiSuppliers() {
        // Under an org owner type only org 101's owner, 201, is listed.
        assertEquals("[id in [201]]", filters("owner"));
        set("ownertype", "bd_supplier");
        view.getModel().setValue("biztype", 56L);
        // With a supplier owner type on biz type 56, the F7 lists suppliers with enablevmi set.
        assertEquals("[enablevmi = true]", filters("owner"));
        view.getModel().setValue("inorg", null);
        // Without a receiving org the F7 is cancelled and a tip naming inorg is logged.
        assertTrue(host.f7(view, "owner", 0).cancel);
        assertTrue(logged("tip: 请选择inorg。"));
    }

    @Test
    public void transitOwnerF7ListsTheOwnersOfBothOrgsInTransitA() {
        view.getModel().setValue("transit", "A");
        assertEquals(200L, value("transitowner"));
        // Transit type A defaults the transit owner to 200, and its F7 lists owners of both orgs:
        // 201, 200 and 400.
        assertEquals("[id in [201, 200, 400]]", filters("transitowner"));
    }

    @Test
    public void outOwnerF7ListsTheSendingOrgsOwnersAndCompany() {
        open("im_transdirbill");
        // In the direct transfer the out owner F7 lists owners 200 and 400 of the sending org.
        assertEquals("[id in [200, 400]]", filters("outowner"));
    }

    @Test
    public void keeperF7sListTheTransferOrgs() {
        assertEquals("[id in [100, 101]]", filters("keeper"));
        assertEquals("[id in [100, 101]]", filters("outkeeper"));
        set("keepertype", "");
        assertTrue(host.f7(view, "keeper", 0).cancel);
    }

    @Test
    public void inOrgF7ListsStartedOrgsButTheSendingOne() {
        // The started orgs 100 to 102 are listed except the sending org 100, and orgfunc must
        // contain '05'.
        assertEquals("[id in [100, 101, 102] and id != 100, orgfunc like '%05%']", filters("inorg"));
    }

    @Test
    public void warehouseAndLocationF7sFollowTheirOrgAndWarehouse() {
        assertEquals("[id in [101, 102]]", filters("warehouse"));
        // The location F7 is cancelled until a warehouse is chosen; warehouse 101 then lists
        // locations 111 and 112.
        assertTrue(host.f7(view, "location", 0).cancel);
        set("warehouse", 101L);
        assertEquals("[id in [111, 112]]", filters("location"));
        open("im_transdirbill");
        view.getModel().setValue("outorg", null);
        // A direct transfer without an out org cancels the out warehouse F7.
        assertTrue(host.f7(view, "outwarehouse", 0).cancel);
    }

    @Test
    public void unitF7ListsTheUnitsConvertingToTheBaseUnit() {
        set("materialmasterid", 71L);
        set("baseunit", 91L);
        // Base unit 91 of material 71 gives the unit set 91 and 92.
        assertEquals("[id in [91, 92]]", filters("unit"));
    }

    @Test
    public void materialF7NeedsTheTypesAndFollowsTheLineType() {
        // The checks run in order, each with its own message: bill type first, then biz type, then
        // line type.
        assertEquals("请录入单据类型。", error("material"));
        view.getModel().setValue("billtype", 10L);
        assertEquals("请录入业务类型。", error("material"));
        view.getModel().setValue("biztype", 51L);
        assertEquals("请录入行类型。", error("material"));
        set("linetype", 41L);
        // Line type 41 adds the condition fbasedataid = 31 to the material filter.
        assertTrue(filters("material").contains("fbasedataid = 31"));
    }

    @Test
    public void bizTypeAndLineTypeF7sFollowTheBillAndBizType() {
        view.getModel().setValue("billtype", 10L);
        // Bill type 10 allows only biz type 51, and biz type 51 allows only line type 41.
        assertEquals("[id in [51]]", filters("biztype"));
        view.getModel().setValue("biztype", 51L);
        assertEquals("[id in [41]]", filters("linetype"));
    }

    @Test
    public void lotConfiguredCodeAndTrackNumberF7sFollowTheMaterial() {
        set("material", 81L);
        // Lot and configured code filter on material 71 rather than the row's 81; the track number
        // F7 only requires enable.
        assertEquals("[material = 71]", filters("lot"));
        assertEquals("[material = 71]", filters("configuredcode"));
        assertEquals("[enable = true]", filters("tracknumber"));
    }
}
