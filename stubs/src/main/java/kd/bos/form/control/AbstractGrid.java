// Stand-in for the platform's grid control: its selected rows and its focused cell; selecting rows
// focuses one of them in the model.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    /** The focused column and how the grid shows its rows. */
    public static class GridState {
        private String focusField;
        private EntryViewType entryViewType = EntryViewType.ListView;

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }

        public EntryViewType getEntryViewType() {
            return entryViewType;
        }
    }

    private int[] selectRows = new int[0];
    private final GridState entryState = new GridState();

    public int[] getSelectRows() {
        return selectRows;
    }

    public GridState getEntryState() {
        return entryState;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }
}
