// Stand-in for the platform's listener of rows selected in a grid; the stand-in sends it nothing.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
