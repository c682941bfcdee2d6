/*
 * Small accessors on material records: one maps inventory info to its master, the other tests
 * whether shelf-life dates can be computed.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料帮助类
 */
public class MaterialHelper {
    /**
     * 物料库存信息对应的物料主档
     */
    public static DynamicObject getMaterialByMatBiz(DynamicObject materialInvInfo) {
        return materialInvInfo == null ? null : materialInvInfo.getDynamicObject("masterid");
    }

    /**
     * 物料库存信息是否按保质期推算日期（由生产日期推算到期日期，或反之）：启用保质期管理且设置了保质期
     */
    public static boolean isCalShelflife(DynamicObject matInvInfo, boolean fromProduceDate) {
        // Null info, shelf-life management turned off, or a shelf life of 0 or less all give
        // false.
        return matInvInfo != null && matInvInfo.getBoolean("enableshelflifemgr") && matInvInfo.getInt("shelflife") > 0;
    }
}
