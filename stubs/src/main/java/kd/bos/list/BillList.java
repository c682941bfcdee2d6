// Stand-in for the platform's bill list control: the listed entity and the rows a person selected.
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import standin.Metadata;

public class BillList extends Control {
    /** Whether all rows of the list are selected. */
    public static class EntryState {
        private boolean selectAllRows;

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final EntryState entryState = new EntryState();

    public MainEntityType getEntityType() {
        return Metadata.entityType(((ListShowParameter) getView().getFormShowParameter()).getBillFormId());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
