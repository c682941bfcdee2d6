/*
 * Drives the im_querycalcost edit form through Host on calcost-data.json, using the BillTestBase
 * helpers open, set, value, logged and copyFromList. Pickers are opened with host.click and
 * answered with host.closed on the field's "CB" action, which carries a JSON selection.
 * lastShownTree reads the tree that the latest shown form received. Tests cover the default
 * cost-record rows, the bill, entry and field pickers, the confirmation asked when the bill
 * changes, the main-account switch and a save followed by a reopen.
 */
package kd.scmc.im.formplugin.calcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.scmc.im.formplugin.BillTestBase;
import standin.Store;

public class QueryCalCostEditPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "calcost-data.json";
    }

    @Before
    public void setUp() {
        open("im_querycalcost");
    }

    private String lastShownTree() {
        // Reads the last entry of view.shown, so it must follow the click that opened a picker,
        // and it throws if nothing was shown. String.valueOf turns a missing parameter into
        // "null", so contains checks then fail instead of throwing.
        return String.valueOf(view.shown.get(view.shown.size() - 1).getCustomParams().get("jsonTree"));
    }

    @Test
    public void newRecordGetsTheTwoCostRecordRows() {
        assertEquals("entry.unitactualcost", value("costrecordfieldkey", 0));
        assertEquals("entry.actualcost", value("costrecordfieldkey", 1));
        // A new record comes with two cost-record rows, and the log shows accounttype and
        // costaccount disabled together.
        assertTrue(logged("enable [accounttype, costaccount] false"));
    }

    @Test
    public void aCopyFromTheListIsNotPresetAndItsCaptionsAreTranslatedAgain() {
        copyFromList("im_querycalcost");
        assertEquals(false, value("ispreset"));
        assertEquals("billentry", value("billentry"));
    }

    @Test
    public void billEntryPickNeedsABillAndReturnsTheEntry() {
        host.click(view, "billentry");
        // Before imbill is set, clicking billentry only logs a tip asking for the inventory bill.
        assertTrue(logged("tip: 请输入库存单据。"));
        set("imbill", "im_purinbill");
        host.click(view, "billentry");
        // The tree offers the entry node itself but not its fields, such as billentry.qty.
        assertTrue(lastShownTree().contains("\"id\":\"billentry\"") && !lastShownTree().contains("billentry.qty"));
        // Closing the picker writes the node id to billentrykey and its text to billentry.
        host.closed(view, "billentryCB", "[{\"id\": \"billentry\", \"text\": \"物料明细\"}]");
        assertEquals("billentry", value("billentrykey"));
        assertEquals("物料明细", value("billentry"));
    }

    @Test
    public void billFieldPickOffersFieldsOfTheCostRecordFieldType() {
        set("imbill", "im_purinbill");
        host.closed(view, "billentryCB", "[{\"id\": \"billentry\", \"text\": \"billentry\"}]");
        host.clickRow(view, "costcolsmapentry", 0);
        // imbillfield picks for the current costcolsmapentry row, so that row is clicked first;
        // price fields are offered and amount fields are not.
        host.click(view, "imbillfield");
        assertTrue(lastShownTree().contains("billentry.price") && !lastShownTree().contains("billentry.amount"));
        host.closed(view, "imbillfieldCB", "[{\"id\": \"billentry.price\", \"text\": \"单价\"}]");
        assertEquals("billentry.price", value("imbillfieldkey", 0));
        set("imbillfield", null);
        // Clearing the caption field also clears the key that the pick stored.
        assertNull(value("imbillfieldkey", 0));
    }

    @Test
    public void changingTheBillAsksAndYesClearsThePage() {
        set("imbill", "im_purinbill");
        set("operation", "audit");
        assertEquals("审核", value("operationname"));
        set("imbill", "im_transapply");
        assertTrue(logged("confirm imbillCB: 切换库存单据将清除页面的信息，是否继续操作？"));
        // Answering no puts im_purinbill back into imbill.
        host.confirm(view, "imbillCB", false);
        assertEquals("im_purinbill", value("imbill"));
        set("imbill", "im_transapply");
        // Changing the bill again and answering yes clears the operation and restores the default
        // rows, with row 1 back to entry.actualcost.
        host.confirm(view, "imbillCB", true);
        assertNull(value("operation"));
        assertEquals("entry.actualcost", value("costrecordfieldkey", 1));
    }

    @Test
    public void mainAccountSwitchClearsAndLocksTheAccounts() {
        set("iscostmainaccount", false);
        set("costaccount", 2L);
        set("accounttype", 1L);
        // Choosing an account type while the main-account flag is off clears costaccount.
        assertNull(value("costaccount"));
        set("iscostmainaccount", true);
        assertNull(value("accounttype"));
        // With the main-account flag on, the costaccount F7 keeps only enabled accounts whose
        // ismainaccount is '0'.
        assertEquals("[enable = '1' and ismainaccount = '0']", host.f7(view, "costaccount", 0).filters.toString());
        // The imbill F7 offers two bills from the data file.
        assertEquals(2, host.f7(view, "imbill", 0).rows.size());
    }

    @Test
    public void saveWritesTheFilterJsonAndScriptAndOpeningTranslatesTheFields() {
        set("imbill", "im_purinbill");
        ((FilterGrid) view.getControl("commonfilter")).SetValue(JSON.parseObject(
                "{filterRow: [{fieldName: 'billstatus', compareType: '=', value: 'C'}]}", FilterCondition.class));
        set("costrecordfield", "旧名称");
        // Saving turns the filter grid into the script "billstatus = 'C'" and stores the condition
        // as JSON next to it.
        host.operate(view, "save");
        assertEquals("billstatus = 'C'", value("filterformula_tag"));
        assertTrue(String.valueOf(value("filterjson_tag")).contains("\"fieldName\":\"billstatus\""));
        // Reopening by primary key replaces the caption "旧名称" with the key entry.unitactualcost,
        // and that replacement must not mark the model as changed.
        view = host.open("im_querycalcost", view.getModel().getDataEntity().getPkValue());
        assertEquals("entry.unitactualcost", value("costrecordfield", 0));
        // After the save, the store holds two im_querycalcost records.
        assertFalse(view.getModel().getDataChanged());
        assertEquals(2, Store.get().select("im_querycalcost").size());
    }
}
