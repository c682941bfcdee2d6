// Stand-in for the platform's business data service over the store: whole data entities (every
// field, whatever the select list names), as copies.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.get().select(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The order is ignored, so rows come in the store's order, whereas the platform sorts them by
     * orderBy.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters);
    }

    /** A new data entity of the entity, not saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * Here top takes the first rows in the store's order because orderBy is ignored; the platform
     * sorts by orderBy first and then takes the top rows.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Store.get().select(entityName, filters);
        return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.get().select(type.getName(), new QFilter("id", "in", pks)).toArray(new DynamicObject[0]);
    }

    /** The stand-in's data entities hold their references already. */
    public static void loadRefence(Object[] objs, kd.bos.dataentity.metadata.IDataEntityType type) {
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /**
     * The store is read directly with no cache, and when several rows match, the first one comes
     * back.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(Store.get().select(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(Store.get().select(entityName, new QFilter("id", "in", pks)));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
