/*
 * Builds list filters for configuration-code and track-number lookups.
 */
package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;

/**
 * 库存单据帮助类
 */
public class InvBillHelper {
    /**
     * 物料的配置号（bd_configuredcode）；没有物料时没有可选的配置号
     */
    public static QFilter getConfigureCodeFilter(Object materialMasterId) {
        // With no material, 0 is used so that the lookup is still filtered by material rather than
        // left open.
        return new QFilter("material", "=", materialMasterId == null ? 0L : materialMasterId);
    }

    /**
     * 启用的跟踪号（bd_tracknumber）
     */
    public static QFilter getTrackNumberFilter() {
        return new QFilter("enable", "=", Boolean.TRUE);
    }
}
