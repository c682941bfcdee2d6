// Stand-in for the platform's design metadata of an entity: a field design per field of the entity and
// of its entries (a bill-type reference is a bill-type field, another reference a base-data field).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(String number) {
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(number).getAllFields().values()) {
            Field<?> field;
            if (p instanceof BasedataProp) {
                String base = ((BasedataProp) p).getBaseEntityId();
                BasedataField basedata = "bos_billtype".equals(base) ? new BillTypeField() : new BasedataField();
                basedata.setBaseEntityId(base);
                field = basedata;
            } else {
                field = new Field<Object>();
            }
            field.setEntityNumber(number);
            field.setKey(p.getName());
            field.setName(p.getDisplayName());
            items.add(field);
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item.getKey().equals(key)) {
                return (Field<?>) item;
            }
        }
        return null;
    }
}
