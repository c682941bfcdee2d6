// Stand-in for the platform's row of a data set: values by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : Long.valueOf(v.toString());
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : Integer.valueOf(v.toString());
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String field) {
        return (Date) values.get(field);
    }

    /** The row's values by field, in the order of the data set's fields. */
    public Map<String, Object> toMap() {
        return values;
    }
}
