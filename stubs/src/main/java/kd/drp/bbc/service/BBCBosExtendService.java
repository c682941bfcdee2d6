// Stand-in for the ordering module's service on sale-out bills: which of them were already pushed to
// its delivery records (bbc_delivery_record rows linked back to them), and the order entry
// (bbc_saleorder) that each of their rows was made from (the row's mainbillentity and
// mainbillentryid; 0 when the row comes from no such order).
package kd.drp.bbc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BBCBosExtendService {
    protected String recordEntity() {
        return "bbc_delivery_record";
    }

    protected String orderEntity() {
        return "bbc_saleorder";
    }

    public List<Long> isSaleOutBillPushDeliveryRecords(Map<Long, List<Long>> saleOutBillEntryIds) {
        List<Long> pushed = new ArrayList<>();
        String link = "deliverydetail.deliverydetail_lk.deliverydetail_lk_sbillid";
        for (DynamicObject row : Store.get().query(recordEntity(), link + " as sbillid",
                new QFilter(link, "in", saleOutBillEntryIds.keySet()))) {
            if (!pushed.contains(row.getLong("sbillid"))) {
                pushed.add(row.getLong("sbillid"));
            }
        }
        return pushed;
    }

    public Map<Long, Map<Long, Long>> getSaleOutBillEntryFromSaleOrderEntryMaps(Map<Long, List<Long>> saleOutBillEntryIds) {
        Map<Long, Map<Long, Long>> result = new HashMap<>();
        for (Map.Entry<Long, List<Long>> bill : saleOutBillEntryIds.entrySet()) {
            Map<Long, Long> orderEntries = new HashMap<>();
            DynamicObject saleOut = Store.get().find("im_saloutbill", bill.getKey());
            for (DynamicObject row : saleOut == null ? new ArrayList<DynamicObject>() : saleOut.getDynamicObjectCollection("billentry")) {
                if (bill.getValue().contains(row.getLong("id"))) {
                    orderEntries.put(row.getLong("id"), orderEntity().equals(row.getString("mainbillentity")) ? row.getLong("mainbillentryid") : 0L);
                }
            }
            result.put(bill.getKey(), orderEntries);
        }
        return result;
    }
}
