/*
 * Kit calculations: how many whole kit parents can still be pushed down given the components
 * already issued, and converting a quantity between a material's units. calMaxBaseQty reads child
 * rows as loosely typed maps, parsing outBaseQty and ratio through toString, and returns a
 * single-entry map per parent id.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 套件管理帮助类
 */
public class KitManagementHelper {
    /**
     * 套件父件最大可下推基本数量（maxOutBaseQty）：各子件已出库基本数量按配套比例（ratio）折成的整套数取最小；
     * 蓝单父件只计正数出库、红单父件只计负数出库，没有子件时为 0。
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<String, BigDecimal>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult, List<Long> bluePids,
            List<Long> redPids) {
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> kit : kitResult.entrySet()) {
            boolean blue = bluePids.contains(kit.getKey());
            // Parents in neither list are skipped and get no entry in the result. A parent in both
            // lists is treated as blue.
            if (!blue && !redPids.contains(kit.getKey())) {
                continue;
            }
            BigDecimal max = null;
            List<Map<String, Object>> children = (List<Map<String, Object>>) kit.getValue().get("children");
            for (Map<String, Object> child : children) {
                BigDecimal outBaseQty = new BigDecimal(child.get("outBaseQty").toString());
                BigDecimal ratio = new BigDecimal(child.get("ratio").toString());
                // Only issues whose sign matches the bill's direction count, rounded down to whole
                // sets. For example, on a blue parent, outBaseQty 7 with ratio 2 gives 3, while -7
                // gives 0.
                BigDecimal sets = outBaseQty.signum() == (blue ? 1 : -1) && ratio.signum() > 0
                        ? outBaseQty.abs().divide(ratio, 0, BigDecimal.ROUND_DOWN) : BigDecimal.ZERO;
                // The smallest set count over all children is kept, since one short component
                // limits the whole kit. For example, 3 and 5 give 3.
                max = max == null || sets.compareTo(max) < 0 ? sets : max;
            }
            max = max == null ? BigDecimal.ZERO : max;
            Map<String, BigDecimal> qty = new HashMap<>();
            // Red parents get the count negated, so 3 becomes -3.
            qty.put("maxOutBaseQty", blue ? max : max.negate());
            result.put(kit.getKey(), qty);
        }
        return result;
    }

    /**
     * 物料（主档）的数量从源单位换算为目标单位，按目标单位精度及给定的舍入方式；缺少参数或没有换算率时为 0
     */
    public static BigDecimal getDesQtyConv(DynamicObject materialMaster, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit,
            int roundingMode) {
        if (materialMaster == null || srcUnit == null || desUnit == null || qty == null) {
            return BigDecimal.ZERO;
        }
        // When the units match, qty is returned as it is, without rescaling to the target
        // precision.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) materialMaster.getPkValue(), (Long) srcUnit.getPkValue(),
                (Long) desUnit.getPkValue());
        if (muConv == null || muConv.getInt("denominator") == 0) {
            return BigDecimal.ZERO;
        }
        // For example, numerator 1, denominator 12, qty 30 and precision 2 give 2.50.
        return qty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")),
                desUnit.getInt("precision"), roundingMode);
    }
}
