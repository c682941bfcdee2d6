// Stand-in for the base-data module's entity parsing (a sibling module): a bill's field tree, with a
// node "billhead" for the head's fields and one for each entry, fields as "<node>.<field>"; the full
// caption of a field is "<entry>.<field>", or the field for a head field.
package kd.bd.sbd.business.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getType();
        TreeNode root = new TreeNode(type.getName(), type.getName());
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            String nodeId = entity.getValue() == type ? "billhead" : entity.getKey();
            TreeNode node = new TreeNode(nodeId, nodeId);
            for (String field : entity.getValue().getFields().keySet()) {
                node.addChild(new TreeNode(nodeId + "." + field, field));
            }
            root.addChild(node);
        }
        return root;
    }

    public static String buildPropFullCaption(MainEntityType type, String fieldKey) {
        IDataEntityProperty p = type.findProperty(fieldKey);
        String entity = p == null ? null : ((DynamicProperty) p).getParent().getName();
        return entity == null || entity.equals(type.getName()) ? fieldKey : entity + "." + fieldKey;
    }
}
