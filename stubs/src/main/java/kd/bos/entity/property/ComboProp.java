// Stand-in for the platform's combo (drop-down) field: holds the item value as text.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    protected Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
