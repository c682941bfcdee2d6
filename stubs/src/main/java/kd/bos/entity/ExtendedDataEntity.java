// Stand-in for the platform's data entity of a push with extra values: "ConvertSource" holds the
// source rows that built it; other keys are the data entity's own fields.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue(String key) {
        return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        if (key.equals("ConvertSource")) {
            values.put(key, value);
        } else {
            dataEntity.set(key, value);
        }
    }
}
