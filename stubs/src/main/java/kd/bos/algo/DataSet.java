// Stand-in for the platform's data set: an in-memory set of rows. filter takes one condition
// "FIELD OP VALUE" (=, !=, >, >=, <, <=); groupBy(fields).sum(field)/count().finish() sums or counts per
// group; join(other, type).on(a, b).select(left, right).finish() joins on a field of each.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<DynamicObject> values) {
        for (DynamicObject v : values) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (IDataEntityProperty p : v.getDataEntityType().getProperties()) {
                row.put(p.getName(), v.get(p.getName()));
            }
            rows.add(new Row(row));
        }
    }

    private DataSet() {
    }

    /** A data set of the rows, each a map of field to value. */
    public static DataSet of(List<Map<String, Object>> values) {
        DataSet ds = new DataSet();
        for (Map<String, Object> v : values) {
            ds.rows.add(new Row(v));
        }
        return ds;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** The distinct rows. */
    public DataSet distinct() {
        List<Map<String, Object>> values = new ArrayList<>();
        for (Row r : rows) {
            if (!values.contains(r.toMap())) {
                values.add(r.toMap());
            }
        }
        return of(values);
    }

    public DataSet copy() {
        List<Map<String, Object>> values = new ArrayList<>();
        for (Row r : rows) {
            values.add(new LinkedHashMap<>(r.toMap()));
        }
        return of(values);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
    }

    /** The rows from start, at most limit of them. */
    public DataSet limit(int start, int limit) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (Row r : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            values.add(r.toMap());
        }
        return of(values);
    }

    /** A data set per distinct value of the fields. */
    public DataSet[] splitByGroup(String[] fields) {
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Row r : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(r.get(f));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r.toMap());
        }
        List<DataSet> sets = new ArrayList<>();
        for (List<Map<String, Object>> group : groups.values()) {
            sets.add(of(group));
        }
        return sets.toArray(new DataSet[0]);
    }

    /** A join with another data set, on one field of each. */
    public Join join(DataSet other, JoinType type) {
        return new Join(this, other, type);
    }

    /** A join being built: the fields it matches on and the fields it keeps ("field as alias"). */
    public static class Join {
        private final DataSet left;
        private final DataSet right;
        private final JoinType type;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        Join(DataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        public Join on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> values = new ArrayList<>();
            for (Row l : left.rows) {
                List<Row> matches = new ArrayList<>();
                for (Row r : right.rows) {
                    if (l.get(leftField) != null && String.valueOf(l.get(leftField)).equals(String.valueOf(r.get(rightField)))) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty() && type == JoinType.LEFT) {
                    matches.add(null);
                }
                for (Row r : matches) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    pick(row, l, leftFields);
                    pick(row, r, rightFields);
                    values.add(row);
                }
            }
            return of(values);
        }

        private static void pick(Map<String, Object> row, Row from, String[] fields) {
            for (String f : fields) {
                String[] parts = f.trim().split("\\s+as\\s+");
                row.put(parts.length > 1 ? parts[1] : parts[0], from == null ? null : from.get(parts[0]));
            }
        }
    }

    /** The rows grouped by the fields, one row a group. */
    public Grouping groupBy(String[] fields) {
        return new Grouping(this, fields);
    }

    /** A grouping of a data set's rows: the group fields and the sums asked for. */
    public static class Grouping {
        private final Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        private final Map<List<Object>, List<Row>> members = new LinkedHashMap<>();

        Grouping(DataSet ds, String[] fields) {
            for (Row r : ds.rows) {
                List<Object> key = new ArrayList<>();
                Map<String, Object> group = new LinkedHashMap<>();
                for (String f : fields) {
                    key.add(r.get(f));
                    group.put(f, r.get(f));
                }
                groups.putIfAbsent(key, group);
                members.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }

        /** The sum of the field in each group (a missing value counts 0). */
        public Grouping sum(String field) {
            for (Map.Entry<List<Object>, List<Row>> m : members.entrySet()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (Row r : m.getValue()) {
                    sum = r.get(field) == null ? sum : sum.add(r.getBigDecimal(field));
                }
                groups.get(m.getKey()).put(field, sum);
            }
            return this;
        }

        /** The number of rows in each group, as the field "count". */
        public Grouping count() {
            for (Map.Entry<List<Object>, List<Row>> m : members.entrySet()) {
                groups.get(m.getKey()).put("count", m.getValue().size());
            }
            return this;
        }

        public DataSet finish() {
            return of(new ArrayList<>(groups.values()));
        }
    }

    public DataSet filter(String expression) {
        String[] parts = expression.trim().split("\\s+");
        QFilter condition = new QFilter(parts[0], parts[1], parts[2]);
        DataSet ds = new DataSet();
        for (Row r : rows) {
            if (condition.test(path -> Collections.singletonList(r.get(path)))) {
                ds.rows.add(r);
            }
        }
        return ds;
    }
}
