// Stand-in for the platform's ORM utilities: a copy of a data entity with its entries.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrmUtils {
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = Store.copy(obj);
        if (clearPrimaryKey) {
            copy.set("id", null);
        }
        return copy;
    }
}
