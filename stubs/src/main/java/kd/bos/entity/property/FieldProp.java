// Stand-in for the platform's field property, the base of the typed fields.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    /** A field's value is copied to a copied row and may be batch-filled. */
    public boolean isCopyable() {
        return true;
    }

    public boolean isMultiFillable() {
        return true;
    }

    protected static Object toNumber(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                BigDecimal d = new BigDecimal((String) value);
                return d.scale() <= 0 ? (Object) d.longValueExact() : d;
            } catch (NumberFormatException | ArithmeticException e) {
                return value;
            }
        }
        return value;
    }
}
