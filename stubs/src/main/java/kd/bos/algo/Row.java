// Stand-in for the platform's row of a data set: values by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.getBigDecimal(field);
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }
}
