// Stand-in for the supply-chain extension's unit helper: the rate from one unit to another for a
// material master (bd_measureunitconv: 1 srcunit = rate desunit, a row without material serves all),
// remembered in the cache given.
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillUnitHelper {
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, Map<String, String> cache) {
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        String key = materialId + "/" + srcUnitId + "/" + desUnitId;
        if (!cache.containsKey(key)) {
            QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
            filter.and(new QFilter("material", "=", materialId).or("material", "is null", null));
            DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "rate", filter.toArray());
            if (conv == null) {
                throw new KDBizException("没有计量单位的换算关系。");
            }
            cache.put(key, conv.getBigDecimal("rate").toPlainString());
        }
        return new BigDecimal(cache.get(key));
    }
}
