/*
 * Derives the default column order for inventory query field mappings.
 */
package kd.scmc.im.business.helper.invquery;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 库存查询帮助类
 */
public class InvqueryHelper {
    /**
     * 字段映射的默认返回顺序：即时库存（im_inv_realbalance）字段在其字段中的次序（从 1 起）；不是即时库存字段时为 0
     */
    public static int getDefaultReturnOrder(String invAccField) {
        MainEntityType balance = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
        int order = 0;
        for (IDataEntityProperty property : balance.getFields().values()) {
            // Position follows getFields iteration order, so the third field returns 3; the
            // metadata is scanned anew on each call.
            order++;
            if (property.getName().equals(invAccField)) {
                return order;
            }
        }
        return 0;
    }
}
