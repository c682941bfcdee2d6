// Stand-in for the platform's date edit: the range of dates it offers is recorded.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date date) {
        record("min date " + new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    public void setMaxDate(Date date) {
        record("max date " + new SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
