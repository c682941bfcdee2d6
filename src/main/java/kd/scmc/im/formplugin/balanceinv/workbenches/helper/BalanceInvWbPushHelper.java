/*
 * Opens the platform's push (convert) dialog for rows selected from "im_balanceinv_advice" and
 * lists the target bills and conversion rules the user may pick. showPushForm builds a
 * ConvertOpParameter through buildParameter, serializes it and the OpInfo into the dialog's custom
 * params, and registers a close callback on the calling plugin. Target bills come from
 * loadTargetBills, which fetches the conversion rules for every source/target pair in one batch
 * call. It then keeps only the targets for which filterRules yields at least one normal, visible
 * rule. When bill-type mapping applies, filterBillType narrows each rule to the target bill types
 * that the source bill types may push to.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.BillTypeMapParser;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.ConvertRuleKeyPair;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.botp.runtime.OpInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 平衡库存-工作台单据下推辅助类
 *
 */
public class BalanceInvWbPushHelper {
    /**
     * 显示下推界面
     */
    public static void showPushForm(AbstractFormPlugin formPlugin, ListSelectedRowCollection selectedRows) {
        ConvertOpParameter opParameter = buildParameter(selectedRows);
        String opParameterJson = SerializationUtils.toJsonString(opParameter);

        FormShowParameter showParameter = new FormShowParameter();
        // Both custom params are passed as JSON strings, and the OpInfo is serialized here a
        // second time, separately from the copy stored inside opParameter.
        showParameter.setFormId("botp_convertop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("opinfo", SerializationUtils.toJsonString(getOpInfo()));
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.setCaption(ResManager.loadKDString("下推", "IM-N-215426", "scmc-im-formplugin", new Object[0]));

        // The calling plugin's close handler receives the action id "pushFormClose", so that
        // handler must check this exact key.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "pushFormClose");
        showParameter.setCloseCallBack(closeCallBack);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * Sets a fixed push type, app "im" and source entity, then attaches the filtered target bills
     * and the selected rows.
     */
    private static ConvertOpParameter buildParameter(ListSelectedRowCollection selectedRows) {
        ConvertOpParameter opParameter = new ConvertOpParameter();
        opParameter.setOpType(ConvertOpType.Push);
        opParameter.setAppId("im");
        opParameter.setEntityNumber("im_balanceinv_advice");

        List<ConvertBill> bills = loadTargetBills();
        // loadTargetBills can return null when the platform returns no bill list, so the null
        // check keeps addAll from failing.
        if (bills != null) {
            opParameter.getBills().addAll(bills);
        }
        opParameter.setSelectedRows(selectedRows);
        opParameter.setOpInfo(getOpInfo());

        return opParameter;
    }

    private static OpInfo getOpInfo() {
        OpInfo opInfo = new OpInfo();
        opInfo.setOpKey("push");
        LocaleString name = new LocaleString(ResManager.loadKDString("下推", "IM-N-215426", "scmc-im-formplugin",
                new Object[0]));
        opInfo.setOpName(name);
        opInfo.setOpType("push");
        return opInfo;
    }

    /**
     * 返回目标单据
     */
    private static List<ConvertBill> loadTargetBills() {
        List<ConvertBill> list = new ArrayList<>(10);

        String sourceEntityNumber = "im_balanceinv_advice";
        List<ConvertBill> bills = null;
        // Loads every target bill that "im_balanceinv_advice" can be pushed to.
        bills = ConvertMetaServiceHelper.loadConvertBills(sourceEntityNumber, ConvertOpType.Push);

        // An empty or null result is returned as it is, so callers may receive null rather than an
        // empty list.
        if (CollectionUtils.isEmpty(bills))
            return bills;

        // One key per target lets all rules load in a single batch call instead of one query per
        // target.
        List<ConvertRuleKeyPair> crKeys = new ArrayList<>(bills.size());
        for (ConvertBill bill : bills) {
            ConvertRuleKeyPair crKey = new ConvertRuleKeyPair(sourceEntityNumber, bill.getEntityNumber());
            crKeys.add(crKey);
        }
        // <crKey,Rules>
        Map<ConvertRuleKeyPair, List<ConvertRuleElement>> allRules = ConvertRuleCache.batchLoadRules(crKeys);

        // The same set is passed for every target; filterRules checks bill-type policies only when
        // it holds entries.
        Set<Long> srcBillTypeIds = new HashSet<>(16);
        for (ConvertBill bill : bills) {

            List<ConvertOpRule> opRules = filterRules(bill, srcBillTypeIds, allRules);
            // Targets without a usable rule are left out, so the dialog lists only targets it can
            // push to; the kept bill's own rule list is added to in place.
            if (opRules.isEmpty())
                continue;

            bill.getRules().addAll(opRules);
            list.add(bill);
        }

        return list;
    }

    /**
     * 过滤转换规则
     */
    private static List<ConvertOpRule> filterRules(ConvertBill bill, Set<Long> srcBillTypeIds,
                                                   Map<ConvertRuleKeyPair, List<ConvertRuleElement>> allRules) {

        List<ConvertOpRule> opRules = new ArrayList<>(10);
        // Must match the source number used in loadTargetBills, or loadRules will find no rules.
        String sourceEntityNumber = "im_balanceinv_advice";
        List<ConvertRuleElement> rules = loadRules(sourceEntityNumber, bill.getEntityNumber(), allRules);

        if (rules.isEmpty())
            return opRules;

        // The first normal rule with any bill-type map item switches the whole target over to
        // filterBillType.
        boolean existBillTypePolicy = false;
        if (srcBillTypeIds != null && !srcBillTypeIds.isEmpty()) {
            for (ConvertRuleElement rule : rules) {
                if (!rule.isNormual())
                    continue;

                if (!rule.getBillTypeMapPolicy().getItems().isEmpty()) {
                    existBillTypePolicy = true;
                    break;
                }

            }
        }

        if (existBillTypePolicy)
            return filterBillType(bill, rules, srcBillTypeIds);

        // Otherwise every normal, visible rule becomes an op rule carrying only its id and name,
        // with no bill-type limits.
        for (ConvertRuleElement rule : rules) {
            if (!rule.isNormual())
                continue;
            if (!rule.isVisibled())
                continue;

            ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
            opRule.setVisibled(rule.isVisibled());

            opRules.add(opRule);
        }

        return opRules;
    }

    private static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber,
                                                      Map<ConvertRuleKeyPair, List<ConvertRuleElement>> allRules) {
        ConvertRuleKeyPair key = new ConvertRuleKeyPair(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> rules = allRules.get(key);
        // A pair with no rules gives an empty list, which makes filterRules return nothing and
        // drops that target.
        if (rules == null)
            return new ArrayList<>(0);

        List<ConvertRuleElement> enableRules = new ArrayList<>();
        for (ConvertRuleElement rule : rules) {
            if (rule.isNormual())
                enableRules.add(rule);
        }
        return enableRules;
    }

    /**
     * 过滤单据类型
     */
    private static List<ConvertOpRule> filterBillType(ConvertBill bill, List<ConvertRuleElement> rules,
                                                      Set<Long> srcBillTypeIds) {
        // The target's bill-type field is looked up by the name from BillEntityType.getBillType; a
        // non-bill entity or a blank name leaves it null.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(bill.getEntityNumber());

        List<ConvertOpRule> opRules = new ArrayList<>();
        IDataEntityProperty targetBillTypeProp = null;
        if (targetMainType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType) targetMainType).getBillType())) {
            targetBillTypeProp = targetMainType.findProperty(((BillEntityType) targetMainType).getBillType());
        }

