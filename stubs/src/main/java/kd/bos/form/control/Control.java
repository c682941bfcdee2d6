// Stand-in for the platform's control of a form; what it shows is recorded on the stand-in view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    protected void record(String what) {
        ((standin.View) view).record(key + ": " + what);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A person clicks the control. */
    public void click() {
        for (ClickListener l : clickListeners) {
            l.click(new EventObject(this));
        }
    }
}
