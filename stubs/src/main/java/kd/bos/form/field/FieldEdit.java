// Stand-in for the platform's edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    /** The field the edit shows. */
    public String getFieldKey() {
        return getKey();
    }

    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    public void setMustInput(boolean mustInput) {
        record("must input " + mustInput);
    }
}
