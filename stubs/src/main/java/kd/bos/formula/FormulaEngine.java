// Stand-in for the platform's formula engine, handed on to JEXL: a filter script (the text of a
// filter, such as "qty > 5 and billstatus = 'A'") is evaluated on the values given, a reference by
// its pk.
package kd.bos.formula;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;

public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).create();

    public static String[] extractVariables(String script) {
        return script(script).getVariables().stream().map(v -> String.join(".", v)).distinct().toArray(String[]::new);
    }

    public static Object execExcelFormula(String script, Map<String, Object> params) {
        MapContext context = new MapContext();
        params.forEach((k, v) -> context.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        return script(script).execute(context);
    }

    private static JexlScript script(String script) {
        return JEXL.createScript(script.replaceAll("(?<![<>!=])=(?!=)", "==").replace("<>", "!=").replace(" in [", " =~ ["));
    }
}
