// Stand-in for the integration service of a sibling module, which pushes bills on to the systems it is
// linked with after an operation. It gives each bill the outcome stored for it in msisv_pushresult
// (bill, entity, opkey, success, message): {"fail": [messages], "success": [messages]}.
package kd.mpscmm.msisv.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class IsvIntegrationService {
    public String process(List<Long> billIds, String entityId, String opKey) {
        JSONArray fail = new JSONArray();
        JSONArray success = new JSONArray();
        QFilter filter = new QFilter("bill", "in", billIds).and("entity", "=", entityId).and("opkey", "=", opKey);
        for (DynamicObject result : Store.get().select("msisv_pushresult", filter)) {
            (result.getBoolean("success") ? success : fail).add(result.getString("message"));
        }
        JSONObject json = new JSONObject();
        json.put("fail", fail);
        json.put("success", success);
        return json.toJSONString();
    }
}
