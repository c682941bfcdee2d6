// Stand-in for the platform's integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    protected Object convert(Object value) {
        Object n = toNumber(value);
        return n instanceof Number ? (Object) ((Number) n).intValue() : n;
    }
}
