// Stand-in for a sibling module's builder of a column tree: the entity's head fields and its entries
// with their fields (sub-entries inside their entry), as the strategy offers them, as JSON nodes
// {id, text, children}. A field's id is its key ("entry.field" in an entry), an entry's its key; the
// text is the caption (an entry field's: "entry caption.field caption").
package kd.scmc.sbs.business.common.colsAssist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetaHelper {
    private final IColsSelectStrategy strategy;
    private final String entityNumber;

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    public String buildTree2JSON() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return JSON.toJSONString(new Object[] {node(type.getName(), type.getName(), children(type, null, null))});
    }

    private List<Object> children(DynamicObjectType type, String entryKey, String entryCaption) {
        List<Object> nodes = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String caption = p.getDisplayName().getLocaleValue();
            if (p instanceof DynamicCollectionProperty) {
                if (strategy.isShowEntry(p.getName())) {
                    nodes.add(node(p.getName(), caption, children(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), p.getName(), caption)));
                }
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                String key = entryKey == null ? p.getName() : entryKey + "." + p.getName();
                if (strategy.isShowField(key, p)) {
                    nodes.add(node(key, entryCaption == null ? caption : entryCaption + "." + caption, null));
                }
            }
        }
        return nodes;
    }

    private static Map<String, Object> node(String id, String text, List<Object> children) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", id);
        node.put("text", text);
        if (children != null) {
            node.put("children", children);
        }
        return node;
    }
}
