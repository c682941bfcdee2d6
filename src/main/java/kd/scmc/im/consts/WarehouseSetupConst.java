/*
 * Supplies the localized warning for selected records that are already enabled, loaded through
 * ResManager on each call.
 */
package kd.scmc.im.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 库存启用常量
 */
public class WarehouseSetupConst {
    /**
     * 所选记录已启用时的提示
     */
    public static String getSETUPSTATUSYESMSG() {
        return ResManager.loadKDString("所选记录中有已启用的，请选择未启用的记录。", "WarehouseSetupConst_0", "scmc-im-business");
    }
}
