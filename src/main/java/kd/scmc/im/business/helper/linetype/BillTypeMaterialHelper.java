/*
 * Builds line type choices per business type and a material filter per line type.
 * getLineTypeByBillType packages each type's line type ids and its default into a LineTypeParam.
 */
package kd.scmc.im.business.helper.linetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行类型帮助类：业务类型（bd_biztype）在分录 linetypeentry 中列出可用的行类型（可标记一个为默认），行类型（bd_linetype）的服务属性限定物料。
 */
public class BillTypeMaterialHelper {
    /**
     * 各业务类型可用的行类型，及标记为默认（isdefault）的行类型
     */
    public static Map<Long, LineTypeParam> getLineTypeByBillType(List<Long> bizTypeIds) {
        Map<Long, List<Long>> lineTypes = new HashMap<>();
        Map<Long, Long> defaults = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id,linetypeentry.linetype as linetype,linetypeentry.isdefault as isdefault",
                new QFilter("id", "in", bizTypeIds).toArray())) {
            // The list is created before the null check, so a business type whose rows carry no
            // line type still gets a param, which filters id in an empty list.
            List<Long> ids = lineTypes.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
            if (row.get("linetype") != null) {
                ids.add(row.getLong("linetype"));
                if (row.getBoolean("isdefault")) {
                    // putIfAbsent keeps the first row flagged default, so when two rows are
                    // flagged the earlier one wins.
                    defaults.putIfAbsent(row.getLong("id"), row.getLong("linetype"));
                }
            }
        }
        Map<Long, LineTypeParam> params = new HashMap<>();
        for (Map.Entry<Long, List<Long>> e : lineTypes.entrySet()) {
            // A type with no default gets null, which LineTypeParam reports as default disabled.
            params.put(e.getKey(), new LineTypeParam(new QFilter[] {new QFilter("id", "in", e.getValue())}, defaults.get(e.getKey())));
        }
        return params;
    }

    /**
     * 行类型对物料的限定：值为服务属性id；没有服务属性时为不限定的 1 = 1；没有该行类型时为 null
     */
    public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean fromCache) {
        // fromCache chooses the cached load over a fresh read.
        DynamicObject lineType = fromCache ? BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype")
                : BusinessDataServiceHelper.loadSingle(lineTypeId, "bd_linetype");
        if (lineType == null) {
            return null;
        }
        DynamicObject serviceAttribute = lineType.getDynamicObject("serviceattribute");
        // 1 = 1 matches every material, so a line type without a service attribute leaves
        // materials unrestricted.
        return new QFilter[] {serviceAttribute == null ? new QFilter("1", "=", 1)
                : new QFilter("serviceattribute", "=", serviceAttribute.getPkValue())};
    }
}
