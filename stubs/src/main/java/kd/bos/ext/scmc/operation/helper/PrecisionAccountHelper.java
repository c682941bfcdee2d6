// Stand-in for the supply-chain extension's precision helper: a qty rounded to its unit's precision
// the way the unit says (precisionaccount 1 round, 2 down, 3 up).
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class PrecisionAccountHelper {
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        if (unit == null || qty == null) {
            return qty;
        }
        String account = unit.getString("precisionaccount");
        RoundingMode mode = "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return qty.setScale(unit.getInt("precision"), mode);
    }
}
