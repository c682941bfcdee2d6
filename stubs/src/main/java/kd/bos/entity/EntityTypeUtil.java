// Stand-in for the platform's filter-column builder: one column per simple field; number and name
// of each reference, and of the references held by the referenced entity; entry fields unless only
// head fields are asked for; flex fields only when asked for.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import standin.Metadata;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, parameter.getEntityType(), parameter);
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type,
            GetFilterFieldsParameter parameter) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (!parameter.isOnlyMainEntityField()) {
                    addColumns(columns, ((EntryProp) p).getDynamicCollectionItemPropertyType(), parameter);
                }
            } else if (p instanceof BasedataProp) {
                addReference(columns, (BasedataProp) p, p.getName(), parameter, true);
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                columns.add(column(p.getName()));
            }
        }
    }

    private static void addReference(List<Map<String, Object>> columns, BasedataProp p, String name,
            GetFilterFieldsParameter parameter, boolean deep) {
        if (p instanceof FlexProp && !parameter.isNeedFlexField()) {
            return;
        }
        columns.add(column(name + ".number"));
        columns.add(column(name + ".name"));
        String ref = p.getBaseEntityId();
        if (deep && !(p instanceof ItemClassProp) && Metadata.exists(ref)) {
            for (IDataEntityProperty sub : EntityMetadataCache.getDataEntityType(ref).getProperties()) {
                if (sub instanceof BasedataProp) {
                    addReference(columns, (BasedataProp) sub, name + "." + sub.getName(), parameter, false);
                }
            }
        }
    }

    private static Map<String, Object> column(String fieldName) {
        return Collections.<String, Object>singletonMap("fieldName", fieldName);
    }
}
