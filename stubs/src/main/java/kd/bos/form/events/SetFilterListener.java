// Stand-in for the platform's listener that adds filters each time a list control loads.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
