// Stand-in for the platform's click listener of a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject e);
}
