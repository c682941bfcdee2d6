// Stand-in for the platform's entity metadata cache: types come from the metadata files, and a bill's operations from its metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }

    /**
     * The operations of a bill (key, name): the host's save, submit, audit, unaudit and delete, and
     * those its metadata names (newRowOps, deleteRowOps, statusOps), named by their keys.
     */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        Map<String, String> names = new LinkedHashMap<>();
        String[] standard = {"save", "保存", "submit", "提交", "audit", "审核", "unaudit", "反审核", "delete", "删除"};
        for (int i = 0; i < standard.length; i += 2) {
            names.put(standard[i], standard[i + 1]);
        }
        Metadata meta = Metadata.of(number);
        for (String key : meta.newRowOps.keySet()) {
            names.put(key, key);
        }
        for (String key : meta.deleteRowOps.keySet()) {
            names.put(key, key);
        }
        for (String key : meta.statusOps.keySet()) {
            names.put(key, key);
        }
        List<Map<String, Object>> operations = new ArrayList<>();
        for (Map.Entry<String, String> name : names.entrySet()) {
            Map<String, Object> operation = new LinkedHashMap<>();
            operation.put("key", name.getKey());
            operation.put("name", name.getValue());
            operations.add(operation);
        }
        return operations;
    }
}
