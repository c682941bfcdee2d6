// Stand-in for the platform's editor of a range of two time fields: a date range's start and end.
package kd.bos.form.field;

public class TimeRangeEdit extends DateRangeEdit {
}
