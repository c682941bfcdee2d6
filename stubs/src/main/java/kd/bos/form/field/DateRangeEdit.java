// Stand-in for the platform's editor of a range of two fields; the stand-in builds none, so it names no fields.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
