// Stand-in for the base-data module's category service (a sibling module): the purchase org of a
// material for an org is the purorg of the material's purchase info (bd_materialpurchaseinfo) created
// by that org or by none; the answer is keyed "org-material-bizType-baseDataType".
package kd.bd.pbd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ICategoryService {
    public Map<String, Object> batchGetPurChaseOrg(List<Map<String, Object>> params, String entityNumber) {
        Map<String, Object> data = new HashMap<>();
        for (Map<String, Object> param : params) {
            QFilter filter = new QFilter("masterid", "=", param.get("baseDataId")).and("purorg", "is not null", null)
                    .and(new QFilter("createorg", "=", param.get("orgId")).or("createorg", "is null", null));
            for (DynamicObject info : Store.get().select("bd_materialpurchaseinfo", filter)) {
                Map<String, Object> org = new HashMap<>();
                org.put("orgId", info.get("purorg_id"));
                data.put(param.get("orgId") + "-" + param.get("baseDataId") + "-" + param.get("bizType") + "-" + param.get("baseDataType"), org);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
