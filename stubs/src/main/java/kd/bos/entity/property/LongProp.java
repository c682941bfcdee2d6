// Stand-in for the platform's long integer field (ids).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    protected Object convert(Object value) {
        Object n = toNumber(value);
        return n instanceof Number ? (Object) ((Number) n).longValue() : n;
    }
}
