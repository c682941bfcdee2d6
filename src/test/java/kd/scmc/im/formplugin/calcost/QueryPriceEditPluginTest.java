/*
 * Tests the im_queryprice edit form on calcost-data.json. setUp opens a new record, picks
 * im_purinbill and answers the billentry picker, so every test starts with an entry chosen. pick
 * clicks a field and returns the tree the newest shown form received. picked closes a picker's
 * callback with one node whose id and text are both the key.
 */
package kd.scmc.im.formplugin.calcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.formplugin.BillTestBase;

public class QueryPriceEditPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "calcost-data.json";
    }

    @Before
    public void setUp() {
        open("im_queryprice");
        set("imbill", "im_purinbill");
        // The pickers list fields of the chosen entry, so the entry must be set before any pick.
        host.closed(view, "billentryCB", "[{\"id\": \"billentry\", \"text\": \"billentry\"}]");
    }

    private String pick(String field) {
        host.click(view, field);
        // Only valid right after a click that shows a form; with nothing shown, the index -1
        // throws.
        return String.valueOf(view.shown.get(view.shown.size() - 1).getCustomParams().get("jsonTree"));
    }

    private void picked(String actionId, String key) {
        // The key is put into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        host.closed(view, actionId, "[{\"id\": \"" + key + "\", \"text\": \"" + key + "\"}]");
    }

    @Test
    public void priceAndDatePickersOfferFieldsOfTheirType() {
        String prices = pick("pricefield");
        // The price tree offers billentry.price, but neither amount fields nor the header date
        // biztime; the date tree offers biztime and no entry fields.
        assertTrue(prices.contains("billentry.price") && !prices.contains("billentry.amount") && !prices.contains("biztime"));
        picked("pricefieldCB", "billentry.price");
        assertEquals("billentry.price", value("pricefieldkey"));
        String dates = pick("exratedatefield");
        assertTrue(dates.contains("biztime") && !dates.contains("billentry"));
    }

    @Test
    public void amountPickNeedsThePriceFieldAndItsCurrency() {
        host.click(view, "amountfield");
        // Clicking amountfield before any price field is chosen only logs a tip.
        assertTrue(logged("tip: 请先选择单位成本回填字段。"));
        picked("pricefieldCB", "billentry.price");
        // Amount fields are picked into an amountcalentry row, so a row has to exist first.
        view.getModel().createNewEntryRow("amountcalentry");
        assertTrue(pick("amountfield").contains("billentry.localamount"));
        picked("amountfieldCB", "billentry.localamount");
        // billentry.localamount is offered but rejected with a tip that its currency differs from
        // the unit-cost field; billentry.amount is accepted below.
        assertTrue(logged("tip: 重算字段与单位成本的币别不一致，请重新选择。"));
        picked("amountfieldCB", "billentry.amount");
        assertEquals("billentry.amount", value("amountfieldkey", 0));
        set("pricefield", null);
        // Clearing pricefield clears its key and the amount field that depended on it.
        assertNull(value("pricefieldkey"));
        assertNull(value("amountfieldkey", 0));
    }

    @Test
    public void filterAndFormulaEditorsWriteTextJsonAndScript() {
        host.click(view, "billfilter");
        // The billfilter callback returns FilterCondition JSON, which the form turns into the
        // script "billstatus = 'C'".
        host.closed(view, "billfilterCB", "{\"filterRow\": [{\"fieldName\": \"billstatus\", \"compareType\": \"=\", \"value\": \"C\"}]}");
        assertEquals("billstatus = 'C'", value("billfilterscript_tag"));
        view.getModel().createNewEntryRow("amountcalentry");
        host.click(view, "formula");
        // The formula callback's description becomes the visible formula of row 0, and its
        // expression becomes that row's script tag.
        host.closed(view, "formulajsonCB", "{\"expression\": \"qty * price\", \"description\": \"数量 * 单价\"}");
        assertEquals("数量 * 单价", value("formula", 0));
        assertEquals("qty * price", value("formulascript_tag", 0));
    }

    @Test
    public void aCopyFromTheListIsNotPreset() {
        copyFromList("im_queryprice");
        // A copy keeps number QP-1 but always has ispreset false.
        assertEquals("QP-1", value("number"));
        assertEquals(false, value("ispreset"));
    }

    @Test
    public void applyOrgNeedsASavedRecord() {
        host.operate(view, "applyorg");
        // Before a save, applyorg only logs a tip; after a save it opens im_querypriceapplyorg.
        assertTrue(logged("tip: 请保存获取单位成本配置。"));
        host.operate(view, "save");
        host.operate(view, "applyorg");
        assertEquals("im_querypriceapplyorg", view.shown.get(view.shown.size() - 1).getFormId());
    }

    @Test
    public void changingTheBillOrEntryClearsWhatDependsOnIt() {
        picked("pricefieldCB", "billentry.price");
        view.getModel().createNewEntryRow("amountcalentry");
        set("billentry", "billentry_lk");
        // Changing the entry clears the price field and removes every amountcalentry row.
        assertNull(value("pricefield"));
        assertEquals(0, view.getModel().getEntryRowCount("amountcalentry"));
        set("imbill", "im_transapply");
        // An accepted bill change clears the chosen entry, and the imbill F7 then lists three
        // rows.
        host.confirm(view, "imbillCB", true);
        assertNull(value("billentrykey"));
        assertEquals(3, host.f7(view, "imbill", 0).rows.size());
    }
}
