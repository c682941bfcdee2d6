// Stand-in for the platform's check-box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    protected Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }
}
