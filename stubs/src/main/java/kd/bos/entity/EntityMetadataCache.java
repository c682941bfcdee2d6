// Stand-in for the platform's entity metadata cache: types come from the metadata files, and a bill's operations from its metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }

    /**
     * The operations of a bill (key, name, type): the host's save, submit, audit, unaudit and delete, and
     * those its metadata names (newRowOps, deleteRowOps, statusOps, and operations with their type,
     * parameter as {"parameter": JSON text} and permission item).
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
        for (String key : meta.operations.keySet()) {
            names.put(key, key);
        }
        List<Map<String, Object>> operations = new ArrayList<>();
        for (Map.Entry<String, String> name : names.entrySet()) {
            Map<String, Object> operation = new LinkedHashMap<>();
            JSONObject defined = meta.operations.getOrDefault(name.getKey(), new JSONObject());
            operation.put("key", name.getKey());
            operation.put("name", name.getValue());
            operation.put("type", defined.getOrDefault("type", name.getKey()));
            if (defined.containsKey("parameter")) {
                operation.put("parameter", Collections.singletonMap("parameter", defined.getJSONObject("parameter").toJSONString()));
            }
            operation.put("permission", defined.getString("permission"));
            operations.add(operation);
        }
        return operations;
    }
}
