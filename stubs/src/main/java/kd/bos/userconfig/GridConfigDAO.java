// Stand-in for the platform's store of a user's grid settings: kept for the session, by user, form and grid.
package kd.bos.userconfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new HashMap<>();

    public void saveGridConfig(String formId, String gridKey, List<GridConfigurationRow> rows) {
        CONFIGS.put(key(formId, gridKey), rows);
    }

    public static List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        return CONFIGS.get(key(formId, gridKey));
    }

    private static String key(String formId, String gridKey) {
        return RequestContext.get().getCurrUserId() + "/" + formId + "/" + gridKey;
    }
}
