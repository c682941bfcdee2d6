/*
 * Computes available stock per organization and material. It queries balance rows, lets the
 * reservation helper subtract reserved quantities, then sums the result in memory and wraps it in
 * a new DataSet.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.sbs.business.reservation.ReserveHelper;

/**
 * 库存账查询帮助类
 */
public class InvaccDataSetHelper {
    /**
     * 各组织、物料（主档）的可用库存：即时库存余额扣减预留后按组织、物料汇总，列 org、material、avbbaseqty
     */
    public static DataSet queryInvAccs(QFilter customFilter) {
        // A null filter reads all balance rows.
        QFilter[] filters = customFilter == null ? new QFilter[0] : customFilter.toArray();
        DataSet balances = QueryServiceHelper.queryDataSet(InvaccDataSetHelper.class.getName(), InvAccConst.getBalTb(),
                "id,org,material,baseqty", filters, null);
        // LinkedHashMap keeps groups in the order they are first met, so the output order follows
        // the balance rows.
        Map<List<Object>, BigDecimal> totals = new LinkedHashMap<>();
        for (Row row : ReserveHelper.getAvbbaseqty(balances)) {
            // A List key of org and material compares by value, so rows for the same pair merge.
            // For example, two balance rows of 5 and 3 give 8.
            List<Object> key = new ArrayList<>();
            key.add(row.getLong("org"));
            key.add(row.getLong("material"));
            totals.merge(key, row.getBigDecimal("avbbaseqty"), BigDecimal::add);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal> total : totals.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("org", total.getKey().get(0));
            row.put("material", total.getKey().get(1));
            row.put("avbbaseqty", total.getValue());
            rows.add(row);
        }
        return DataSet.of(rows);
    }
}
