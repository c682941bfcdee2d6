/*
 * Converts quantities between measure units through stored conversion rates. A rate for the
 * material's master record is accepted, and so is a rate with no material, which applies to all
 * materials; the same unit always gives rate 1.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单位数量帮助类：单位换算（bd_measureunitconv）为 1 个 srcunit = rate 个 desunit，没有物料的换算适用于所有物料。
 */
public class BillUnitAndQtytHelper {
    /**
     * 物料的数量从源单位换算为目标单位
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        // A missing quantity or unit returns qty unchanged, and no conversion is tried.
        if (qty == null || srcUnit == null || desUnit == null) {
            return qty;
        }
        // Rates are looked up by the material's master id; a null material matches only rates with
        // no material.
        BigDecimal rate = getUnitRate(material == null ? null : material.get("masterid_id"), srcUnit.getPkValue(), desUnit.getPkValue());
        if (rate == null) {
            throw new KDBizException(ResManager.loadKDString("没有单位“{0}”到“{1}”的换算率。", "BillUnitAndQtytHelper_0",
                    "scmc-im-business", srcUnit.getString("name"), desUnit.getString("name")));
        }
        // Example: 3 boxes at a rate of 12 pieces per box gives 36 pieces; with no rate at all a
        // KDBizException naming both units is thrown.
        return qty.multiply(rate);
    }

    /**
     * 物料（主档）从源单位到目标单位的换算率，目标数量 = 源数量 × 换算率；没有换算关系时为 null
     */
    public static BigDecimal getUnitRate(Object materialId, Object srcUnitId, Object desUnitId) {
        // The same unit returns 1 without querying, and srcUnitId must not be null.
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        // The filter accepts both material-specific and generic rates, with no ordering, so if
        // both exist the rate comes from whichever row queryOne returns.
        filter.and(new QFilter("material", "=", materialId).or("material", "is null", null));
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "rate", filter.toArray());
        return conv == null ? null : conv.getBigDecimal("rate");
    }
}
