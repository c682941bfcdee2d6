// Stand-in for the platform's multi-select base-data field: its value is a collection of rows, each
// holding one chosen record in "fbasedataid" (the row's id is the record's pk). It takes the pks as
// an array, a list or a text "1,2".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    /** The field's rows are of a type holding the chosen record of the entity. */
    public void setBaseEntityId(String entity) {
        DynamicObjectType item = new DynamicObjectType(getName());
        LongProp id = new LongProp();
        id.setName("id");
        item.addProperty(id);
        BasedataProp chosen = new BasedataProp();
        chosen.setName("fbasedataid");
        chosen.setBaseEntityId(entity);
        item.addProperty(chosen);
        setDynamicCollectionItemPropertyType(item);
    }

    @Override
    public void setValue(DynamicObject obj, Object value) {
        List<Object> pks = new ArrayList<>();
        if (value instanceof String) {
            pks.addAll(Arrays.asList(((String) value).isEmpty() ? new String[0] : ((String) value).split(",")));
        } else if (value instanceof Object[]) {
            pks.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            pks.addAll((Collection<?>) value);
        } else if (value != null) {
            pks.add(value);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), obj);
        for (Object pk : pks) {
            DynamicObject row = pk instanceof DynamicObject && ((DynamicObject) pk).containsProperty("fbasedataid") ? (DynamicObject) pk
                    : new DynamicObject(getDynamicCollectionItemPropertyType());
            if (row != pk) {
                row.set("fbasedataid", pk);
                row.set("id", row.getDynamicObject("fbasedataid") == null ? null : row.getDynamicObject("fbasedataid").getPkValue());
            }
            rows.add(row);
        }
        super.setValue(obj, rows);
    }
}
