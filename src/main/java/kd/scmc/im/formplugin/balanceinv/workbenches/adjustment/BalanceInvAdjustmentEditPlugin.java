/*
 * Form plugin for manually adjusting matched demand quantities of a balance-inventory match
 * detail. On a new form it loads the demand entries for the match detail row and entry ids passed
 * in the custom parameters. While the user edits, it keeps each row's adjusted quantity and net
 * demand quantity summing to the row's demand quantity. After a successful save it builds maps of
 * the changed demand quantities and the summed supply quantities, passes them to
 * BalanceInvAdjustResultExecutor and closes the form. The custom parameters selectedRowPk,
 * selectedRowEntryPks, scheme and balanceorg are the state shared across these steps.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.adjustment;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.balanceinv.workbench.executor.BalanceInvAdjustResultExecutor;
import kd.scmc.im.business.balanceinv.workbench.helper.BalanceInvAdjustmentHelper;

public class BalanceInvAdjustmentEditPlugin extends AbstractFormPlugin {

    public static final Log log = LogFactory.getLog(BalanceInvAdjustmentEditPlugin.class);

    /**
     * 新建数据后初始化待调整数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // A failure during loading is logged with its stack trace and replaced by a localized
            // business exception that points the user to the server log.
            initAdjustmentData();
        } catch (Exception ex) {
            log.error("初始化手工调整数据异常：", ex);
            throw new KDBizException(ResManager.loadKDString("初始化手工调整数据异常，请查看后台日志。", "IM-E-524602", "scmc-im-formplugin"));
        }
    }

    /**
     * 初始化待调整数据
     */
    private void initAdjustmentData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            // Without parameters there is nothing to adjust, so the form closes instead of showing
            // an empty entry.
            this.getView().close();
            return;
        }
        Object selectedRowPk = customParams.get("selectedRowPk");
        Object selectedRowEntryPks = customParams.get("selectedRowEntryPks");
        if (selectedRowPk == null || selectedRowEntryPks == null) {
            this.getView().close();
            return;
        }
        // The casts require the caller to pass a Long pk and a JSON array of Long values;
        // collecting into a Set drops duplicate entry ids.
        Long selectedRowPkValue = (Long) selectedRowPk;
        JSONArray array = (JSONArray) selectedRowEntryPks;
        Set<Long> selectedRowEntryPkValues = array.stream().map(value -> (Long) value).collect(Collectors.toSet());

        BalanceInvAdjustmentHelper balanceInvAdjustmentHelper = new BalanceInvAdjustmentHelper();
        balanceInvAdjustmentHelper.initAdjustmentData(this.getModel(), selectedRowPkValue, selectedRowEntryPkValues);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read, so the old value, the new value and the row
        // index all come from that one change.
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        int rowIndex = changeSet[0].getRowIndex();
        // Both quantity fields share one routine; the boolean picks which field is validated and
        // which one is recomputed.
        switch (propName) {
            // 调整数量发生变化
            case "adjustbaseqty":
                this.changeAdjustQty(newValue, oldValue, rowIndex, true);
                break;
            // 净需求量发生变化
            case "purdemandbaseqty":
                this.changeAdjustQty(newValue, oldValue, rowIndex, false);
                break;
            default:
                break;
        }


    }

    /**
     * 计算调整数量、净需求量 此处逻辑梳理：
     * isAdjustQtyChanged为true时说明调整数量发生变化，
     * 被变化的字段是adjustbaseqty，需要与参照值demandbaseqty进行比较，之后还需要修改purdemandbaseqty的值；
     * 为false时则校验purdemandbaseqty，并修改adjustbaseqty的值
     *
     * @param newValue             变更后的值
     * @param oldValue             变更前的值
     * @param rowIndex             行索引
     * @param isAdjustQtyChanged 是否是调整数量变更
     */
    private void changeAdjustQty(Object newValue, Object oldValue, int rowIndex, boolean isAdjustQtyChanged) {
        Object demandBaseQty = this.getModel().getValue("demandbaseqty", rowIndex);
        BigDecimal demandBaseQtyValue = (BigDecimal) demandBaseQty;
        BigDecimal adjustBaseQty = (BigDecimal) newValue;
        String validateQtyKey = "adjustbaseqty";
        String updateQtyKey = "purdemandbaseqty";
        String adjustBaseQtyStr = ResManager.loadKDString("调整基本数量", "IM-D-447853","scmc-im-formplugin");

        if (!isAdjustQtyChanged) {
            // 净需求量发生变化时校验净需求量，并更新调整数量
            validateQtyKey = "purdemandbaseqty";
            updateQtyKey = "adjustbaseqty";
            adjustBaseQtyStr = ResManager.loadKDString("净需求基本数量", "IM-D-788533","scmc-im-formplugin");
        }
        // The new value must lie between 0 and demandbaseqty inclusive, whichever field changed,
        // because both fields are parts of the demand quantity; with a demand of 100, entering 120
        // or -5 is rejected and the old value is restored.
        if (demandBaseQtyValue.compareTo(adjustBaseQty) < 0 || BigDecimal.ZERO.compareTo(adjustBaseQty) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("“{0}”不能大于“需求基本数量”且不能小于0。", "IM-E-361415",
                    "scmc-im-formplugin",adjustBaseQtyStr));
            // 回滚修改后的值
            this.getModel().beginInit();
            // Writing inside beginInit/endInit keeps this setValue from raising propertyChanged
            // again, which would otherwise re-enter this method with the restored value.
            this.getModel().setValue(validateQtyKey, oldValue, rowIndex);
            this.getModel().endInit();
            // Values written in init mode are refreshed on the view explicitly, so the user sees
            // the rollback.
            this.getView().updateView(validateQtyKey, rowIndex);
            return;
        }
        // The partner field gets the complement: a demand of 100 and a new adjusted quantity of 30
        // give a net demand of 70, and a new net demand of 70 gives an adjusted quantity of 30.
        BigDecimal purDemandBaseQty = demandBaseQtyValue.subtract(adjustBaseQty);
        this.getModel().beginInit();
        // The partner field is also set in init mode, so updating it does not start a second
        // change event that would recompute the field just edited.
        this.getModel().setValue(updateQtyKey, purDemandBaseQty, rowIndex);
        this.getModel().endInit();
        this.getView().updateView(updateQtyKey, rowIndex);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Rebalancing runs only after a successful save and only while the matched detail still
        // exists; the form is closed after rebalancing.
        if (!"save".equals(operateKey) || !args.getOperationResult().isSuccess() || !canDoReBalanceInv()) {
            return;
        }
        doReBalanceInv();
        this.getView().close();
    }

    /**
     * 保存调整数据后校验后执行重算平衡
     */
    private void doReBalanceInv() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            return;
        }
        Object selectedRowPk = customParams.get("selectedRowPk");
        Object selectedRowEntryPks = customParams.get("selectedRowEntryPks");
        Object balanceInvSchemeId = customParams.get("scheme");
        Object balanceInvOrgId = customParams.get("balanceorg");
        // All four parameters are required; if any is missing, rebalancing is skipped silently,
        // and afterDoOperation still closes the form.
        if (selectedRowPk == null || selectedRowEntryPks == null || balanceInvSchemeId == null || balanceInvOrgId == null) {
            return;
        }

        Long matchDetailId = (Long) selectedRowPk;
        Long balanceInvSchemeIdValue = (Long) balanceInvSchemeId;
        // balanceorg is converted through its string form, so any numeric type or numeric string
        // is accepted, while the other two ids must already be Long.
        Long balanceInvOrgIdValue = Long.valueOf(balanceInvOrgId.toString());
        JSONArray array = (JSONArray) selectedRowEntryPks;
        // A mutable List is used because getSupplyEntryInfoMap clears and refills it in place; the
        // executor then receives the refilled list, not the original selection.
        List<Long> matchDetailEntryIds = array.stream().map(value -> (Long) value).collect(Collectors.toList());

        // Rows whose adjusted quantity equals their matched quantity are left out, so an empty map
        // means nothing changed and nothing is rebalanced.
        Map<Long, Map<String, Object>> demandEntryInfoMap = getDemandEntryInfoMap();
        if (demandEntryInfoMap.isEmpty()) {
            return;
        }
        // The changed demand bill entry ids narrow the supply query to match entries that belong
        // to those demands.
        Map<String, Map<Long, Map<String, Object>>> supplyEntryInfoMap = getSupplyEntryInfoMap(matchDetailEntryIds, demandEntryInfoMap.keySet());

        BalanceInvAdjustResultExecutor executor = new BalanceInvAdjustResultExecutor(balanceInvOrgIdValue, balanceInvSchemeIdValue, matchDetailId);
        // The executor receives the changed demand quantities, the supply quantities grouped by
        // bill type and entry, and the detail entry ids that passed both filters.
        executor.execute(demandEntryInfoMap, supplyEntryInfoMap, matchDetailEntryIds);
    }

    /**
     * 获取单据类型-单据行ID-供给数量(基本数量)的分组映射
     *
     * @param matchDetailEntryIds 需要计算的匹配明细行ID
     * @return Map<单据类型, Map < 单据行ID, Map < 数量类型, 数量>>
     */
    private Map<String, Map<Long, Map<String, Object>>> getSupplyEntryInfoMap(List<Long> matchDetailEntryIds,
                                                                              Set<Long> demandBillEntryIdSet) {
        Map<String, Map<Long, Map<String, Object>>> supplyEntryInfoMap = new HashMap<>(matchDetailEntryIds.size());
        // An entry must both be among the selected ids and point to a changed demand entry to be
        // read.
        QFilter filter = new QFilter("entryentity.id", "in", matchDetailEntryIds);
        filter.and("entryentity.demandentryid", "in", demandBillEntryIdSet);
        // Each result row is one match detail entry with its advice type, supply bill entry,
        // supply bill type and matched base quantity.
        DataSet matchDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_balanceinv_matchdetail",
                "entryentity.id entryid," +
                        "entryentity.advicetype advicetype," +
                        "entryentity.supplybillentryid supplybillentryid," +
                        "entryentity.supplybilltype supplybilltype," +
                        "entryentity.matchbaseqty matchbaseqty",
                filter.toArray(), null);
        // 清空待计算明细ID列表，重新收集查询到的明细ID
        matchDetailEntryIds.clear();
        for (Row row : matchDetailDataSet) {
            Long entryId = row.getLong("entryid");
            // Every matched entry id is kept, including those with advice type F or A, even though
            // those entries add no supply quantity.
            matchDetailEntryIds.add(entryId);
            String adviceType = row.getString("advicetype");
            // 建议类型为F、A时无需收集供给数量
            if ("F".equals(adviceType) || "A".equals(adviceType)) {
                continue;
            }
            Long supplyBillEntryId = row.getLong("supplybillentryid");
            String supplyBillType = row.getString("supplybilltype");
            BigDecimal srcSupplyBaseQty = row.getBigDecimal("matchbaseqty");

            Map<Long, Map<String, Object>> supplyEntryIdToQtyInfoMap =
                    supplyEntryInfoMap.computeIfAbsent(supplyBillType, type -> new HashMap<>(8));

            Map<String, Object> qtyInfoMap =
                    supplyEntryIdToQtyInfoMap.computeIfAbsent(supplyBillEntryId, id -> new HashMap<>(4));

            // Quantities for the same supply entry are summed: two entries matching supply entry 5
            // of bill type X with 10 and 15 give X -> 5 -> supplyqty 25.
            Object supplyQty = qtyInfoMap.getOrDefault("supplyqty", BigDecimal.ZERO);
            BigDecimal supplyQtySum = ((BigDecimal) supplyQty).add(srcSupplyBaseQty);
            qtyInfoMap.put("supplyqty", supplyQtySum);
        }
        return supplyEntryInfoMap;
    }

    /**
     * 获取需求单据行ID-调整数量、净需求数量(基本数量)的分组映射
     *
     * @return Map<需求单据行ID, Map<数量类型, 数量>>
     */
    private Map<Long, Map<String, Object>> getDemandEntryInfoMap() {
        Map<Long, Map<String, Object>> demandEntryInfoMap = new HashMap<>(16);
        DynamicObjectCollection demandEntries = this.getModel().getEntryEntity("demandentry");
        // A missing or empty entry yields an empty map, which makes doReBalanceInv stop before
        // querying supply.
        if (demandEntries == null || demandEntries.isEmpty()) {
            return demandEntryInfoMap;
        }
        for (DynamicObject demandEntry : demandEntries) {
            Long demandBillEntryId = demandEntry.getLong("demandbillentryid");
            BigDecimal adjustBaseQty = demandEntry.getBigDecimal("adjustbaseqty");
            BigDecimal matchBaseQty = demandEntry.getBigDecimal("matchbaseqty");
            // 若调整数量和已匹配数量相等则无需重算平衡
            if (adjustBaseQty.compareTo(matchBaseQty) == 0) {
                continue;
            }

            // There is one quantity map per demand bill entry id; if two rows share an id, the
            // later row's quantities overwrite the earlier ones.
            Map<String, Object> qtyMap = demandEntryInfoMap.computeIfAbsent(demandBillEntryId, id -> new HashMap<>(8));

            BigDecimal purDemandBaseQty = demandEntry.getBigDecimal("purdemandbaseqty");
            qtyMap.put("adjustedqty", adjustBaseQty);
            // The keys adjustedqty and puredemandqty are the names the executor receives, so both
            // sides must use the same spelling.
            qtyMap.put("puredemandqty", purDemandBaseQty);
        }
        return demandEntryInfoMap;
    }


    /**
     * 是否能够执行重算平衡
     *
     * @return boolean
     */
    private boolean canDoReBalanceInv() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            return false;
        }
        Object selectedRowPk = customParams.get("selectedRowPk");
        // The match detail is looked up by its primary key, so a row deleted after the form opened
        // stops the rebalance with a notification instead of running it on missing data.
        boolean matchDetailExists =  QueryServiceHelper.exists("im_balanceinv_matchdetail", selectedRowPk);
        if (!matchDetailExists) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前平衡利库匹配明细数据不存在或已被删除，请重新选择数据执行手工调整。",
                    "IM-E-667480", "scmc-im-business"));
            return false;
        }
        return true;
    }

}
