// Stand-in for the platform's tree builder: an entity's properties as a tree, entries with their fields.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    /**
     * The option is ignored here and every property goes into the tree, whereas the platform's
     * builder applies the option.
     */
    public static TreeNode buildDynamicPropertyTree(DynamicObjectType type, PropTreeBuildOption option) {
        TreeNode node = new TreeNode(type.getName(), type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            node.addChild(p instanceof DynamicCollectionProperty
                    ? buildDynamicPropertyTree(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), option)
                    : new TreeNode(p.getName(), p.getName()));
        }
        return node;
    }
}
