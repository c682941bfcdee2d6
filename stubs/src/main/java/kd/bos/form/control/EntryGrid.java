// Stand-in for the platform's entry grid control: binding its rows tells the data-bind listeners, and a
// clicked row is selected and told to the row-click listeners (each once).
package kd.bos.form.control;

import kd.bos.entity.EntityType;
import kd.bos.form.BindingContext;
import kd.bos.form.field.FieldEdit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** The edits of the entry's fields (its columns). */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntityType entry = getView().getModel().getDataEntityType().getAllEntities().get(getKey());
        for (String field : entry.getFields().keySet()) {
            Control c = getView().getControl(field);
            if (c instanceof FieldEdit) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    /** The grid shows its entry's rows of the bound data entity. */
    public void bindData(BindingContext context) {
        bindData(getView().getModel().getEntryEntity(getKey()));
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

    /** The stand-in shows cells as they change: stopping the cell updates changes nothing. */
    public void setStopUpdateCell(boolean stop) {
    }

    /** A person clicks a row of the grid. */
    public void clickRow(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : rowClickListeners) {
            l.entryRowClick(e);
        }
    }
}
