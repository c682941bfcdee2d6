package kd.scmc.im.business.balanceinv;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 平衡利库执行帮助类
 */
public class BalanceInvExecuteHelper {
    /**
     * 采购建议分录的采购方：采购组织为空时取平衡组织；核算组织（accountorg）为采购组织核算关系（视图 10）的默认组织，
     * 没有时为采购组织；收货库存组织（rcvinvorg）为以采购组织为采购关系（视图 02）的默认库存组织，没有时为平衡组织
     */
    public static void handlePurAdvice(DynamicObject adviceEntry, Long balanceOrgId, Map<Long, Long> purOrg2AccountOrg,
            Map<Long, Long> purOrg2InvOrg) {
        DynamicObject purOrg = adviceEntry.getDynamicObject("purorg");
        Long purOrgId = purOrg == null ? balanceOrgId : (Long) purOrg.getPkValue();
        if (purOrg == null) {
            adviceEntry.set("purorg", purOrgId);
        }
        adviceEntry.set("accountorg", purOrg2AccountOrg.computeIfAbsent(purOrgId, id -> defaultRelatedOrg(id, "10", "toorg", id)));
        adviceEntry.set("rcvinvorg", purOrg2InvOrg.computeIfAbsent(purOrgId, id -> defaultRelatedOrg(id, "02", "fromorg", balanceOrgId)));
    }

    /** 组织在视图中关系的默认组织（没有默认时取第一个），没有关系时为 otherwise */
    @SuppressWarnings("unchecked")
    private static Long defaultRelatedOrg(Long orgId, String viewType, String direct, Long otherwise) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setToViewType(viewType);
        param.setDirectViewType(direct);
        List<Map<String, Object>> relations = (List<Map<String, Object>>) OrgUnitServiceHelper.getOrgRelation(param).get("data");
        return relations.stream().filter(r -> Boolean.TRUE.equals(r.get("isDefault"))).findFirst()
                .map(r -> (Long) r.get("orgId"))
                .orElse(relations.isEmpty() ? otherwise : (Long) relations.get(0).get("orgId"));
    }
}
