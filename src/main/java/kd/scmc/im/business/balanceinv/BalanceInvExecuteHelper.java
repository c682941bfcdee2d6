/*
 * Helpers for running a balance-inventory scheme. convertBill pushes selected demand rows through
 * a conversion rule without opening a form. getDemandInvOrg and handlePurAdvice resolve
 * organisations through org relations and take caller-owned maps that cache the answer per org id.
 * autoOutPut submits and then audits saved advice bills, writing any failure into a StepResult.
 * defaultRelatedOrg is the shared lookup: it takes the default related org, or else the first
 * related org, or else a fallback.
 */
package kd.scmc.im.business.balanceinv;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;

/**
 * 平衡利库执行帮助类
 */
public class BalanceInvExecuteHelper {
    /**
     * 未匹配的匹配明细行
     */
    public static UnMatchInfo buildUnMatchInfo(DynamicObject matchRow, String srcEntityNumber) {
        return new UnMatchInfo(matchRow, srcEntityNumber);
    }

    /**
     * 需求单据的分录标识（利库方案中配置）
     */
    public static String getDemandEntryField(String srcEntityNumber, BalanceInventoryScheme scheme) {
        // Delegates to the scheme, which returns billentry when no matching demand row has an
        // entry field set.
        return scheme.getDemandEntryField(srcEntityNumber);
    }

    /**
     * 按转换规则下推所选需求行，不打开界面
     */
    public static ConvertOperationResult convertBill(String srcEntityNumber, String targetEntityNumber, List<ListSelectedRow> rows,
            String ruleId, boolean hasRight) {
        // The rule id, the source and target entities, the right flag and the rows are passed as
        // given; the result object carries success or failure, and getConvertErrorMsg reads its
        // message.
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        args.setSourceEntityNumber(srcEntityNumber);
        args.setTargetEntityNumber(targetEntityNumber);
        args.setHasRight(hasRight);
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args);
    }

    public static String getConvertErrorMsg(ConvertOperationResult result) {
        return result.getMessage();
    }

    /**
     * 需求组织的库存组织：本身是库存组织（职能 05）时为其本身，否则为其库存关系（视图 05）的默认组织；都没有时为 null
     */
    public static Long getDemandInvOrg(Object demandOrg, Map<Long, Long> cache) {
        if (!(demandOrg instanceof DynamicObject)) {
            return null;
        }
        // The primary key is cast to Long, so the org's pk must be a Long.
        Long orgId = (Long) ((DynamicObject) demandOrg).getPkValue();
        // containsKey is used rather than computeIfAbsent so that a null answer (no relation) is
        // also cached and the relation lookup is not repeated for that org.
        if (!cache.containsKey(orgId)) {
            cache.put(orgId, OrgUnitServiceHelper.checkOrgFunction(orgId, "05") ? orgId : defaultRelatedOrg(orgId, "05", "toorg", null));
        }
        return cache.get(orgId);
    }

    public static DynamicObject getBalanceSchemeInfo(Long schemeId) {
        return BusinessDataServiceHelper.loadSingle(schemeId, "balanceinv_scheme");
    }

    public static String getExceptionMessage(Exception e) {
        // Some exceptions carry no message, so the class name is used to give the caller non-null
        // text.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    /**
     * 自动投放：方案设置自动投放时，保存的利库建议提交并审核，失败的记入步骤结果
     */
    public static void autoOutPut(Set<Long> adviceIds, BalanceInventoryScheme scheme, StepResult stepResult) {
        // Nothing happens unless the scheme enables auto output and at least one advice id was
        // saved.
        if (!scheme.isAutoOutPut() || adviceIds.isEmpty()) {
            return;
        }
        // Submit runs before audit, and the loop returns at the first failure, so a failed submit
        // means audit is never attempted; at most one error is added per call.
        for (String operation : new String[] {"submit", "audit"}) {
            OperationResult result = OperationServiceHelper.executeOperate(operation, scheme.getDemandModel().getOutPutResultEntity(),
                    adviceIds.toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                stepResult.addError(result.getMessage());
                return;
            }
        }
    }

    /**
     * 采购建议分录的采购方：采购组织为空时取平衡组织；核算组织（accountorg）为采购组织核算关系（视图 10）的默认组织，
     * 没有时为采购组织；收货库存组织（rcvinvorg）为以采购组织为采购关系（视图 02）的默认库存组织，没有时为平衡组织
     */
    public static void handlePurAdvice(DynamicObject adviceEntry, Long balanceOrgId, Map<Long, Long> purOrg2AccountOrg,
            Map<Long, Long> purOrg2InvOrg) {
        DynamicObject purOrg = adviceEntry.getDynamicObject("purorg");
        // A blank purchase org falls back to the balance org, and that id is also written back
        // into the entry.
        Long purOrgId = purOrg == null ? balanceOrgId : (Long) purOrg.getPkValue();
        if (purOrg == null) {
            adviceEntry.set("purorg", purOrgId);
        }
        // computeIfAbsent does not store a null result, so when the receiving-org fallback
        // balanceOrgId is null that purchase org is looked up again on each call; the
        // accounting-org fallback is the purchase org itself, so it is never null.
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
        // The relation service returns a map whose "data" entry is read as a list of rows, each
        // with orgId and isDefault.
        List<Map<String, Object>> relations = (List<Map<String, Object>>) OrgUnitServiceHelper.getOrgRelation(param).get("data");
        // For rows [{orgId 7, isDefault false}, {orgId 9, isDefault true}] the result is 9; with
        // no default it is 7; with no rows it is otherwise. The orElse argument is evaluated
        // eagerly, but get(0) runs only when the list is non-empty.
        return relations.stream().filter(r -> Boolean.TRUE.equals(r.get("isDefault"))).findFirst()
                .map(r -> (Long) r.get("orgId"))
                .orElse(relations.isEmpty() ? otherwise : (Long) relations.get(0).get("orgId"));
    }
}
