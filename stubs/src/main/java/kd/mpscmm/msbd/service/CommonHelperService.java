// Stand-in for a sibling module's common service: the invoice business types (bd_invoicebiztype) of
// the given invoice categories in an app (the type's invoicecategory and app), by category id.
package kd.mpscmm.msbd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CommonHelperService {
    public Map<Long, DynamicObject> getInvoiceBizTypes(List<Long> invoiceCategoryIds, String appId) {
        Map<Long, DynamicObject> bizTypes = new HashMap<>();
        QFilter filter = new QFilter("invoicecategory", "in", invoiceCategoryIds).and("app", "=", appId);
        for (DynamicObject bizType : Store.get().select("bd_invoicebiztype", filter)) {
            bizTypes.putIfAbsent(bizType.getLong("invoicecategory"), bizType);
        }
        return bizTypes;
    }
}
