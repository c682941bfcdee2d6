// Stand-in for the platform's base-data (reference) field: holds the referenced data entity, kept as
// its pk (readable as "<name>_id") and loaded from the store when first read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import standin.Store;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private IDataEntityProperty refIdProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The property "<name>_id" that holds the pk of the referenced data entity. */
    public IDataEntityProperty getRefIdProp() {
        if (refIdProp == null) {
            DynamicSimpleProperty idProp = new DynamicSimpleProperty();
            idProp.setName(getName() + "_id");
            refIdProp = idProp;
        }
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        ((DynamicSimpleProperty) getRefIdProp()).setName(refIdPropName);
    }

    /** The type of the referenced entity (the stand-in takes it from the base entity id). */
    public void setComplexType(DynamicObjectType complexType) {
        this.baseEntityId = complexType == null ? baseEntityId : complexType.getName();
    }

    /** The entity the value of this field belongs to in the given data entity. */
    public String getBaseEntityId(DynamicObject obj) {
        return baseEntityId;
    }

    @Override
    public Object getValue(DynamicObject obj) {
        Object pk = obj.getDataStorage().get(key() + "_id");
        DynamicObject loaded = (DynamicObject) obj.getDataStorage().get(key());
        String entity = getBaseEntityId(obj);
        if (pk == null || entity == null || entity.isEmpty()) {
            return null;
        }
        if (loaded == null || !entity.equals(loaded.getDataEntityType().getName())) {
            loaded = Store.get().find(entity, pk);
            obj.getDataStorage().put(key(), loaded);
        }
        return loaded;
    }

    @Override
    public void setValue(DynamicObject obj, Object value) {
        boolean isObject = value instanceof DynamicObject;
        obj.getDataStorage().put(key(), isObject ? value : null);
        obj.getDataStorage().put(key() + "_id", isObject ? ((DynamicObject) value).getPkValue() : toNumber(value));
    }
}
