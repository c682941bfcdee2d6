/*
 * Fills defaults on inventory bills created by push-down: header status and business date, entry
 * inventory status and type from the inventory transaction, and the secondary unit from the
 * material master. Each method fills only fields the target entity has, so bills without them pass
 * through unchanged.
 */
package kd.scmc.im.business.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 下推生成库存单据的赋值帮助类
 */
public class ImBillBotpHelp {
    /** 分录字段与库存事务中列出其可选值的分录 */
    private static final String[][] SCHEME_FIELDS = {{"invstatus", "invstatusentry"}, {"invtype", "invtypeentry"},
            {"outinvstatus", "outinvstatusentry"}, {"outinvtype", "outinvtypeentry"}};

    /**
     * 单头公共字段默认值：单据状态为暂存（A），业务日期为当天（单据有该字段且为空时）
     */
    public static void setDefultVaule(String tgtEntityNumber, DynamicObject bill) {
        // containsProperty guards entities without the field, and a status already set by the
        // conversion is kept.
        if (bill.containsProperty("billstatus") && StringUtils.isBlank(bill.getString("billstatus"))) {
            bill.set("billstatus", "A");
        }
        if (bill.containsProperty("biztime") && bill.get("biztime") == null) {
            bill.set("biztime", TimeServiceHelper.now());
        }
    }

    /**
     * 分录按库存事务补充默认值：为空的库存状态、库存类型（含调出方）取事务列出的第一个；没有事务时不处理
     */
    public static void dealEntryScheme(DynamicObject bill, DynamicObjectCollection rows, DynamicObject invScheme) {
        if (invScheme == null) {
            return;
        }
        // Every row is checked against all four field and scheme-entry pairs in SCHEME_FIELDS.
        for (DynamicObject row : rows) {
            for (String[] field : SCHEME_FIELDS) {
                DynamicObjectCollection schemeRows = invScheme.getDynamicObjectCollection(field[1]);
                // Only empty fields are filled, from the first row of the matching scheme entry.
                // For example, an empty invtype with invtypeentry rows [X, Y] gets X. The column
                // read from the scheme row has the same key as the bill field.
                if (row.containsProperty(field[0]) && row.get(field[0]) == null && !schemeRows.isEmpty()) {
                    row.set(field[0], schemeRows.get(0).get(field[0]));
                }
            }
        }
    }

    /**
     * 分录有辅助单位字段时，辅助单位取物料的辅助单位（auxptyunit）
     */
    public static void setEntryAuxptyUnit(DynamicObject row) {
        // Inventory info is mapped to the material master first, because the secondary unit is
        // read from the master.
        DynamicObject material = MaterialHelper.getMaterialByMatBiz(row.getDynamicObject("material"));
        // An existing secondary unit is overwritten, with null if the material has none.
        if (row.containsProperty("unit2nd") && material != null) {
            row.set("unit2nd", material.getDynamicObject("auxptyunit"));
        }
    }
}
