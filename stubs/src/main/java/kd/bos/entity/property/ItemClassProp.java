// Stand-in for the platform's item-class field: a reference whose entity is named by the value of
// a type field of the same row (the base entity id names that type field).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    @Override
    public String getBaseEntityId(DynamicObject obj) {
        return obj.getString(getBaseEntityId());
    }
}
