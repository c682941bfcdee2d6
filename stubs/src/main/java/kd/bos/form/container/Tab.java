// Stand-in for the platform's tab control: its pages, and the page shown.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String pageKey) {
        record("active " + pageKey);
    }

    /** A person selects a page. */
    public void select(String pageKey) {
        TabSelectEvent e = new TabSelectEvent(this, pageKey);
        for (TabSelectListener l : listeners) {
            l.tabSelected(e);
        }
    }
}
