// Stand-in for the platform's base-data edit: its F7 list asks the listeners (each once) for its filters first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** A person opens the F7 list. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : f7Listeners) {
            l.beforeF7Select(e);
        }
    }
}
