/*
 * Opens the im_billfieldfilter form with different parameter maps and checks the column list it
 * sets on the ffiltergrid. The helper columns opens the form, asserts that the last log entry is
 * the grid update and returns log entry 1, which holds the column list. The test compares that
 * list for a flexible-field request, a head-only request and an empty map.
 */
package kd.scmc.im.formplugin.tpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standin.Host;
import standin.View;

public class FieldHandlePluginTest {
    private static String columns(Map<String, Object> params) {
        View view = new Host().open("im_billfieldfilter", null, params);
        // Checking the last entry first proves the grid was updated after its columns were set;
        // index 1 assumes the column line is the second entry the form logs.
        assertEquals("update ffiltergrid", view.log.get(view.log.size() - 1));
        return view.log.get(1);
    }

    @Test
    public void filterGridGetsTheEntityColumnsLessMaterialAuxProperty() {
        Map<String, Object> params = new HashMap<>();
        params.put("entitynumber", "im_otherinbill");
        params.put("needflexfield", "true");
        String columns = columns(params);
        assertTrue(columns, columns.contains("auxpty.number") && columns.contains("owner.name"));
        assertFalse(columns, columns.contains("materialmasterid.auxpty."));
        // Turning off flex fields and asking for head fields only drops entry fields such as
        // owner.name and qty, while head fields such as billno and ischargeoff stay.
        params.put("needflexfield", "false");
        params.put("onlyheadfield", "true");
        columns = columns(params);
        assertTrue(columns, columns.startsWith("ffiltergrid: columns [billno, org.number, org.name,") && columns.contains("ischargeoff"));
        assertFalse(columns, columns.contains("owner.name") || columns.contains("qty"));
        // Without an entitynumber the grid is still updated, but with an empty column list.
        assertEquals("ffiltergrid: columns []", columns(new HashMap<String, Object>()));
    }
}
