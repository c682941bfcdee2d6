/*
 * Builds the manual-adjustment form from a stored match detail. Selected rows are grouped by
 * demand entry id in first-seen order into a two-element array: the demand quantity and the
 * stock-matched quantity. One demandentry row is then written per demand.
 */
package kd.scmc.im.business.balanceinv.workbench.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 手工调整：所选平衡利库匹配明细行按需求单据行汇总，每个需求行一行，
 * 已匹配数量为其供给行（建议类型不是采购 A、F）的匹配基本数量之和，调整数量初始为已匹配数量，净需求为需求数量减调整数量
 */
public class BalanceInvAdjustmentHelper {
    public void initAdjustmentData(IDataModel model, Long matchDetailId, Set<Long> entryIds) {
        DynamicObject matchDetail = BusinessDataServiceHelper.loadSingle(matchDetailId, "im_balanceinv_matchdetail");
        Map<Long, BigDecimal[]> demands = new LinkedHashMap<>();
        for (DynamicObject entry : matchDetail.getDynamicObjectCollection("entryentity")) {
            if (!entryIds.contains(entry.getLong("id"))) {
                continue;
            }
            // The demand quantity is taken from the first selected row of each demand; the matched
            // sum starts at zero.
            BigDecimal[] qty = demands.computeIfAbsent(entry.getLong("demandentryid"),
                    id -> new BigDecimal[] {entry.getBigDecimal("demandbaseqty"), BigDecimal.ZERO});
            if (!isPurchase(entry.getString("advicetype"))) {
                // A purchase row's matchbaseqty is not counted as stock matched.
                qty[1] = qty[1].add(entry.getBigDecimal("matchbaseqty"));
            }
        }
        // All rows are written inside one beginInit/endInit pair.
        model.beginInit();
        for (Map.Entry<Long, BigDecimal[]> demand : demands.entrySet()) {
            int row = model.createNewEntryRow("demandentry");
            model.setValue("demandbillentryid", demand.getKey(), row);
            model.setValue("demandbaseqty", demand.getValue()[0], row);
            model.setValue("matchbaseqty", demand.getValue()[1], row);
            model.setValue("adjustbaseqty", demand.getValue()[1], row);
            // Net demand = demand minus matched: 100 demanded with 70 matched from stock gives 30;
            // the adjusted quantity starts at 70.
            model.setValue("purdemandbaseqty", demand.getValue()[0].subtract(demand.getValue()[1]), row);
        }
        model.endInit();
    }

    /** 采购建议（A 采购、F 采购集中）的行不是库存供给 */
    static boolean isPurchase(String adviceType) {
        return "A".equals(adviceType) || "F".equals(adviceType);
    }
}
