package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;

/**
 * 单据视图帮助类
 */
public class BillViewHelper {
    /**
     * 刷新子分录一行的全部字段
     */
    public static void updateViewRow(IFormView view, int subRow, int parentRow, String entryKey) {
        for (String field : view.getModel().getDataEntityType().getAllEntities().get(entryKey).getFields().keySet()) {
            view.updateView(field, subRow, parentRow);
        }
    }
}
