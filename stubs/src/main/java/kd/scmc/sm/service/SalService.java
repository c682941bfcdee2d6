// Stand-in for the sales module's service that expands kit structures. A kit parent row of a sale
// order (its entity sm_salorder: billentry kitproducttype kitparent) has child rows (kitchild, kitpid =
// the parent row's id); a child's ratio is its base qty per parent base qty, and its shipped qty the
// base qty of the audited sale-out rows (im_saloutbill, billstatus C) made from it. The answer, by
// parent row id: status (FAIL when the kit has no children), parent price and price with tax from the
// children (no discounts are kept), and the children's ratio and shipped qty.
package kd.scmc.sm.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SalService {
    public String expandKitStructure(List<Map<String, Object>> parameters) {
        Map<Long, Object> result = new LinkedHashMap<>();
        for (Map<String, Object> param : parameters) {
            Long parentId = ((Number) param.get("billEntryId")).longValue();
            DynamicObject order = Store.get().find((String) param.get("billEntity"), param.get("billId"));
            BigDecimal price = BigDecimal.ZERO.setScale(2);
            BigDecimal priceAndTax = price;
            List<Map<String, Object>> children = new ArrayList<>();
            BigDecimal parentQty = null;
            for (DynamicObject row : order == null ? new ArrayList<DynamicObject>() : order.getDynamicObjectCollection("billentry")) {
                parentQty = row.getLong("id") == parentId ? row.getBigDecimal("baseqty") : parentQty;
            }
            for (DynamicObject row : order == null || parentQty == null ? new ArrayList<DynamicObject>() : order.getDynamicObjectCollection("billentry")) {
                if (!"kitchild".equals(row.getString("kitproducttype")) || row.getLong("kitpid") != parentId) {
                    continue;
                }
                BigDecimal ratio = row.getBigDecimal("baseqty").divide(parentQty, 10, BigDecimal.ROUND_HALF_UP);
                price = price.add(row.getBigDecimal("price").multiply(ratio)).setScale(2, BigDecimal.ROUND_HALF_UP);
                priceAndTax = priceAndTax.add(row.getBigDecimal("priceandtax").multiply(ratio)).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal shipped = BigDecimal.ZERO.setScale(2);
                for (DynamicObject out : Store.get().query("im_saloutbill", "billentry.baseqty as baseqty",
                        new QFilter("billstatus", "=", "C").and("billentry.mainbillentryid", "=", row.getPkValue()))) {
                    shipped = shipped.add(out.getBigDecimal("baseqty"));
                }
                Map<String, Object> child = new HashMap<>();
                child.put("ratio", ratio);
                child.put("outBaseQty", shipped);
                children.add(child);
            }
            Map<String, Object> parent = new HashMap<>();
            parent.put("price", price);
            parent.put("priceAndTax", priceAndTax);
            parent.put("discountRate", BigDecimal.ZERO.setScale(2));
            parent.put("discountAmount", BigDecimal.ZERO.setScale(2));
            Map<String, Object> kit = new HashMap<>();
            kit.put("status", children.isEmpty() ? "FAIL" : "SUCCESS");
            kit.put("parent", parent);
            kit.put("children", children);
            result.put(parentId, kit);
        }
        return JSON.toJSONString(result);
    }
}