        Map<Object, DynamicObject> objMap = null;
        DynamicObject[] targetBillTypeObjs = null;
        if (targetBillTypeProp != null) {
            // All bill-type records of the target form load once and are shared by every rule and
            // source bill-type id.
            objMap = loadTargetBillTypeObjs(targetMainType.getName());
            targetBillTypeObjs = objMap.values().toArray(new DynamicObject[] {});
        }
        // One parser is reused, and each tryGetTargetBillTypeIds call replaces its outputs, so
        // they are read straight after that call.
        BillTypeMapParser parser = new BillTypeMapParser();

        for (ConvertRuleElement rule : rules) {
            if (!rule.isNormual())
                continue;
            if (!rule.isVisibled())
                continue;

            boolean enabled = false;
            ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
            opRule.setVisibled(rule.isVisibled());
            if (!srcBillTypeIds.isEmpty() && targetBillTypeProp != null) {
                // The first source id that gives a result decides the rule, e.g. with ids {A, B}:
                // A can push to none and is skipped, B maps to [X, Y] only, so X becomes the
                // default, [X, Y] are stored and the loop stops.
                for (Long srcBillTypeId : srcBillTypeIds) {
                    parser.tryGetTargetBillTypeIds(rule.getBillTypeMapPolicy(), srcBillTypeId, targetBillTypeObjs);
                    if (parser.isCannotPushAnyOne())
                        continue;
                    if (parser.isCanPushAll()) {
                        enabled = true;
                        // Push-to-all marks the rule for every bill type and records the ones the
                        // parser lists as not allowed.
                        opRule.setAllBillType(true);
                        opRule.getInvalidBillTypeIds().addAll(parser.getOutCannotPushBillTypeIds());
                        opRule.getBillTypeIds().addAll(parser.getOutBillTypeIds());
                        break;
                    } else {
                        if (!parser.getOutBillTypeIds().isEmpty()) {
                            enabled = true;
                            opRule.setDefBillType(parser.getOutBillTypeIds().get(0));
                            opRule.getBillTypeIds().addAll(parser.getOutBillTypeIds());
                            break;
                        }
                    }
                }
            } else {
                // With no source ids or no target bill-type field, the rule is kept without
                // bill-type limits.
                enabled = true;
            }

            // A rule whose source ids map to no target bill type is left out of the list.
            if (enabled)
                opRules.add(opRule);
        }

        return opRules;
    }

    /**
     * 加载(目标)单据类型实体
     */
    private static Map<Object, DynamicObject> loadTargetBillTypeObjs(String entityNumber) {
        // A blank entity number returns an empty map without running a query.
        if (StringUtils.isBlank(entityNumber))
            return new HashMap<>();

        // Bill-type records are matched where billformid equals the target entity number; only the
        // map's values are used by the caller.
        QFilter[] filters = new QFilter[] { new QFilter("billformid", "=", entityNumber) };

        return BusinessDataServiceHelper.loadFromCache("bos_billtype", "id, number, name, status, enable, isdefault",
                filters);
    }
}
