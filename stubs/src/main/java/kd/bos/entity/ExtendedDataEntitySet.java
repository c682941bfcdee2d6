// Stand-in for the platform's set of the target bills of a push, by entity key: the bills under the
// target's number; an entry's key gives the rows of that entry in all the bills, with the source
// rows that built them.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();
    private final Map<DynamicObject, Object> rowSources = new IdentityHashMap<>();

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = entities.get(entityKey);
        if (found != null) {
            return found.toArray(new ExtendedDataEntity[0]);
        }
        found = new ArrayList<>();
        for (List<ExtendedDataEntity> bills : entities.values()) {
            for (ExtendedDataEntity bill : bills) {
                if (!bill.getDataEntity().containsProperty(entityKey)) {
                    continue;
                }
                List<DynamicObject> rows = bill.getDataEntity().getDynamicObjectCollection(entityKey);
                for (int i = 0; i < rows.size(); i++) {
                    ExtendedDataEntity row = new ExtendedDataEntity(rows.get(i), bill.getDataEntityIndex(), i);
                    if (rowSources.containsKey(rows.get(i))) {
                        row.setValue("ConvertSource", rowSources.get(rows.get(i)));
                    }
                    found.add(row);
                }
            }
        }
        return found.toArray(new ExtendedDataEntity[0]);
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> dataEntities) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(dataEntities);
    }

    /** The engine records the source rows of a target entry row. */
    public void setRowSource(DynamicObject row, List<DynamicObject> sourceRows) {
        rowSources.put(row, sourceRows);
    }

    public Object getRowSource(DynamicObject row) {
        return rowSources.get(row);
    }
}
