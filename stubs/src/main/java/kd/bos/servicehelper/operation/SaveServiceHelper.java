// Stand-in for the platform's save service: writes the data entities to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.get().save((DynamicObject) obj);
        }
        return dataEntities;
    }

    /** The save operation of the entity (see OperationServiceHelper). */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityName, DynamicObject[] dataEntities,
            kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.get().save(obj);
        }
        return dataEntities;
    }
}
