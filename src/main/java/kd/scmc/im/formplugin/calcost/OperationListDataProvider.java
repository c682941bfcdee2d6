/*
 * List data provider that lets the base class load a page, then replaces each row's stored
 * operation key with that operation's display name. The name comes from the operation metadata of
 * the entity whose number is in the row's imbill column. Rows lacking either column, or with a
 * blank imbill, keep their value.
 */
package kd.scmc.im.formplugin.calcost;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 单位成本配置列表数据：操作列显示归属单据（imbill，主键即单据标识）中该操作的名称
 */
public class OperationListDataProvider extends ListDataProvider {
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            if (!row.containsProperty("operation") || !row.containsProperty("imbill") || StringUtils.isBlank(row.get("imbill"))) {
                continue;
            }
            for (Map<String, Object> operation : EntityMetadataCache.getDataEntityOperate(row.getString("imbill"))) {
                if (operation.get("key").equals(row.get("operation"))) {
                    row.set("operation", operation.get("name"));
                }
            }
        }
        return rows;
    }
}
