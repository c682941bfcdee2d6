// Stand-in for the platform's collection property: an entry whose rows are of the item type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getValue(DynamicObject obj) {
        Object rows = obj.getDataStorage().get(key());
        if (rows == null) {
            rows = new DynamicObjectCollection(itemType, obj);
            obj.getDataStorage().put(key(), rows);
        }
        return rows;
    }

    /** The entry takes the given rows as its own. */
    @Override
    @SuppressWarnings("unchecked")
    public void setValue(DynamicObject obj, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
        if (value != null) {
            rows.addAll((Collection<DynamicObject>) value);
        }
        obj.getDataStorage().put(key(), rows);
    }
}
