/*
 * Recomputes base quantity and amount on each billentry row of a generated purchase receipt.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推、反写生成的库存单据补充赋值帮助类
 */
public class SetValueForBotpWBHelper {
    /**
     * 采购入库单按引入逻辑补充赋值：与在单据上录入一样，基本数量由数量、单位换算，金额 = 数量 × 单价
     */
    public static void purInSetValueByImport(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = row.getBigDecimal("qty");
            row.set("baseqty", BillUnitAndQtytHelper.getDesQtyConv(row.getDynamicObject("material"), row.getDynamicObject("unit"), qty,
                    row.getDynamicObject("baseunit")));
            BigDecimal price = row.getBigDecimal("price");
            // Amount stays null if either operand is null; otherwise qty 3 × price 2.50 gives
            // 7.50, whose scale is the sum of both scales.
            row.set("amount", qty == null || price == null ? null : qty.multiply(price));
        }
    }
}
