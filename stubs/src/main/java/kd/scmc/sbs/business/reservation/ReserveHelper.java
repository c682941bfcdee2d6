// Stand-in for the reservation helper of a sibling module: the qty reserved on a balance row is the
// sum of the reservations (sbs_reserverecord: balanceid, baseqty, qty, qty2nd) made on it.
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
    /**
     * Per balance row that passes the filters: the qty reserved on it (reserveqty, reservebaseqty,
     * reserveunit2ndqty, sums of its reservations' qty, baseqty and qty2nd) and what is left
     * (avbbqty, avbbaseqty, avbbtndqty).
     */
    public static DataSet getInvaccAvbbaseqty(QFilter[] balanceFilter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject balance : Store.get().select("im_inv_realbalance", balanceFilter)) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", balance.getPkValue());
            String[][] kinds = {{"qty", "reserveqty", "avbbqty"}, {"baseqty", "reservebaseqty", "avbbaseqty"}, {"qty2nd", "reserveunit2ndqty", "avbbtndqty"}};
            for (String[] kind : kinds) {
                BigDecimal reserved = BigDecimal.ZERO;
                for (DynamicObject reserve : Store.get().select("sbs_reserverecord", new QFilter("balanceid", "=", balance.getPkValue()))) {
                    reserved = reserved.add(reserve.getBigDecimal(kind[0]) == null ? BigDecimal.ZERO : reserve.getBigDecimal(kind[0]));
                }
                values.put(kind[1], reserved);
                values.put(kind[2], (balance.getBigDecimal(kind[0]) == null ? BigDecimal.ZERO : balance.getBigDecimal(kind[0])).subtract(reserved));
            }
            rows.add(values);
        }
        return DataSet.of(rows);
    }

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
