/*
 * Tests the F7 filters on the other-inbound bill. Each test opens a new bill for user 7 in org 100
 * over inline data and sets the fields a lookup depends on. It then checks the filter text, the
 * cancel flag, the listed rows or the raised message. A missing prerequisite either throws a
 * business exception, whose message is checked, or cancels the F7 with a logged tip.
 */
package kd.scmc.im.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Store;
import standin.View;

public class ImBillBeforeF7SelectTest {
    private final Host host = new Host();
    private View view;

    @Before
    public void setUp() {
        Store.reset();
        // Facts the tests rely on: user 7 may use only org 100, which is started, and 100 relates
        // to 200 with view type '10'. Material 71 has type '1', matching category BZ, while 72 has
        // '8'. Warehouse 101 holds locations 111 and 112 and a setup for inventory info 81, and
        // operator 131 is user 7 in group 121, created by org 100.
        Store.get().loadJson("{bos_org: [{id: 100, number: 'INV'}, {id: 200, number: 'FIN'}],"
                + " perm_userorg: [{user: 7, org: 100}], im_invstart: [{org: 100, startstatus: 'B'}],"
                + " bos_orgrelation: [{org: 100, toorg: 200, viewtype: '10'}], bos_billtype: [{id: 10}],"
                + " bos_entityobject: [{id: 1, number: 'bd_material'}, {id: 2, number: 'bd_asset'}],"
                + " bd_serviceattribute: [{id: 31, entity: 1}, {id: 32, entity: 2}],"
                + " bd_linetype: [{id: 41, serviceattribute: 31}, {id: 42, serviceattribute: 32}, {id: 43}],"
                + " bd_biztype: [{id: 51, number: '151', status: 'C', enable: true, billentity: [{billform: 'im_otherinbill', billtype: 10}],"
                + " linetypeentry: [{linetype: 41}, {linetype: 42}]},"
                + " {id: 1037687972641726464, status: 'C', enable: true, billentity: [{billform: 'im_otherinbill', billtype: 10}]},"
                + " {id: 1037688326724870144, status: 'C', enable: true, billentity: [{billform: 'im_otheroutbill', billtype: 10}]},"
                + " {id: 52, status: 'C', enable: false, billentity: [{billform: 'im_otherinbill', billtype: 10}]}],"
                + " bd_bizcategory: [{number: 'BZ', entryentity: [{materialtype: '1'}]}],"
                + " bd_material: [{id: 71, status: 'C', enable: true, materialtype: '1'}, {id: 72, status: 'C', enable: true, materialtype: '8'}],"
                + " bd_materialinventoryinfo: [{id: 81, masterid: 71, status: 'C', enable: true}, {id: 82, masterid: 72, status: 'C', enable: true}],"
                + " bd_measureunits: [{id: 91}, {id: 92}], bd_location: [{id: 111}, {id: 112}], bos_user: [{id: 7}, {id: 8}],"
                + " bd_measureunitconv: [{material: 71, srcunit: 92, desunit: 91, converttype: '1', rate: 12}],"
                + " bd_warehouse: [{id: 101, entryentity: [{location: 111}, {location: 112}]}, {id: 102}],"
                + " bd_operatorgroup: [{id: 121, operatorgrouptype: 'INVENTORY', enable: true, createorg: 100},"
                + " {id: 122, operatorgrouptype: 'INVENTORY', enable: true}, {id: 123, operatorgrouptype: 'INVENTORY', enable: true, createorg: 200}],"
                + " bd_operator: [{id: 131, operatorid: 7, operatorgrpid: 121, invalid: '0', opergrptype: 'INVENTORY'},"
                + " {id: 132, operatorid: 8, operatorgrpid: 122, invalid: '0', opergrptype: 'INVENTORY'}],"
                + " bd_invstatus: [{id: 181, enable: true}], bd_invtype: [{id: 191, enable: true}],"
                + " im_invscheme: [{id: 201, billform: 'im_otherinbill', invstatusentry: [{invstatus: 181}], invtypeentry: [{invtype: 191}]}],"
                + " bd_lot: [{id: 151, material: 71}, {id: 152, material: 72}], bd_tracknumber: [{id: 161, enable: true}, {id: 162}],"
                + " bd_configuredcode: [{id: 171, material: 71}, {id: 172, material: 72}],"
                + " im_warehousesetup: [{org: 100, warehouse: 101, materialentity: [{materialnumber: 81}]}, {org: 100, warehouse: 102}]}");
        // Sign-in must come before opening so the new bill is built under that user and org.
        RequestContext.get().signIn(7L, 100L);
        view = host.open("im_otherinbill");
    }

