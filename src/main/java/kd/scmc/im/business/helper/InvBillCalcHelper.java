/*
 * Derives an entry row's secondary quantity from its base quantity using a unit conversion rate.
 * Rates are cached per material and unit pair in a map that the caller owns and passes across
 * rows.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 库存单据数量计算帮助类
 */
public class InvBillCalcHelper {
    /**
     * 辅助数量 = 基本数量按基本单位到辅助单位的换算率换算，按辅助单位精度舍入；没有辅助单位或换算率时不处理。
     * 缓存以物料、基本单位、辅助单位为键存放换算率（没有时为空串）。
     */
    public static void entryAuxptyQtyCalc(DynamicObject row, String tgtEntityNumber, Map<String, String> cache) {
        DynamicObject material = MaterialHelper.getMaterialByMatBiz(row.getDynamicObject("material"));
        // Rows without a secondary quantity field, or without a material, are left as they are.
        if (!row.containsProperty("qtyunit2nd") || material == null) {
            return;
        }
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        DynamicObject unit2nd = row.getDynamicObject("unit2nd");
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        if (baseUnit == null || unit2nd == null || baseQty == null) {
            return;
        }
        String key = IMStringUtils.append(material.getPkValue(), "_", baseUnit.getPkValue(), "_", unit2nd.getPkValue());
        // Rates are stored as strings, and a missing rate is stored as an empty string, so a pair
        // with no rate is queried only once and skipped afterwards.
        if (!cache.containsKey(key)) {
            BigDecimal rate = BillUnitAndQtytHelper.getUnitRate(material.getPkValue(), baseUnit.getPkValue(), unit2nd.getPkValue());
            cache.put(key, rate == null ? "" : rate.toPlainString());
        }
        if (cache.get(key).isEmpty()) {
            return;
        }
        // For example, baseqty 12 with rate 0.5 and precision 2 gives 6.00, using the rounding
        // mode set on the secondary unit.
        BigDecimal qty = baseQty.multiply(new BigDecimal(cache.get(key)));
        row.set("qtyunit2nd", qty.setScale(unit2nd.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount"))));
    }
}
