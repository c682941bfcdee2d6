// Stand-in for the platform's rendering of a user's grid settings: the grid shows its columns in order.
package kd.bos.form.gridconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IFormView;
import kd.bos.userconfig.GridConfigDAO;

public class GridConfigRenderUtils {
    public static void resetGridConfig(IFormView view, String gridKey) {
        List<String> shown = new ArrayList<>();
        List<GridConfigurationRow> rows = GridConfigDAO.getGridConfig(view.getFormShowParameter().getFormId(), gridKey);
        for (GridConfigurationRow row : rows == null ? new ArrayList<GridConfigurationRow>() : rows) {
            if (!row.isHide()) {
                shown.add(row.getFieldKey());
            }
        }
        ((standin.View) view).record(gridKey + ": columns " + shown);
    }
}
