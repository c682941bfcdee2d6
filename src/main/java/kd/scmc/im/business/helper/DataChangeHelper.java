/*
 * Lets a caller set one field without its change cascading. A per-thread flag is switched for the
 * length of the set, and change handlers read it.
 */
package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 值更新帮助类：triggerChangeEventLocal 为 FALSE 时，插件不做值更新的联动处理。
 */
public class DataChangeHelper {
    /**
     * Starts as TRUE on every thread, so changes cascade unless setValue turns it off.
     */
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = ThreadLocal.withInitial(() -> Boolean.TRUE);

    /**
     * 设置字段值，triggerChangeEvent 指明本次值更新是否联动
     */
    public static void setValue(IDataModel model, String key, Object value, int row, boolean triggerChangeEvent) {
        Boolean old = triggerChangeEventLocal.get();
        triggerChangeEventLocal.set(triggerChangeEvent);
        try {
            model.setValue(key, value, row);
        } finally {
            // Restoring the previous value, not TRUE, keeps nested calls correct and resets the
            // flag even when setValue throws.
            triggerChangeEventLocal.set(old);
        }
    }
}
