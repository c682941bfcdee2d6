// Stand-in for the platform's design of a field in a form layout.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/**
 * Only the field design can be read back; the other three flags are only stored.
 */
public class FieldAp extends ControlAp<Object> {
    private Field<?> field;
    private boolean fireUpdEvt;
    private boolean f7MultipleSelect;
    private boolean quickAddNew;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }
}
