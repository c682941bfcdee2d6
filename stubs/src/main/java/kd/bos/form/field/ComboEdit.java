// Stand-in for the platform's edit control of a combo field: its options can be set at run time.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        record("combo items " + items);
    }
}
