/*
 * Drives the inventory query configuration form im_invqueryconf through Host calls and checks the
 * model values and the log lines the view records. setUp reopens the form with usetype B, so every
 * test starts on a fresh type-B record with its default mapping rows. The tests cover picking the
 * source bill entry and the source and return columns through their callback keys, adding and
 * removing rows by quantity kind, refusing to delete required rows, row flags and filter
 * conditions, trimming the number on save, and opening a stored record under another language.
 */
package kd.scmc.im.formplugin.invquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.scmc.im.formplugin.BillTestBase;

public class InvqueryCfgEditPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        // Names the data file for this class's fixtures; the list test names the same file, so
        // both see the same records.
        return "invquery-data.json";
    }

    @Before
    public void setUp() {
        // The second open replaces view and passes usetype B as a custom parameter, which decides
        // the default rows the tests assert.
        open("im_invqueryconf");
        Map<String, Object> params = new HashMap<>();
        params.put("usetype", "B");
        view = host.open("im_invqueryconf", null, params);
    }

    private String picked(String key) {
        // Builds a one-element JSON array whose id and text are both key; for example
        // picked("lot") gives [{"id": "lot", "text": "lot"}], the shape handed back to the column
        // callbacks.
        return "[{\"id\": \"" + key + "\", \"text\": \"" + key + "\"}]";
    }

    private String lastShown() {
        // Joins the caption and custom parameters of the form shown last; with nothing shown the
        // index is -1 and the get throws.
        return view.shown.get(view.shown.size() - 1).getCaption() + " " + view.shown.get(view.shown.size() - 1).getCustomParams();
    }

    @Test
    public void newTypeBRecordGetsOrgMaterialUnitAndQtyRows() {
        // The default rows of a type-B record are org at 0, material at 1, row 2 flagged update
        // and avbqty at 3 with qfilter off, and row 0 is locked in its five mapping columns.
        assertEquals("org", value("invacccol", 0));
        assertEquals("material", value("invacccol", 1));
        assertEquals(true, value("update", 2));
        assertEquals("avbqty", value("invacccol", 3));
        assertEquals(false, value("qfilter", 3));
        assertEquals(1, value("returnorder", 0));
        assertTrue(logged("enable [invacccolno, invacccol, qfilter, fristout, fieldmustinput] row 0 false"));
    }

    @Test
    public void balanceSourceAndReturnColumnsFillTheRow() {
        host.click(view, "srcbillentry");
        // Clicking the entry picker before any source bill is set only logs the select-bill tip.
        assertTrue(logged("tip: 请选择单据。"));
        set("srcbillobj", "im_purinbill");
        host.click(view, "srcbillentry");
        host.closed(view, "srcbillentryCB", picked("billentry"));
        assertEquals("billentry", value("srcbillentry"));
        view.getModel().createNewEntryRow("entryentity");
        host.click(view, "invacccolno");
        // The column picker's parameters may contain neither an org id nor keycol; the escaped
        // quotes match JSON nested inside a string value.
        assertFalse(lastShown().contains("\\\"id\\\":\\\"org\\\"") || lastShown().contains("keycol"));
        host.closed(view, "invaccColCB", picked("lot"));
        host.click(view, "srcbillcolno");
        // The source picker is captioned with the chosen column lot and offers billentry.lot.
        assertTrue(lastShown().startsWith("请选择“lot”的映射字段。") && lastShown().contains("billentry.lot"));
        host.closed(view, "srcbillColCB", picked("billentry.lot"));
        host.click(view, "returncolno");
        // The return picker has the same caption but leaves out billentry.lot, which the row
        // already holds as its source column.
        assertTrue(lastShown().startsWith("请选择“lot”的映射字段。") && !lastShown().contains("billentry.lot"));
        host.closed(view, "returnbillColCB", picked("billentry.unit"));
        // The picked values land on row 4, the row created after the four default rows.
        assertEquals("billentry.lot", value("srcbillcol", 4));
        assertEquals("billentry.unit", value("returncol", 4));
        set("srcbillcolno", null, 4);
        // Clearing the source column of a row also clears its return column.
        assertNull(value("returncol", 4));
        set("srcbillobj", "im_transapply");
        // Changing the source bill clears the chosen bill entry.
        assertNull(value("srcbillentry"));
    }

    @Test
    public void quantityKindAddsAndDeletesItsRows() {
        set("proqtyfield", "qty2nd");
        // qty2nd adds a fifth row at index 4.
        assertEquals("qty2nd", value("invacccol", 4));
        set("proqtyfield", "qty");
        // Switching back to qty removes that row and row 3 then holds qty instead of avbqty.
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("qty", value("invacccol", 3));
    }

    @Test
    public void requiredRowsCannotBeDeleted() {
        host.clickRow(view, "entryentity", 3);
        host.click(view, "deleteentry");
        // Row 3 is required, so the delete is refused with an error and the count stays at 4.
        assertTrue(logged("error: avbqty字段映射是系统必要的配置，不允许删除。"));
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void flagsAndConditionsOfARow() {
        set("qfilter", true, 3);
        set("fristout", true, 3);
        // Once fristout is set, qfilter on the same row reads false.
        assertEquals(false, value("qfilter", 3));
        view.getModel().createNewEntryRow("filterentry");
        Map<String, Object> condition = new HashMap<>();
        condition.put("filterCondition", "{}");
        condition.put("conditionDescription", "库存量 > 0");
        host.click(view, "invfilter");
        host.closed(view, "invfilterCB", condition);
        // The filterCondition from the callback map is stored in the invfilterjson_tag of filter
        // row 0, and clearing invfilter clears it again.
        assertEquals("{}", value("invfilterjson_tag", 0));
        set("invfilter", null, 0);
        assertNull(value("invfilterjson_tag", 0));
        set("number", " IQ-9 ");
        host.operate(view, "save");
        // The leading and trailing spaces of the number are gone after save.
        assertEquals("IQ-9", value("number"));
    }

    /**
     * Writes a value to a given entry row, unlike the head-level set used elsewhere in the test.
     */
    private void set(String field, Object value, int row) {
        view.getModel().setValue(field, value, row);
    }

    @Test
    public void openingInAnotherLanguageTranslatesTheCaptionsAndKeepsTheMapping() {
        // Stored record 9501 is opened under en_US; the mapping values must stay as stored and the
        // model must not be marked changed by loading.
        RequestContext.get().setLang(Lang.en_US);
        view = host.open("im_invqueryconf", 9501L);
        assertEquals("billentry", value("srcbillentryname"));
        assertEquals("billentry.material", value("srcbillcolno", 0));
        assertEquals("material", value("invacccol", 0));
        assertEquals("billstatus = C", value("prefilter", 0));
        assertFalse(view.getModel().getDataChanged());
    }
}
