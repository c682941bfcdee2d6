// Stand-in for a sibling module's calculation of an entry row after a field changes: from the qty, the
// base qty (by the material's unit conversion, when the row has units) and the amount (qty x price).
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AlgorithmHelper {
    public static Map<String, Object> entryCalculate(String entityNumber, DynamicObject entry, String changedField) {
        Map<String, Object> changes = new HashMap<>();
        BigDecimal qty = entry.getBigDecimal(changedField);
        if (qty == null) {
            return changes;
        }
        if (entry.containsProperty("baseqty") && entry.containsProperty("unit") && entry.containsProperty("baseunit")
                && entry.get("unit") != null && entry.get("baseunit") != null) {
            Object unit = entry.get("unit_id");
            Object baseUnit = entry.get("baseunit_id");
            DynamicObject conv = unit.equals(baseUnit) ? null
                    : BaseDataServiceHelper.getMUConv((Long) entry.get("material.masterid_id"), (Long) unit, (Long) baseUnit);
            changes.put("baseqty", conv == null ? qty : qty.multiply(new BigDecimal(conv.getInt("numerator")))
                    .divide(new BigDecimal(conv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros());
        }
        if (entry.containsProperty("price") && entry.containsProperty("amount") && entry.getBigDecimal("price") != null) {
            changes.put("amount", qty.multiply(entry.getBigDecimal("price")));
        }
        return changes;
    }
}
