// Stand-in for the platform's ORM: a new data entity of an entity, or one that refers to the record of
// a pk (the stored record when the store holds it).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Metadata;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entityType(entityName));
    }

    public DynamicObject newDynamicObject(String entityName, Object pk) {
        DynamicObject stored = Store.get().find(entityName, pk);
        return stored != null ? stored : new DynamicObject(Metadata.entityType(entityName), pk);
    }
}
