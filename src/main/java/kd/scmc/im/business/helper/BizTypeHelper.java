/*
 * Answers two lookups by querying master data: which business types a bill form and bill type may
 * use, and which material types a business category allows. Each method runs one query and
 * collects plain values with no caching, so every call goes to the query service.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.enums.StatusEnum;

/**
 * 业务类型帮助类：业务类型（bd_biztype）在分录 billentity 中登记可用的单据及单据类型。
 */
public class BizTypeHelper {
    /**
     * 单据的该单据类型可用的、已审核且启用的业务类型id
     */
    public static List<Object> getBizTypeIds(Object billTypeId, String formId) {
        QFilter filter = new QFilter("billentity.billform", "=", formId).and("billentity.billtype", "=", billTypeId);
        filter.and("status", "=", StatusEnum.AUDIT.getValue()).and("enable", "=", Boolean.TRUE);
        List<Object> ids = new ArrayList<>();
        // The query also selects billentity.billtype, so a business type with several matching
        // entry rows comes back once per row.
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id,billentity.billtype", filter.toArray())) {
            // The contains check keeps each id once, in the order first seen.
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /**
     * 业务种类（bd_bizcategory）可用的物料类型
     */
    public static List<String> getMaterialQFilterByBizCategory(String bizCategory) {
        List<String> materialTypes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_bizcategory", "entryentity.materialtype as materialtype",
                new QFilter("number", "=", bizCategory).toArray())) {
            // Category entry rows without a material type are skipped. An unknown category number
            // gives an empty list, not null.
            if (row.getString("materialtype") != null) {
                materialTypes.add(row.getString("materialtype"));
            }
        }
        return materialTypes;
    }
}
