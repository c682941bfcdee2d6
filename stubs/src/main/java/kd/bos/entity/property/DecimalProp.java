// Stand-in for the platform's decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    protected Object convert(Object value) {
        Object n = toNumber(value);
        return n instanceof Number && !(n instanceof BigDecimal) ? new BigDecimal(n.toString()) : n;
    }
}
