/*
 * Checks the bill field setting form: the field picker needs a bill first, changing the bill
 * clears the field name, and a picked field path is split into its entry and field and may not be
 * picked twice.
 */
package kd.scmc.im.formplugin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.im.formplugin.BillTestBase;

public class ImBillFieldSettingPluginTest extends BillTestBase {
    @Override
    protected String dataFile() {
        return "setup-data.json";
    }

    @Before
    public void setUp() {
        open("im_billfieldsetting");
    }

    @Test
    public void fieldPickerNeedsABillAndShowsItsFields() {
        host.click(view, "fieldname");
        // Without a bill the click only logs the select-bill tip.
        assertTrue(logged("tip: 请选择单据。"));
        set("fieldname", "x");
        view.getModel().setValue("bill", 1L);
        // Setting the bill resets fieldname to an empty string, not null.
        assertEquals("", value("fieldname"));
        host.click(view, "fieldname");
        assertEquals("bd_selectfield", view.shown.get(0).getFormId());
        // The picker is bd_selectfield, and its treenodes parameter carries the bill's fields as
        // JSON nodes keyed by entry.field.
        assertTrue(view.shown.get(0).getCustomParam("treenodes").toString().contains("\"id\":\"billentry.material\""));
    }

    @Test
    public void pickedFieldFillsTheRowAndMayNotRepeat() {
        view.getModel().setValue("bill", 1L);
        // billentry.material is split at the dot into entryentityid billentry and field material,
        // and the full path stays in fieldname.
        host.closed(view, "fieldname", "billentry.material");
        assertEquals("billentry", value("entryentityid"));
        assertEquals("material", value("field"));
        assertEquals("billentry.material", value("fieldname"));
        view.getModel().createNewEntryRow("entry");
        // Picking the same path on a new row must throw KDBizException with the duplicate-field
        // message; fail() catches the case where nothing is thrown.
        try {
            host.closed(view, "fieldname", "billentry.material");
            fail();
        } catch (KDBizException e) {
            assertEquals("该字段已存在，不能设置重复字段。", e.getMessage());
        }
    }
}
