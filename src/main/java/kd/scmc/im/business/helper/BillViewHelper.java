/*
 * Reads which rows of an entry grid the user is working on, and repaints one child entry row field
 * by field. Both methods work only on the view passed in and keep no state.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 单据视图帮助类
 */
public class BillViewHelper {
    /**
     * 分录当前选中的行；没有选中行时为焦点行，视图中没有该分录时为空数组
     */
    public static int[] getCurrentRowIndexs(IFormView view, String entryKey) {
        // If the key is missing or is not a grid, an empty array is returned instead of failing on
        // the cast.
        if (!(view.getControl(entryKey) instanceof EntryGrid)) {
            return new int[0];
        }
        int[] selectRows = ((EntryGrid) view.getControl(entryKey)).getSelectRows();
        int focusRow = view.getModel().getEntryCurrentRowIndex(entryKey);
        // A selection takes priority over the focus row. For example, selection {} with focus 3
        // gives {3}, and selection {} with focus -1 gives {}.
        return selectRows.length > 0 || focusRow < 0 ? selectRows : new int[] {focusRow};
    }

    /**
     * 刷新子分录一行的全部字段
     */
    public static void updateViewRow(IFormView view, int subRow, int parentRow, String entryKey) {
        for (String field : view.getModel().getDataEntityType().getAllEntities().get(entryKey).getFields().keySet()) {
            view.updateView(field, subRow, parentRow);
        }
    }
}
