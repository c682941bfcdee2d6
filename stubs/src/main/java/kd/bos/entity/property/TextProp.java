// Stand-in for the platform's text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    protected Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
