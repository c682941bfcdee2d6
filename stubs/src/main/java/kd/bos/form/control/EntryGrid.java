// Stand-in for the platform's entry grid control: binding its rows tells the data-bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The grid shows the rows of its entry. */
    public void bindData(DynamicObjectCollection rows) {
        List<RowDataEntity> bound = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            bound.add(new RowDataEntity(i, rows.get(i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, bound);
        for (EntryGridBindDataListener l : bindListeners) {
            l.entryGridBindData(e);
        }
    }
}
