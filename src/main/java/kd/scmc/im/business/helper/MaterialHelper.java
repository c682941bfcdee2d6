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
}
