// Stand-in for the platform's data set: an in-memory set of rows. filter takes one condition
// "FIELD OP VALUE" (=, !=, >, >=, <, <=); groupBy(fields).sum(field)/count().finish() sums or counts per
// group; join(other, type).on(a, b).select(left, right).finish() joins on fields of each. Its rows are
// read by iterating or with hasNext/next.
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
    private int cursor;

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

    /** A join with another data set, on fields of each. */
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** The fields of the rows (those of the first row; none when empty). */
    public RowMeta getRowMeta() {
        List<Field> fields = new ArrayList<>();
        if (!rows.isEmpty()) {
            rows.get(0).toMap().keySet().forEach(f -> fields.add(new Field(f, DataType.StringType)));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** Whether a row is left to read with next. */
    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    List<Row> rows() {
        return rows;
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
