// Stand-in for the reservation helper of a sibling module: the base qty reserved on a balance row is
// the sum of the reservations (sbs_reserverecord: balanceid, baseqty) made on it.
package kd.scmc.sbs.business.reservation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ReserveHelper {
    /** The rows with avbbaseqty = baseqty less the base qty reserved on the row (by its id). */
    public static DataSet getAvbbaseqty(DataSet balances) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : balances) {
            BigDecimal available = row.getBigDecimal("baseqty");
            for (DynamicObject reserve : Store.get().select("sbs_reserverecord", new QFilter("balanceid", "=", row.get("id")))) {
                available = available.subtract(reserve.getBigDecimal("baseqty"));
            }
            Map<String, Object> values = new LinkedHashMap<>(row.toMap());
            values.put("avbbaseqty", available);
            rows.add(values);
        }
        return DataSet.of(rows);
    }
}
