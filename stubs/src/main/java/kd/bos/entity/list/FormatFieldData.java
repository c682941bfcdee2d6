// Stand-in for the platform's value of a list cell and the text it shows.
package kd.bos.entity.list;

public class FormatFieldData {
    private final Object fieldValue;
    private Object fieldValueDesc;

    public FormatFieldData(Object fieldValue, Object fieldValueDesc) {
        this.fieldValue = fieldValue;
        this.fieldValueDesc = fieldValueDesc;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public Object getFieldValueDesc() {
        return fieldValueDesc;
    }

    public void setFieldValueDesc(Object fieldValueDesc) {
        this.fieldValueDesc = fieldValueDesc;
    }
}
