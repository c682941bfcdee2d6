// Stand-in for the platform's delete service: deletes the store's rows that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int deleted = 0;
        for (DynamicObject obj : Store.get().select(entityName, filters)) {
            deleted += Store.get().delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return deleted;
    }
}
