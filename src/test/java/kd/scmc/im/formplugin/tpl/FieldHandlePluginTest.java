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
        assertFalse(columns, columns.contains("materialmasterid.auxpty"));
        params.put("needflexfield", "false");
        params.put("onlyheadfield", "true");
        assertEquals("ffiltergrid: columns [billno, org.number, org.name, billtype.number, billtype.name, biztype.number, biztype.name,"
                + " invscheme.number, invscheme.name, ischargeoff, operator.number, operator.name, operator.operatorid.number,"
                + " operator.operatorid.name, operator.operatorgrpid.number, operator.operatorgrpid.name, operatorgroup.number,"
                + " operatorgroup.name, operatorgroup.createorg.number, operatorgroup.createorg.name]", columns(params));
        assertEquals("ffiltergrid: columns []", columns(new HashMap<String, Object>()));
    }
}