    /**
     * The assertions compare this text verbatim, so the filter's order and spelling matter.
     */
    private String filters(String field) {
        return host.f7(view, field, 0).filters.toString();
    }

    /**
     * Returns the business exception's message, or null when the F7 opens; other exceptions
     * propagate.
     */
    private String error(String field) {
        try {
            host.f7(view, field, 0);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    private void set(String field, Object value) {
        view.getModel().setValue(field, value);
    }

    @Test
    public void aBillOfAnOrgOutsideTheUsersOrgsOpensOnlyTheOrgF7() {
        set("org", 200L);
        // Org 200 lies outside user 7's permitted orgs, so a dependent F7 is cancelled and the org
        // F7 offers only 100.
        assertTrue(host.f7(view, "biztype", 0).cancel);
        assertEquals("[id in [100]]", filters("org"));
    }

    @Test
    public void bizTypeF7NeedsABillTypeAndDropsTheExcludedType() {
        assertEquals("请录入单据类型。", error("biztype"));
        set("billtype", 10L);
        // Of the biz types bound to this form and bill type, only 51 remains: 52 is disabled, and
        // the other enabled entry is excluded. On the outbound bill the only candidate is
        // excluded, which leaves an empty id list.
        assertEquals("[id in [51]]", filters("biztype"));
        view = host.open("im_otheroutbill");
        set("billtype", 10L);
        assertEquals("[id in []]", filters("biztype"));
    }

    @Test
    public void lineTypeF7KeepsTheBizTypesMaterialLineTypes() {
        assertEquals("请录入业务类型。", error("linetype"));
        set("biztype", 51L);
        // Biz type 51 allows line types 41 and 42, but only 41's service attribute 31 points at
        // the bd_material entity.
        assertEquals("[id in [41]]", filters("linetype"));
    }

    @Test
    public void warehouseF7NeedsAnOrgAndListsItsSetUpWarehouses() {
        set("org", null);
        Host.F7 f7 = host.f7(view, "warehouse", 0);
        assertTrue(f7.cancel);
        // With no org the F7 is cancelled and the tip is the first log entry.
        assertEquals("tip: 请先录入库存组织。", view.log.get(0));
        set("org", 100L);
        assertEquals("[id in [101, 102]]", filters("warehouse"));
        Store.get().loadJson("{im_warehousesetup: [{org: 100, warehouse: 102, operatorentity: [{operatoruser: 131}]}]}");
        // Once warehouse 102's setup names operator 131, who is user 7, the list narrows to that
        // warehouse.
        assertEquals("[id in [102]]", filters("warehouse"));
    }

    @Test
    public void locationF7ListsTheRowWarehouseLocations() {
        assertTrue(host.f7(view, "location", 0).cancel);
        assertEquals("tip: 请先录入仓库。", view.log.get(0));
        set("warehouse", 101L);
        // Both of warehouse 101's location rows, 111 and 112, are offered.
        assertEquals(2, host.f7(view, "location", 0).rows.size());
    }

    @Test
    public void invSchemeF7FollowsTheBizType() {
        assertEquals("请先录入业务类型。", error("invscheme"));
        set("biztype", 51L);
        assertEquals("[billform = 'im_otherinbill' and bitypeentry.biztype = 51 and enable = true and bitypeentry.allowmanualadd = '1']",
                filters("invscheme"));
    }

    @Test
    public void invStatusAndTypeF7sFollowTheScheme() {
        assertEquals("请先录入库存事务。", error("invstatus"));
        set("invscheme", 201L);
        // Scheme 201 lists status 181 and type 191; on im_initbill the type F7 carries no filter.
        assertEquals("[id in [181] and enable = '1']", filters("invstatus"));
        assertEquals("[id in [191] and enable = '1']", filters("invtype"));
        view = host.open("im_initbill");
        assertEquals("[]", filters("invtype"));
    }

    @Test
    public void materialF7FollowsTheLineTypeBizCategoryAndWarehouseSetup() {
        set("billtype", 10L);
        set("biztype", 51L);
        assertEquals("请录入行类型。", error("material"));
        set("linetype", 41L);
        // Line type 41 filters by its service attribute 31. Line type 43 has none, so the filter
        // falls back to the category's material type '1' and warehouse 101's set-up inventory info
        // 81, which leaves one row.
        assertTrue(filters("material").contains("fbasedataid = 31"));
        set("linetype", 43L);
        set("warehouse", 101L);
        Host.F7 f7 = host.f7(view, "material", 0);
        assertTrue(f7.filters.toString(), f7.filters.toString().endsWith("masterid.materialtype in [1], id in [81] or masterid.group in []]"));
        assertEquals(1, f7.rows.size());
    }

    @Test
    public void materialVersionF7NeedsTheMaterial() {
        assertEquals("请先选择物料", error("mversion"));
        set("material", 81L);
        // Inventory info 81 resolves to master material 71, which the version filter uses.
        assertEquals("[material = 71]", filters("mversion"));
    }

    @Test
    public void unitF7ListsTheUnitsConvertingToTheBaseUnit() {
        set("materialmasterid", 71L);
        set("baseunit", 91L);
        // Base unit 91 is listed, plus 92, which converts to 91 for material 71.
        assertEquals("[id in [91, 92]]", filters("unit"));
    }

    @Test
    public void operatorF7FollowsTheOperatorGroupIsolation() {
        set("org", null);
        // With no org the filter "1 = 2" matches nothing. For org 100 the groups are 121, created
        // by 100, and 122, which has no creating org, while 123 of org 200 is left out. Turning
        // isolation on in the app parameters keeps only 121 and its single operator.
        assertEquals("[1 = 2]", filters("operator"));
        set("org", 100L);
        assertEquals("[operatorgrpid in [121, 122], opergrptype = 'INVENTORY', invalid = '0']", filters("operator"));
        Store.get().loadJson("{bos_appparam: [{app: 'im', org: 100, params: '{\"foperatorgroupisolate\": true}'}]}");
        Host.F7 f7 = host.f7(view, "operator", 0);
        assertEquals("[opergrptype = 'INVENTORY' and invalid = '0' and operatorgrpid in [121]]", f7.filters.toString());
        assertEquals(1, f7.rows.size());
    }

    @Test
    public void operatorGroupF7ListsTheOperatorsGroups() {
        assertEquals("[id = 0]", filters("operatorgroup"));
        set("operator", 131L);
        // With no operator the filter is id = 0; operator 131 brings in its group 121.
        assertEquals("[id in [121]]", filters("operatorgroup"));
    }

    @Test
    public void ownerAndKeeperF7sFollowTheirTypes() {
        set("billtype", 10L);
        // Owners come from the orgs related to 100, here 200. A keeper of type bos_org is limited
        // to the bill's org 100.
        assertEquals("[id in [200]]", filters("owner"));
        view.getModel().setValue("keepertype", "bos_org", 0);
        assertEquals("[id in 100]", filters("keeper"));
    }

    @Test
    public void lotTrackNumberAndConfiguredCodeF7s() {
        set("material", 81L);
        assertEquals("[material = 71]", filters("lot"));
        // Lot and configured code filter by master material 71, and of the track numbers only the
        // enabled 161 is listed.
        assertEquals(1, host.f7(view, "tracknumber", 0).rows.size());
        assertEquals("[material = 71]", filters("configuredcode"));
    }
}
