// The stand-in's in-memory database: the rows of each entity number, loaded from data files
// ({"bd_material": [{"id": 1, "number": "M1"}]}, references by pk, entries as arrays of rows) and
// read and written by the platform's service helpers. Callers always get copies.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.orm.query.QFilter;

public class Store {
    private static Store instance = new Store();
    private final Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    private long lastId = 100000000L;

    public static Store get() {
        return instance;
    }

    /** Starts again with an empty store. */
    public static void reset() {
        instance = new Store();
    }

    public synchronized long newId() {
        return ++lastId;
    }

    /** The store as it is now, for a later restore (the rows are kept as copies, so the tables suffice). */
    public Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
    }

    public void load(String file) throws IOException {
        loadJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject obj = Metadata.entityType(entity).createInstance();
                fill(obj, (JSONObject) row);
                save(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object sub : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) sub);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    /** Writes a copy of the data entity (which is then from the database); a missing id (and entry row id) is generated first. */
    public void save(DynamicObject obj) {
        assignIds(obj);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof CreateDateProp && obj.get(p.getName()) == null) {
                obj.set(p.getName(), System.currentTimeMillis());
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        tables.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(obj.getPkValue(), copy(obj));
    }

    /** Gives a missing id (and entry row id) of a data entity a new one. */
    public void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table != null && table.remove(key(pk)) != null;
    }

    public DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        DynamicObject obj = table == null ? null : table.get(key(pk));
        DynamicObject found = obj == null ? null : copy(obj);
        if (found != null) {
            found.getDataEntityState().setFromDatabase(true);
        }
        return found;
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number || pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf(pk.toString());
        }
        return pk;
    }

    /** Copies of the rows of the entity that pass all the filters, in the order they were written. */
    public List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : rows(entity)) {
            if (passes(obj, Collections.<String, DynamicObject>emptyMap(), filters)) {
                result.add(copy(obj));
            }
        }
        return result;
    }

    private List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table == null ? Collections.<DynamicObject>emptyList() : new ArrayList<>(table.values());
    }

    /**
     * Flat rows named by the select list ("material.number as mnum", "material.name mname", "billentry.qty"): one row per
     * row of each entry that the select list names (one row with empty entry columns when it has
     * none). References give their pk, texts their string.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter... filters) {
        List<String[]> fields = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+|\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String name = parts.length > 1 ? parts[1] : parts[0];
            fields.add(new String[] {parts[0], name});
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(name);
            rowType.addProperty(p);
            entryPath(Metadata.entityType(entity), parts[0], entries);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : rows(entity)) {
            for (Map<String, DynamicObject> pinned : expand(obj, entries)) {
                if (passes(obj, pinned, filters)) {
                    DynamicObject row = result.addNew();
                    for (String[] f : fields) {
                        List<Object> values = resolve(obj, f[0], pinned);
                        row.set(f[1], values.isEmpty() ? null : values.get(0));
                    }
                }
            }
        }
        return result;
    }

    /** Adds the entries (and sub-entries, as "entry.subentry") that the property path passes through. */
    private static void entryPath(DynamicObjectType type, String path, List<String> entries) {
        String prefix = "";
        for (String seg : path.split("\\.")) {
            DynamicProperty p = type.getProperty(seg);
            if (!(p instanceof DynamicCollectionProperty)) {
                return;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (!entries.contains(prefix)) {
                entries.add(prefix);
            }
            type = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<String, DynamicObject>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = entry.lastIndexOf('.');
            for (Map<String, DynamicObject> pinned : result) {
                DynamicObject holder = dot < 0 ? obj : pinned.get(entry.substring(0, dot));
                List<DynamicObject> rows = holder == null ? Collections.<DynamicObject>emptyList()
                        : holder.getDynamicObjectCollection(entry.substring(dot + 1));
                if (rows.isEmpty()) {
                    next.add(pinned);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> more = new HashMap<>(pinned);
                    more.put(entry, row);
                    next.add(more);
                }
            }
            result = next;
        }
        return result;
    }

    private static boolean passes(DynamicObject obj, Map<String, DynamicObject> pinned, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> resolve(obj, path, pinned))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The values a data entity holds under a property path: references are followed, an entry gives
     * all its rows unless one is pinned. A number or a quoted text in place of a path is itself
     * ("1" = 2, "'1'" != "'1'").
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> pinned) {
        List<Object> values = new ArrayList<>();
        if (path.matches("\\d+|'[^']*'")) {
            values.add(path);
            return values;
        }
        values.add(obj);
        String entryPath = "";
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            List<Object> next = new ArrayList<>();
            String key = entryPath.isEmpty() ? seg : entryPath + "." + seg;
            boolean entered = false;
            for (Object v : values) {
                if (!(v instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject o = (DynamicObject) v;
                DynamicProperty p = o.getDataEntityType().getProperty(seg);
                if (p instanceof DynamicCollectionProperty) {
                    entered = true;
                    DynamicObject row = pinned.get(key);
                    next.addAll(row != null ? Collections.singletonList(row) : o.getDynamicObjectCollection(seg));
                } else {
                    // a reference at the end of the path gives its pk, as a column would
                    next.add(i == segs.length - 1 && p instanceof BasedataProp ? o.get(seg + "_id") : o.get(seg));
                }
            }
            entryPath = entered ? key : entryPath;
            values = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object v : values) {
            result.add(v instanceof LocaleString ? v.toString() : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return result;
    }

    /** The data entity as a data file holds it: references by pk, entries as arrays of rows. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = p instanceof BasedataProp ? obj.get(p.getName() + "_id") : obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            }
            if (v != null && !"seq".equals(p.getName())) {
                json.put(p.getName(), v instanceof LocaleString ? v.toString() : v);
            }
        }
        return json;
    }

    /** A data entity of the type from its data-file form. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, json);
        return obj;
    }

    /** A copy of the data entity and its entries; references keep only their pk and load again. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getDataStorage().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else if (!(v instanceof DynamicObject)) {
                copy.getDataStorage().put(e.getKey(), v);
            }
        }
        return copy;
    }
}
