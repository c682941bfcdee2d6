/*
 * Reapplies adjusted quantities to a stored match detail. For each demand row, its selected
 * non-purchase rows take quantity in entry order from the shared supply capacity. Purchase rows
 * are zeroed, and then one of them receives the net demand quantity. All changes are saved in one
 * call at the end.
 */
package kd.scmc.im.business.balanceinv.workbench.executor;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 手工调整后重算平衡：调整过的需求行，其供给行按行次依次匹配调整数量（每个供给单据行不超过其供给数量），
 * 采购建议行（A）的匹配数量为净需求数量，没有采购建议行时新增一行
 */
public class BalanceInvAdjustResultExecutor {
    private final Long orgId;
    private final Long schemeId;
    private final Long matchDetailId;

    public BalanceInvAdjustResultExecutor(Long orgId, Long schemeId, Long matchDetailId) {
        this.orgId = orgId;
        this.schemeId = schemeId;
        this.matchDetailId = matchDetailId;
    }

    /**
     * @param demand 需求单据行ID - 调整数量 adjustedqty、净需求数量 puredemandqty
     * @param supply 供给单据类型 - 供给单据行ID - 供给数量 supplyqty
     * @param matchEntryIds 参与重算的匹配明细行
     */
    public void execute(Map<Long, Map<String, Object>> demand, Map<String, Map<Long, Map<String, Object>>> supply,
            java.util.List<Long> matchEntryIds) {
        DynamicObject matchDetail = BusinessDataServiceHelper.loadSingle(matchDetailId, "im_balanceinv_matchdetail");
        DynamicObjectCollection entries = matchDetail.getDynamicObjectCollection("entryentity");
        for (Map.Entry<Long, Map<String, Object>> demandEntry : demand.entrySet()) {
            // The adjusted quantity is the amount to be spread over supply rows; the net demand
            // goes to the purchase row.
            BigDecimal remain = (BigDecimal) demandEntry.getValue().get("adjustedqty");
            BigDecimal purchase = (BigDecimal) demandEntry.getValue().get("puredemandqty");
            DynamicObject purchaseRow = null;
            for (DynamicObject entry : entries) {
                // Only rows that are both selected and belong to this demand row are touched; all
                // other rows keep their quantities.
                if (!matchEntryIds.contains(entry.getLong("id")) || entry.getLong("demandentryid") != demandEntry.getKey()) {
                    continue;
                }
                String adviceType = entry.getString("advicetype");
                if ("A".equals(adviceType) || "F".equals(adviceType)) {
                    // Every A or F row is zeroed, but only the first one found receives the net
                    // demand afterwards.
                    purchaseRow = purchaseRow == null ? entry : purchaseRow;
                    entry.set("matchbaseqty", BigDecimal.ZERO);
                    continue;
                }
                // A supply row missing from the supply map gets zero capacity, so it ends up
                // matched at 0.
                Map<String, Object> capacity = supply.getOrDefault(entry.getString("supplybilltype"), java.util.Collections.emptyMap())
                        .get(entry.getLong("supplybillentryid"));
                BigDecimal available = capacity == null ? BigDecimal.ZERO : (BigDecimal) capacity.get("supplyqty");
                // Example: remain 10 with available 6 gives matched 6, remain 4 and capacity left
                // 0; the next supply row then starts from 4.
                BigDecimal matched = remain.min(available);
                entry.set("matchbaseqty", matched);
                remain = remain.subtract(matched);
                if (capacity != null) {
                    // The shared supply map is reduced in place, so later demand rows see only the
                    // capacity that is left.
                    capacity.put("supplyqty", available.subtract(matched));
                }
            }
            // A purchase row is created only for a positive net demand; with zero or negative net
            // demand and no existing row, none is added.
            if (purchaseRow == null && purchase.signum() > 0) {
                purchaseRow = addPurchaseRow(entries, demandEntry.getKey());
            }
            if (purchaseRow != null) {
                purchaseRow.set("matchbaseqty", purchase);
            }
        }
        // Nothing is persisted until every demand row has been processed.
        SaveServiceHelper.save(new DynamicObject[] {matchDetail});
    }

    /** 需求行的采购建议行：复制该需求行的需求信息 */
    private DynamicObject addPurchaseRow(DynamicObjectCollection entries, Long demandEntryId) {
        // Copies its fields from the first row of the same demand entry; get() needs such a row to
        // exist in the collection.
        DynamicObject demandRow = entries.stream().filter(e -> e.getLong("demandentryid") == demandEntryId).findFirst().get();
        DynamicObject row = entries.addNew();
        for (String field : new String[] {"demandbilltype", "demandbillid", "demandentryid", "demandbaseqty"}) {
            row.set(field, demandRow.get(field));
        }
        row.set("advicetype", "A");
        return row;
    }
}
