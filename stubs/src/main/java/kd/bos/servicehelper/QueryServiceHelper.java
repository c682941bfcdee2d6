// Stand-in for the platform's query service over the store: flat rows named by the select list, in the
// order asked for ("field desc, other"), else in the store's order; a negative top is no limit.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.get().query(entityName, selectFields, filters);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        sort(rows, orderBy);
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> by = Comparator.comparing(row -> (Comparable) row.get(words[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            by = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? by.reversed() : by;
            order = order == null ? by : order.thenComparing(by);
        }
        rows.sort(order);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        List<DynamicObject> rows = Store.get().select(entityName, filters);
        sort(rows, orderBy);
        for (DynamicObject row : rows) {
            if (top < 0 || pks.size() < top) {
                pks.add(row.getPkValue());
            }
        }
        return pks;
    }

    /** Whether the store holds the data entity of the pk. */
    public static boolean exists(String entityName, Object pk) {
        return pk != null && Store.get().find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.get().select(entityName, filters).isEmpty();
    }
}
