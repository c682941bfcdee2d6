// Stand-in for the platform's ORM utilities: a copy of a data entity with its entries, the pks of the
// entity and of its entry rows cleared when asked.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import standin.Store;

public class OrmUtils {
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = Store.copy(obj);
        if (clearPrimaryKey) {
            clearPrimaryKeys(copy);
        }
        return copy;
    }

    private static void clearPrimaryKeys(DynamicObject obj) {
        obj.set("id", null);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    clearPrimaryKeys(row);
                }
            }
        }
    }
}
