// Stand-in for the platform's date field: a text "yyyy-MM-dd" (or a time in milliseconds) is read as that date.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateTimeProp extends FieldProp {
    @Override
    protected Object convert(Object value) {
        try {
            if (value instanceof Number) {
                return new java.util.Date(((Number) value).longValue());
            }
            return value instanceof String ? new SimpleDateFormat("yyyy-MM-dd").parse((String) value) : value;
        } catch (ParseException e) {
            throw new IllegalArgumentException("no date: " + value, e);
        }
    }
}
