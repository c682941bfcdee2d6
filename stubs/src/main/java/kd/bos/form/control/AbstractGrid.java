// Stand-in for the platform's grid control: its selected rows; selecting a row focuses it in the model.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = new int[] {row};
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
    }
}
