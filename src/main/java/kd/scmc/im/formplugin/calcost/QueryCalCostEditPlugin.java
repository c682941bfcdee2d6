/*
 * Drives the edit form for a saved query that links an inventory bill type, one of its operations
 * and a filter to cost-record fields, with a mapping entry that pairs cost-record fields with
 * fields of that bill. Clicking a picker field opens a selection form; its result comes back
 * through closedCallBack, keyed by an action id. propertyChanged routes each real change to a
 * handler that clears or resets the fields that depend on it. Changing an already chosen bill asks
 * for confirmation, and confirmCallBack either clears the page or puts the old bill back. Before a
 * save, the filter grid state is written into two hidden text fields. After a load or copy, the
 * display texts are rebuilt from the stored keys.
 */
package kd.scmc.im.formplugin.calcost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.helper.FieldLangFormTranslator;
import kd.scmc.im.business.helper.calcost.FormShowHelper;
import kd.scmc.im.business.helper.calcost.strategy.CalCostEntryStrategy;
import kd.scmc.im.business.helper.calcost.strategy.EntryFieldStrategy;
import kd.scmc.im.consts.QueryCalCostConst;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * description: 查询核算成本编辑插件.
 *
 */
public class QueryCalCostEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only by translate, which logs a failure instead of letting it stop the form from
     * loading.
     */
    private static final Log log = LogFactory.getLog(QueryCalCostEditPlugin.class);

    /**
     * Clicks on billentry, costrecordfield and imbillfield open picker forms; imbill and
     * costaccount get list filters in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("billentry", "costrecordfield", "imbillfield", "operation");
        FormUtils.addF7Listener(this, "imbill", "costaccount");
    }

    /**
     * Only the three picker keys are handled; any other clicked key, such as operation, falls
     * through to default and does nothing here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();

        Control control = (Control) evt.getSource();
        String field = control.getKey();

        switch (field) {
            case "billentry":
                this.clickBillEntry(model);
                break;
            case "costrecordfield":
                this.clickCostRecordField(model);
                break;
            case "imbillfield":
                this.clickImBillField(model);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill starts with two mapping rows, so beforeBindData finds exactly two blank rows
        // and fills them with the default cost-record fields.
        this.getModel().batchCreateNewEntryRow("costcolsmapentry", 2);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // The order matters: updateCommonFilter rebuilds the grid columns for the chosen bill and
        // sets an empty condition, so the saved condition below must be applied after it.
        super.beforeBindData(e);


        // 动态设置归属单据的操作项
        FormShowHelper.setOperationItems(this.getModel(), this.getView(), "imbill", "operation");

        // 通用过滤条件
        this.updateCommonFilter();
        FilterGrid filterGrid = this.getControl("commonfilter");
        // 反序列化
        String commonFilterJson = this.getModel().getDataEntity().getString("filterjson_tag");
        FilterCondition condition;
        // A blank or null saved JSON gives an empty condition rather than a failed
        // deserialization.
        if (StringUtils.isBlank(commonFilterJson)) {
            condition = new FilterCondition();
        } else {
            // 反序列化
            condition = SerializationUtils.fromJsonString(commonFilterJson, FilterCondition.class);
        }
        filterGrid.SetValue(condition);

        // 判断核算成本记录
        int entryRowCount = this.getModel().getEntryRowCount("costcolsmapentry");
        // Defaults apply only when there are exactly two rows and both keys are blank, as on a new
        // bill; a saved mapping, or any other row count, is left alone.
        if (entryRowCount == 2) {
            Object costRecordField1 = this.getModel().getValue("costrecordfieldkey", 0);
            Object costRecordField2 = this.getModel().getValue("costrecordfieldkey", 1);
            if (StringUtils.isBlank(costRecordField1) && StringUtils.isBlank(costRecordField2)) {
                this.setCostRecordField();
            }
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Brings the enabled state of the account fields into line with the stored main-account
        // flag.
        this.setViewEnable();
    }

    @Override
    public void afterCopyData(EventObject e) {

        // A copy is never treated as preset, and its display texts are rebuilt from the copied
        // keys in the current language.
        this.getModel().setValue("ispreset", Boolean.FALSE);
        this.translate();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the save operation triggers beforeSave, which writes the filter into the model
        // before the save goes ahead.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(key)) {
            this.beforeSave();
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();

        // The cast assumes that both registered F7 fields open a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        switch (propertyName) {
            case "imbill":
                this.beforeF7Bill(showParameter);
                break;
            case "costaccount":
                this.beforeF7CostAccount(showParameter);
                break;
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 值未实际发生修改时不处理
        if (!this.isChange(e)) {
            return;
        }

        String propertyName = e.getProperty().getName();

        // Only the first entry of the change set is read; rowIndex matters only for the two
        // mapping-entry fields.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        int rowIndex = changeSet[0].getRowIndex();

        switch (propertyName) {
            case "imbill":
                this.imBillChange(oldValue);
                break;
            case "billentry":
                this.billEntryChange(newValue);
                break;
            case "operation":
                this.operationChange(newValue);
                break;
            case "iscostmainaccount":
                this.mainAccountChange(newValue);
                break;
            case "accounttype":
                this.accountTypeChange(newValue);
                break;
            case "costaccount":
                this.costAccountChange(newValue);
                break;
            case "costrecordfield":
                this.entryFieldChange(newValue, "costrecordfieldkey", rowIndex);
                break;
            case "imbillfield":
                this.entryFieldChange(newValue, "imbillfieldkey", rowIndex);
                break;
            // A changed entry key invalidates the existing mappings, and entryChange rebuilds
            // them.
            case "billentrykey":
                this.entryChange(oldValue);
                break;
            default:
                break;
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        IDataModel model = this.getModel();
        // The return data is cast to String, and a cancelled picker gives null return data, which
        // ends the callback.
        String returnData = (String) evt.getReturnData();
        String actionId = evt.getActionId();
        IPageCache pageCache = this.getPageCache();

        if (returnData == null || actionId == null) {
            return;
        }

        switch (actionId) {
            case "billentryCB":
                // The entry choice fills two header fields, while the two field pickers write into
                // the mapping row and use the page cache.
                FormShowHelper.closeCallSetField(model, returnData, "billentry", "billentrykey");
                break;
            case "costrecordfieldCB":
                FormShowHelper.closeCallSetEntryField(model, pageCache, returnData, "costrecordfield", "costrecordfieldkey");
                break;
            case "imbillfieldCB":
                FormShowHelper.closeCallSetEntryField(model, pageCache, returnData, "imbillfield", "imbillfieldkey");
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);
        String callBackId = closedEvent.getCallBackId();

        MessageBoxResult result = closedEvent.getResult();

        // For imbillCB, this carries the JSON map holding the previous bill's primary key, written
        // by imBillChange.
        String customValue = closedEvent.getCustomVaule();

        switch (callBackId) {
            case "imbillCB":
                this.imBillConfirmCb(result, customValue);
                break;
            default:
                break;
        }

    }


    /**
     * 单据分录点击事件.
     *
     * @param model IDataModel
     */
    private void clickBillEntry(IDataModel model) {
        // An entry can only be chosen after an inventory bill is picked, because the bill number
        // names the entity whose entries are listed.
        DynamicObject imBill = model.getDataEntity().getDynamicObject("imbill");

        if (imBill == null) {
            getView().showTipNotification(ResManager.loadKDString("请输入库存单据。", "QueryCalCostEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        String imBillNum = imBill.getString("number");
        FormShowHelper.showEntrySelectForm(this, imBillNum, new CalCostEntryStrategy(), "billentryCB");
    }

    /**
     * 核算成本记录字段点击事件.
     *
     * @param model IDataModel
     */
    private void clickCostRecordField(IDataModel model) {
        // Keys already used in any mapping row are collected and passed to the tree form as its
        // filter list, together with the row being edited.
        int rowIndex = model.getEntryCurrentRowIndex("costcolsmapentry");
        DynamicObjectCollection costEntrys = model.getDataEntity(true).getDynamicObjectCollection("costcolsmapentry");

        // The capacity of 16 only sizes the list; it is not a limit.
        List<String> filterList = new ArrayList<>(16);

        for (DynamicObject costEntry : costEntrys) {
            String costRecordField = costEntry.getString("costrecordfieldkey");

            if (StringUtils.isNotBlank(costRecordField)) {
                filterList.add(costRecordField);
            }

        }

        // The tree is built from cal_costrecord_subentity with the field list from
        // QueryCalCostConst, and its result returns as costrecordfieldCB.
        FormShowHelper.showColsTreeForm(this, "cal_costrecord_subentity", rowIndex, null, QueryCalCostConst.getCostRecordField(), filterList, "costrecordfieldCB");
    }

    /**
     * 单据字段点击事件
     *
     * @param model IDataModel
     */
    private void clickImBillField(IDataModel model) {
        DynamicObject imBill = model.getDataEntity().getDynamicObject("imbill");

        if (imBill == null) {
            getView().showTipNotification(ResManager.loadKDString("请输入库存单据。", "QueryCalCostEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // The bill-field picker for a row needs that row's cost-record field to be chosen first,
        // because its property is passed into the field strategy.
        int rowIndex = model.getEntryCurrentRowIndex("costcolsmapentry");
        String billEntry = model.getDataEntity().getString("billentrykey");
        String imBillNum = imBill.getString("number");
        String recordField = (String) model.getValue("costrecordfieldkey", rowIndex);

        // 核算成本记录字段未填写
        if (StringUtils.isBlank(recordField)) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算成本记录字段。", "QueryCalCostEditPlugin_4", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // 获取核算成本记录字段元数据
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        // Stored keys are paths, such as "entry.actualcost", so only the last segment,
        // "actualcost", is looked up in the metadata; a key without a dot is used as is.
        String[] fields = recordField.split("\\.");

        if (fields.length > 1) {
            recordField = fields[fields.length - 1];
        }

        IDataEntityProperty property = dataEntityType.findProperty(recordField);

        // The strategy gets the chosen bill entry key and the single cost-record property for the
        // current row.
        EntryFieldStrategy fieldStrategy = new EntryFieldStrategy(billEntry, new IDataEntityProperty[]{property});

        List<String> filterList = new ArrayList<>(16);

        DynamicObjectCollection costEntrys = model.getDataEntity(true).getDynamicObjectCollection("costcolsmapentry");

        for (DynamicObject costEntry : costEntrys) {
            String imBillField = costEntry.getString("imbillfieldkey");

            if (StringUtils.isNotBlank(imBillField)) {
                filterList.add(imBillField);
            }

        }

        // Unlike the cost-record picker, this tree is built over the chosen bill's own entity and
        // gets no preset field list.
        FormShowHelper.showColsTreeForm(this, imBillNum, rowIndex, fieldStrategy, null, filterList, "imbillfieldCB");
    }

    /**
     * 归属单据过滤.
     *
     * @param showParameter ListShowParameter
     */
    private void beforeF7Bill(ListShowParameter showParameter) {
        // 只显示库存应用的单据
        QFilter billFilter = new QFilter("modeltype", "=", "BillFormModel");
        billFilter.and("bizappid.number", "=", "im");
        showParameter.getListFilterParameter().setFilter(billFilter);
    }

    /**
     * 核算成本账户过滤.
     *
     * @param showParameter ListShowParameter.
     */
    private void beforeF7CostAccount(ListShowParameter showParameter) {
        // 启用的成本账户
        QFilter accoutFilter = new QFilter("enable", "=", "1");
        // 核算成本子账户
        accoutFilter.and("ismainaccount", "=", "0");
        showParameter.getListFilterParameter().setFilter(accoutFilter);
    }

    /**
     * 归属单据改变.
     */
    private void imBillChange(Object oldValue) {

        // 弹窗提示 修改后相应的信息会被重置
        if (oldValue != null) {
            DynamicObject oldImBill = (DynamicObject) oldValue;
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            // 保存原来的值
            confirmInfo.put("imbill", oldImBill.getPkValue());

            String msg = ResManager.loadKDString("切换库存单据将清除页面的信息，是否继续操作？", "QueryCalCostEditPlugin_1", "scmc-im-formplugin", new Object[0]);
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("imbillCB", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        } else {
            // With no previous bill nothing can be lost, so the filter columns and the operation
            // items are rebuilt for the new bill straight away.
            this.updateCommonFilter();
            FormShowHelper.setOperationItems(this.getModel(), this.getView(), "imbill", "operation");
        }

    }


    /**
     * 单据分录标识改变.
     */
    private void entryChange(Object oldValue) {
        // 原来有值时重置字段映射分录
        if (oldValue != null) {
            // The old rows are deleted and two new ones created, so that setCostRecordField can
            // write to row indices 0 and 1; the bill-field mappings for the old entry are dropped.
            this.getModel().deleteEntryData("costcolsmapentry");
            this.getModel().batchCreateNewEntryRow("costcolsmapentry", 2);
            this.setCostRecordField();
        }

    }

    /**
     * 核算成本主账户发生改变.
     *
     * @param newValue 新值
     */
    private void mainAccountChange(Object newValue) {
        // 核算成本账户与核算成本子账户 与核算成本主账户互斥
        this.getView().setEnable(!(boolean) newValue, "accounttype", "costaccount");

        // 主账户时 清空已选
        if (Boolean.TRUE.equals(newValue)) {
            // Clearing these fields raises their own change events, but accountTypeChange and
            // costAccountChange act only on non-null values, so nothing cascades further.
            this.getModel().setValue("accounttype", null);
            this.getModel().setValue("costaccount", null);
        }
    }

    /**
     * 核算成本类型发生改变.
     *
     * @param newValue 新值
     */
    private void accountTypeChange(Object newValue) {
        // 核算成本账户与核算成本子账户互斥 核算成本账户有值时，清空核算成本子账户
        if (newValue != null) {
            // Each of the two account handlers clears the other only on a non-null value, so
            // clearing one never clears the first one back.
            this.getModel().setValue("costaccount", null);
        }
    }

    /**
     * 核算成本账户发生改变.
     *
     * @param newValue 新值
     */
    private void costAccountChange(Object newValue) {
        // 核算成本账户与核算成本子账户互斥 核算成本子账户有值时，清空核算成本账户
        if (newValue != null) {
            this.getModel().setValue("accounttype", null);
        }
    }

    /**
     * 单据分录发生改变.
     *
     * @param newValue 新值
     */
    private void billEntryChange(Object newValue) {

        // 当移除单据分录时 单据分录标识也随之设置为空
        if (StringUtils.isBlank(newValue)) {
            // A blank display value, null included, also clears the hidden entry key, so the two
            // never disagree.
            this.getModel().setValue("billentrykey", null);
        }
    }

    /**
     * 归属单据操作发生改变.
     *
     * @param newValue 新值
     */
    private void operationChange(Object newValue) {

        // 设置操作名称
        if (newValue != null) {
            // The operation name can only be found when a bill is chosen; without one, the name is
            // left as it is.
            DynamicObject imBill = this.getModel().getDataEntity().getDynamicObject("imbill");

            if (imBill == null) {
                return;
            }

            String imBillNum = imBill.getString("number");
            // The new key is matched against the chosen bill's operation list, and the display
            // name of the matching operation is copied into operationname.
            List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(imBillNum);

            for (Map<String, Object> operation : operations) {
                String opKey = (String) operation.get("key");

                if (opKey.equals(newValue)) {
                    this.getModel().setValue("operationname", operation.get("name"));
                }

            }

        } else {
            this.getModel().setValue("operationname", null);
        }
    }

    /**
     * 核算成本字段与库存字段发生改变
     */
    private void entryFieldChange(Object newValue, String fieldKey, int rowIndex) {
        // 值重置为空
        if (StringUtils.isBlank(newValue)) {
            // Clearing the visible field text in a mapping row also clears the stored key in the
            // same row.
            this.getModel().setValue(fieldKey, null, rowIndex);
        }
    }


    /**
     * 切换归属单据提示框回调.
     */
    private void imBillConfirmCb(MessageBoxResult result, String customValue) {
        // Without the custom value the old bill cannot be restored, so neither branch runs.
        if (StringUtils.isBlank(customValue)) {
            return;
        }

        // 反序列化这些值
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);


        // Yes clears every field that depends on the old bill, switches back to the main account
        // and rebuilds the two default mapping rows; the operation items are rebuilt for the new
        // bill before the operation value is cleared.
        if (MessageBoxResult.Yes.equals(result)) {
            // 清空页面
            this.getModel().setValue("billentry", null);
            FormShowHelper.setOperationItems(this.getModel(), this.getView(), "imbill", "operation");
            this.getModel().setValue("operation", null);
            this.getModel().setValue("description", null);
            this.updateCommonFilter();
            this.getModel().setValue("filterformula_tag", null);
            this.getModel().setValue("filterjson_tag", null);
            this.getModel().setValue("iscostmainaccount", Boolean.TRUE);
            this.getModel().setValue("accounttype", null);
            this.getModel().setValue("costaccount", null);
            this.getModel().deleteEntryData("costcolsmapentry");
            this.getModel().batchCreateNewEntryRow("costcolsmapentry", 2);
            this.setCostRecordField();
        } else {
            // 恢复值
            Object imBill = confirmInfo.get("imbill");

            // 禁止自动 UI 刷新
            this.getModel().beginInit();
            this.getModel().setValue("imbill", imBill);
            this.getModel().endInit();
            this.getView().updateView("imbill");
        }

    }

    /**
     * 设置页面可用状态
     */
    private void setViewEnable() {
        Object mainAccount = this.getModel().getValue("iscostmainaccount");
        // This reuses the change handler, so a stored true also clears the account type and cost
        // account.
        this.mainAccountChange(mainAccount);

    }


    /**
     * 根据归属单据来更新通用过滤条件.
     */
    private void updateCommonFilter() {
        DynamicObject imBill = this.getModel().getDataEntity().getDynamicObject("imbill");
        FilterGrid filterGrid = this.getView().getControl("commonfilter");
        // With no bill, the grid is emptied, with no columns and no entity number.
        if (imBill == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>());
            filterGrid.setEntityNumber(null);
        } else {
            String imBillNum = imBill.getString("number");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(imBillNum);
            GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
            // Flex fields are left out of the filter columns.
            getFilterFieldsParameter.setNeedFlexField(false);
            List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
            // The condition is reset in both branches; beforeBindData puts the saved condition
            // back afterwards.
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(filterColumns);
            filterGrid.setEntityNumber(entityType.getName());
        }

        this.getView().updateView("commonfilter");

    }


    /**
     * 保存之前逻辑
     */
    private void beforeSave() {
        IDataModel model = this.getModel();

        FilterGrid filterGrid = this.getControl("commonfilter");

        // The condition is read from the grid's live state, not from the model, so edits made in
        // the grid are captured.
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

        // 获取过滤数据 json 串
        String jsonStr = SerializationUtils.toJsonString(filterCondition);


        DynamicObject imBill = this.getModel().getDataEntity().getDynamicObject("imbill");
        // With no bill, the method returns before writing, so both filter fields keep their
        // earlier values.
        if (imBill == null) {
            return;
        }
        String imBillNum = imBill.getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(imBillNum);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        String[] filterScript = filterBuilder.buildFilterScript();
        // Only the first element of the built script is stored, and a null script becomes an empty
        // string.
        String filterValue = filterScript == null ? "" : filterScript[0];

        // 设置公式字段和过滤json字段值
        model.setValue("filterjson_tag", jsonStr);
        model.setValue("filterformula_tag", filterValue);

    }

    /**
     * 设置默认的核算成本记录字段.
     */
    private void setCostRecordField() {
        // The labels are built from display names in the current locale, such as an entry name
        // followed by '.' and a field name, while the keys are fixed paths; rows 0 and 1 must
        // already exist.
        MainEntityType costCordType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        DynamicProperty entryProp = costCordType.getProperty("entry");
        IDataEntityProperty unitActProp = costCordType.findProperty("unitactualcost");
        IDataEntityProperty actProp = costCordType.findProperty("actualcost");

        String costRecordField1 = IMStringUtils.append(entryProp.getDisplayName().getLocaleValue(), '.', unitActProp.getDisplayName().getLocaleValue());
        String costRecordField2 = IMStringUtils.append(entryProp.getDisplayName().getLocaleValue(), '.', actProp.getDisplayName().getLocaleValue());

        this.getModel().setValue("costrecordfield", costRecordField1, 0);
        this.getModel().setValue("costrecordfieldkey", "entry.unitactualcost", 0);

        this.getModel().setValue("costrecordfield", costRecordField2, 1);
        this.getModel().setValue("costrecordfieldkey", "entry.actualcost", 1);
    }

    /**
     * 是否实际发生修改，基础资料主键相同或数值相等时视为未修改.
     *
     * @param e PropertyChangedArgs
     * @return 是否发生更改
     */
    private boolean isChange(PropertyChangedArgs e) {
        // Example: BigDecimal 10 and 10.00 compare as 0, so the change is ignored, even though
        // equals would see different scales. Base data counts as unchanged only when the primary
        // keys are equal. Every other pair, including a change to or from null, counts as a
        // change.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {
            if (((DynamicObject) newValue).getPkValue().equals(((DynamicObject) oldValue).getPkValue())) {
                return false;
            }
        }

        if (newValue instanceof BigDecimal && oldValue instanceof BigDecimal) {
            if (((BigDecimal) newValue).compareTo((BigDecimal) oldValue) == 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Rebuilds the display texts for the loaded keys in the current language.
        this.translate();
    }

    /**
     * 翻译多语言.
     */
    private void translate() {
        try {
            IDataModel model = this.getModel();
            Object entityType = model.getValue("imbill");
            // When no bill is set, the entity key is the empty string.
            String entityKey = entityType instanceof DynamicObject ? ((DynamicObject) entityType).getString("number") : "";
            FieldLangFormTranslator fieldLangFormTranslator = FieldLangFormTranslator.create(this.getModel());
            // The header entry label and both mapping columns are rebuilt from their stored keys,
            // the bill fields against the chosen bill and the cost-record fields against
            // cal_costrecord_subentity.
            fieldLangFormTranslator.headFieldTranslate(entityKey, "billentrykey", "billentry");
            fieldLangFormTranslator.entryFieldTranslate("costcolsmapentry", entityKey, "imbillfieldkey", "imbillfield");
            fieldLangFormTranslator.entryFieldTranslate("costcolsmapentry", "cal_costrecord_subentity", "costrecordfieldkey", "costrecordfield");
            // The data-changed flag is reset, so that translating after a load or copy does not on
            // its own mark the bill as modified.
            model.setDataChanged(false);
        } catch (Exception e) {
            // Any failure is only logged, and the form keeps whatever display texts it already
            // had.
            QueryCalCostEditPlugin.log.error("多语言翻译失败", e);
        }

    }
}
