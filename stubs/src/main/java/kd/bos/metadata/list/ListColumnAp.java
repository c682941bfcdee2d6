// Stand-in for the platform's design of a list column: the field it shows (its key) and its caption.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<Object> {
    public String getListFieldId() {
        return getKey();
    }
}
