/*
 * Edits a unit-cost query configuration built around one chosen business bill held in "imbill".
 * Each button click checks that a bill is chosen, then opens a FormShowHelper dialog with a
 * callback id; closedCallBack routes the result by that id and writes a display field plus its
 * hidden key field. propertyChanged clears dependent data in cascade: a new bill (after
 * confirmation) clears the rest of the form, a new entry clears the price field and amount rows,
 * and a new price or exchange-rate field clears every row's amount field. The amount-field
 * callback also requires the page cache entry "rowindex" to hold the target row number.
 */
package kd.scmc.im.formplugin.calcost;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.helper.calcost.FormShowHelper;
import kd.scmc.im.business.helper.calcost.strategy.CalCostEntryStrategy;
import kd.scmc.im.business.helper.calcost.strategy.EntryFieldStrategy;
import kd.scmc.im.business.helper.calcost.strategy.HeadFieldStrategy;
import kd.scmc.im.utils.FormUtils;

/**
 * Form plugin for the configuration bill; it also listens for F7 opening so the bill picker can be
 * narrowed.
 */
public class QueryPriceEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String IM_BILL = "imbill";

    /**
     * Model key read as a form id string, used to load the chosen bill's entity metadata for the
     * currency check.
     */
    private static final String IM_BILL_ID = "imbill_id";

    private static final String BILL_ENTRY = "billentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click; a key not registered here never reaches that
        // switch.
        addClickListeners("billentry", "billfilter", "pricefield", "exratedatefield", "amountfield", "formula");
        FormUtils.addF7Listener(this, "imbill");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        // The cast assumes every F7 on this form opens a list; only the imbill picker is narrowed.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("imbill".equals(propertyName)) {
            beforeF7Bill(showParameter);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied configuration starts with ispreset false, so the copy does not keep the
        // source's preset flag.
        this.getModel().setValue("ispreset", Boolean.FALSE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the operation dropdown from the bill already on the record before binding, so an
        // opened record shows its bill's operations.
        FormShowHelper.setOperationItems(this.getModel(), this.getView(), IM_BILL, "operation");
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        Control control = (Control) evt.getSource();
        // The control key picks the handler; unknown keys fall through to default and do nothing.
        String field = control.getKey();

        // 根据key执行添加相关逻辑
        switch (field) {
            case "billentry":
                clickBillEntry(model);
                break;
            case "billfilter":
                clickBillFilter(model);
                break;
            case "pricefield":
                clickPriceField(model);
                break;
            case "exratedatefield":
                clickExrateDateField(model);
                break;
            case "amountfield":
                clickAmountField(model);
                break;
            case "formula":
                clickFormula(model);
                break;
            default:
        }
    }

    /**
     * 关闭页面后事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        IDataModel model = this.getModel();
        String returnData = (String) evt.getReturnData();
        String actionId = evt.getActionId();
        IPageCache pageCache = this.getPageCache();

        // 判断入参
        if (returnData == null || actionId == null) {
            return;
        }

        // 根据不同actionId设置对应字段数据
        switch (actionId) {
            case "billentryCB":
                FormShowHelper.closeCallSetField(model, returnData, "billentry", "billentrykey");
                break;
            case "billfilterCB":
                FormShowHelper.closeCallSetFilter(model, pageCache, returnData, "billfilter", "billfilterjson_tag",
                    "billfilterscript_tag");
                break;
            case "pricefieldCB":
                FormShowHelper.closeCallSetField(model, returnData, "pricefield", "pricefieldkey");
                break;
            case "exratedatefieldCB":
                FormShowHelper.closeCallSetField(model, returnData, "exratedatefield", "exratedatefieldkey");
                break;
            case "amountfieldCB":
                // The amount field lives in an entry row and needs the currency check, so it uses
                // the local closeCallSetEntryField instead of the head-field helper.
                closeCallSetEntryField(model, pageCache, returnData, "amountfield", "amountfieldkey");
                break;
            case "formulajsonCB":
                FormShowHelper.closeCallSetEntryFormula(model, pageCache, returnData, "formula", "formulajson_tag",
                    "formulascript_tag");
                break;
            default:
        }
    }

    /**
     * 字段修改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read; for entry fields its row index tells which amountcalentry
        // row changed.
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        int rowIndex = changeSet[0].getRowIndex();

        switch (propertyName) {
            case "imbill":
                // The old value is passed so the confirmation can restore the previous bill if the
                // user declines.
                imBillChange(oldValue);
                break;
            case "billentry":
                billEntryChange(newValue, oldValue);
                break;
            case "operation":
                operationChange(newValue);
                break;
            case "pricefield":
                fieldChange(newValue, "pricefieldkey");
                break;
            case "exratedatefield":
                fieldChange(newValue, "exratedatefieldkey");
                break;
            case "billfilter":
                filterChange(newValue);
                break;
            case "amountfield":
                entryFieldChange(newValue, rowIndex);
                break;
            case "formula":
                entryFormulaChange(newValue, rowIndex);
                break;
            default:
        }
    }

    /**
     * 弹窗后事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        // 执行父类方法
        super.confirmCallBack(closedEvent);

        String callBackId = closedEvent.getCallBackId();
        MessageBoxResult result = closedEvent.getResult();
        // The custom value is the JSON map written by imBillChange, holding the previous bill's
        // primary key.
        String customValue = closedEvent.getCustomVaule();

        switch (callBackId) {
            case "imbillCB":
                imBillConfirmCb(result, customValue);
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("applyorg".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The apply-org form needs the saved record id, so an unsaved record only gets a tip
            // and the form is not opened.
            boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请保存获取单位成本配置。", "FormShowHelper_0", "scmc-im-business", new Object[0]));
                return;
            }
            long priceConfId = dataEntity.getLong("id");
            FormShowHelper.showApplyOrgForm(this.getView(), priceConfId);
        }
    }

    /**
     * 选择业务单据过滤
     * 
     * @param showParameter 列表界面参数
     */
    private void beforeF7Bill(ListShowParameter showParameter) {
        // 构造单据类型过滤
        QFilter billFilter = new QFilter("modeltype", "=", "BillFormModel");
        // Limits the bill picker to entities whose model type is a bill form.
        showParameter.getListFilterParameter().setFilter(billFilter);
    }

    /**
     * 单据体按钮-选择
     * 
     * @param model 数据模型
     */
    private void clickBillEntry(IDataModel model) {
        // 校验单据是否为空
        DynamicObject imBill = model.getDataEntity().getDynamicObject(IM_BILL);
        // Every click handler repeats this guard because each dialog is built from the chosen
        // bill's number.
        if (imBill == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // 展示单据单据体 - 树形
        String imBillNum = imBill.getString("number");
        // The bill number identifies the bill whose entries the tree shows; the chosen entry
        // returns through "billentryCB".
        FormShowHelper.showEntrySelectForm(this, imBillNum, new CalCostEntryStrategy(), "billentryCB");
    }

    /**
     * 单据过滤-过滤
     * 
     * @param model 数据模型
     */
    private void clickBillFilter(IDataModel model) {
        // 校验单据是否为空
        DynamicObject bill = model.getDataEntity().getDynamicObject(IM_BILL);
        if (bill == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        String billNum = bill.getString("number");
        FormShowHelper.showFilterForm(this, model, billNum, "billfilterjson_tag", "billfilterCB");
    }

    /**
     * 单据单价-选择
     * 
     * @param model 数据模型
     */
    private void clickPriceField(IDataModel model) {
        // 校验单据是否为空
        DynamicObject imBill = model.getDataEntity().getDynamicObject(IM_BILL);
        if (imBill == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // 展示单据字段-字段树形
        String billEntry = model.getDataEntity().getString("billentrykey");
        String imBillNum = imBill.getString("number");
        // Only price-typed fields under the chosen entry key are offered.
        EntryFieldStrategy fieldStrategy = new EntryFieldStrategy(billEntry, new PriceProp());
        // Carries the already chosen key to the dialog as its filter list.
        List<String> filterList = new ArrayList<>(16);

        // 构造过滤条件
        String priceFieldKey = model.getDataEntity().getString("pricefieldkey");
        if (StringUtils.isNotBlank(priceFieldKey)) {
            filterList.add(priceFieldKey);
        }

        // Row index -1 is passed for head-level targets; clickAmountField passes the current entry
        // row instead.
        FormShowHelper.showColsTreeForm(this, imBillNum, -1, fieldStrategy, null, filterList, "pricefieldCB");
    }

    /**
     * 单据汇率日期-选择
     * 
     * @param model 数据模型
     */
    private void clickExrateDateField(IDataModel model) {
        // 校验单据是否为空
        DynamicObject imBill = model.getDataEntity().getDynamicObject(IM_BILL);
        if (imBill == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // 展示单据字段-字段树形
        String imBillNum = imBill.getString("number");
        // Exchange-rate date fields are taken from the bill head, so no entry key is given, and
        // only date-time fields are offered.
        HeadFieldStrategy fieldStrategy = new HeadFieldStrategy(new DateTimeProp());
        List<String> filterList = new ArrayList<>(16);

        // 构造过滤条件
        String exrateDateFieldKey = model.getDataEntity().getString("exratedatefieldkey");
        if (StringUtils.isNotBlank(exrateDateFieldKey)) {
            filterList.add(exrateDateFieldKey);
        }

        FormShowHelper.showColsTreeForm(this, imBillNum, -1, fieldStrategy, null, filterList, "exratedatefieldCB");
    }

    /**
     * 重算金额字段-选择
     * 
     * @param model 数据模型
     */
    private void clickAmountField(IDataModel model) {
        // 校验单据是否为空
        DynamicObject imBill = model.getDataEntity().getDynamicObject(IM_BILL);
        if (imBill == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // 校验单价字段是否为空
        String priceKey = (String) model.getValue("pricefieldkey");
        // A price field must be chosen first, because closeCallSetEntryField compares the amount
        // field's currency with it.
        if (StringUtils.isBlank(priceKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择单位成本回填字段。", "SBS-E-716514", "scmc-im-formplugin",
                new Object[0]));
            return;
        }

        // 展示单据字段-字段树形
        int rowIndex = model.getEntryCurrentRowIndex("amountcalentry");
        String billEntry = model.getDataEntity().getString("billentrykey");
        String imBillNum = imBill.getString("number");
        EntryFieldStrategy fieldStrategy = new EntryFieldStrategy(billEntry, new AmountProp());
        List<String> filterList = new ArrayList<>(16);

        // 构造过滤条件
        DynamicObjectCollection calEntrys = model.getDataEntity(true).getDynamicObjectCollection("amountcalentry");
        // Collects the amount keys already used in all rows, not only the current one, and hands
        // them to the dialog as the filter list.
        for (DynamicObject calEntry : calEntrys) {
            String amountField = calEntry.getString("amountfieldkey");
            if (StringUtils.isNotBlank(amountField)) {
                filterList.add(amountField);
            }
        }

        FormShowHelper.showColsTreeForm(this, imBillNum, rowIndex, fieldStrategy, null, filterList, "amountfieldCB");
    }

    /**
     * 公式编辑-编辑
     * 
     * @param model 数据模型
     */
    private void clickFormula(IDataModel model) {
        // 校验单据是否为空
        DynamicObject imBill = model.getDataEntity().getDynamicObject(IM_BILL);
        if (imBill == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入业务单据。", "QueryPriceEditPlugin_0", "scmc-im-formplugin", new Object[0]));
            return;
        }

        // 获取业务单据编码和当前行的公式json
        String imBillNum = imBill.getString("number");
        // The current row's stored formula JSON is passed so the editor opens with that row's
        // formula.
        int rowIndex = model.getEntryCurrentRowIndex("amountcalentry");
        String formulaJson = (String) model.getValue("formulajson_tag", rowIndex);

        FormShowHelper.showEntryFormulaForm(this, rowIndex, imBillNum, formulaJson, "formulajsonCB");
    }

    /**
     * 业务单据选择改变事件
     * 
     * @param oldValue 业务单据改变前的值
     */
    private void imBillChange(Object oldValue) {
        // A null old value means the first bill selection: nothing to clear, so only the operation
        // list is refreshed. Otherwise the new bill is already in the model and the user is asked
        // before anything is cleared.
        if (oldValue != null) {
            // 显示确认框提示用户是否清空页面
            DynamicObject oldImBill = (DynamicObject) oldValue;
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            // The previous bill's primary key is stored so imBillConfirmCb can put it back on
            // cancel.
            confirmInfo.put(IM_BILL, oldImBill.getPkValue());
            String msg = ResManager.loadKDString("切换业务单据将清除页面的信息，是否继续操作？", "QueryPriceEditPlugin_1",
                "scmc-im-formplugin", new Object[0]);
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("imbillCB", this);
            // Callback id "imbillCB" routes the answer through confirmCallBack to imBillConfirmCb.
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener,
                null, SerializationUtils.toJsonString(confirmInfo));
        } else {
            // 设置单据操作列表
            FormShowHelper.setOperationItems(this.getModel(), this.getView(), IM_BILL, "operation");
        }
    }

    /**
     * 单据体选择改变事件
     * 
     * @param newValue 单据体改变后的值
     * @param oldValue 单据体改变前的值
     */
    private void billEntryChange(Object newValue, Object oldValue) {
        // A blank entry clears its key, the price field and all amount rows. Setting pricefield to
        // null goes back through propertyChanged, where fieldChange also clears pricefieldkey.
        if (StringUtils.isBlank(newValue)) {
            this.getModel().setValue("billentrykey", null);
            this.getModel().setValue("pricefield", null);
            this.getModel().deleteEntryData("amountcalentry");
        } else {
            // 如果在oldValue不为空的情况下，说明单据体改变，单价字段和重算字段清空数据
            if (StringUtils.isNotBlank(newValue) && StringUtils.isNotBlank(oldValue)) {
                this.getModel().setValue("pricefield", null);
                this.getModel().deleteEntryData("amountcalentry");
            }
        }
    }

    /**
     * 操作组合选择改变事件
     * 
     * @param newValue 操作组合改变后的值
     */
    private void operationChange(Object newValue) {
        if (newValue != null) {
            DynamicObject imBill = this.getModel().getDataEntity().getDynamicObject("imbill");
            if (imBill == null) {
                return;
            }
            String imBillNum = imBill.getString("number");
            // Looks up the bill's operations and copies the name of the one whose key matches into
            // operationname; with no match operationname is left as it was.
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
     * 汇率日期和单价字段选择改变事件
     * 
     * @param newValue 字段选择改变后的值
     */
    private void fieldChange(Object newValue, String filedKey) {
        // Any change of price or exchange-rate field clears the amount field and its key in every
        // row, because those choices were checked against the previous price field.
        int count = getModel().getEntryRowCount("amountcalentry");
        for (int i = 0; i < count; i ++) {
            getModel().setValue("amountfieldkey", null, i);
            getModel().setValue("amountfield", null, i);
        }
        if (StringUtils.isBlank(newValue)) {
            // The hidden key is cleared only when the display value was cleared; a new value's key
            // is written by the dialog callback.
            this.getModel().setValue(filedKey, null);
        }
    }

    /**
     * 单据过滤改变事件
     * 
     * @param newValue 过滤改变后的值
     */
    private void filterChange(Object newValue) {
        if (StringUtils.isBlank(newValue)) {
            this.getModel().setValue("billfilterjson_tag", null);
            this.getModel().setValue("billfilterscript_tag", null);
        }
    }

    /**
     * 金额字段选择改变事件
     * 
     * @param newValue 金额字段改变后的值
     * @param rowIndex 修改行数
     */
    private void entryFieldChange(Object newValue, int rowIndex) {
        if (StringUtils.isBlank(newValue)) {
            // Clearing the display value of a row's amount field also clears that row's stored
            // key.
            this.getModel().setValue("amountfieldkey", null, rowIndex);
        }
    }

    /**
     * 公式改变事件
     * 
     * @param newValue 公式改变后的值
     * @param rowIndex 修改行数
     */
    private void entryFormulaChange(Object newValue, int rowIndex) {
        if (StringUtils.isBlank(newValue)) {
            // Clearing a row's formula text also clears its stored JSON and script so none of them
            // outlives the others.
            this.getModel().setValue("formulajson_tag", null, rowIndex);
            this.getModel().setValue("formulascript_tag", null, rowIndex);
        }
    }

    /**
     * 业务单据改变提示框点击事件
     */
    private void imBillConfirmCb(MessageBoxResult result, String customValue) {
        if (StringUtils.isBlank(customValue)) {
            // Without the stored previous bill there is nothing to restore, so neither the clear
            // nor the restore runs.
            return;
        }
        // 反序列化原业务单据信息
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        // 判断用户选择是否，若是清空数据，否则回填数据
        if (MessageBoxResult.Yes.equals(result)) {
            // Clearing the entry goes back through billEntryChange, which also clears
            // billentrykey, the price field and all amount rows.
            this.getModel().setValue(BILL_ENTRY, null);
            FormShowHelper.setOperationItems(this.getModel(), this.getView(), IM_BILL, "operation");
            // Clearing operation goes back through operationChange, which also clears
            // operationname.
            this.getModel().setValue("operation", null);
            this.getModel().setValue("billfilter", null);
            this.getModel().setValue("billfilterjson_tag", null);
            this.getModel().setValue("billfilterscript_tag", null);
            this.getModel().setValue("pricefield", null);
            this.getModel().setValue("pricefieldkey", null);
            this.getModel().setValue("exratedatefield", null);
            this.getModel().setValue("exratedatefieldkey", null);
            this.getModel().deleteEntryData("amountcalentry");
        } else {
            // Any result other than Yes puts the previous bill back.
            Object imBill = confirmInfo.get(IM_BILL);
            // 在初始化状态下恢复原业务单据，不触发值改变事件
            this.getModel().beginInit();
            this.getModel().setValue(IM_BILL, imBill);
            this.getModel().endInit();
            // Pushes the restored bill to the client control.
            this.getView().updateView(IM_BILL);
        }
    }

    /**
     * 弹出框关闭时设置字段信息
     * 
     * @param dataModel 数据模型
     * @param pageCache 页面缓存
     * @param returnData 返回数据
     * @param field 当前字段
     * @param fieldKey 当前字段key
     */
    private void closeCallSetEntryField(IDataModel dataModel, IPageCache pageCache, String returnData, String field,
        String fieldKey) {
        // 获取返回数据信息
        JSONArray fieldArr = (JSONArray) SerializationUtils.fromJsonString(returnData, JSONArray.class);
        // 判断返回数据信息不为空
        if (fieldArr == null || fieldArr.isEmpty()) {
            return;
        }
        // 获取分录下标
        String rowIndex = pageCache.get("rowindex");
        Map<String, Object> fieldMap = (Map<String, Object>) fieldArr.get(0);

        // 判断重算金额的属性与选择的单价回填字段的属性是否相同 begin
        String amountKey = (String) fieldMap.get("id");
        if (StringUtils.isNotBlank(amountKey)) {
            String costKey = (String) dataModel.getValue("pricefieldkey");
            if (StringUtils.isNotBlank(costKey)) {
                // Keys may be dotted paths, so the last segment is taken as the property name,
                // e.g. "billentry.amount" gives "amount".
                String[] costKeys = costKey.split("\\.");
                String[] amountKeys = amountKey.split("\\.");

                String formId = (String) dataModel.getValue(IM_BILL_ID);
                // Without the bill's form id the metadata cannot be loaded, so the selection is
                // dropped.
                if (StringUtils.isBlank(formId)) {
                    return;
                }
                MainEntityType entity = MetadataServiceHelper.getDataEntityType(formId);
                IDataEntityProperty costProp = entity.findProperty(costKeys[costKeys.length - 1]);
                IDataEntityProperty amProp = entity.findProperty(amountKeys[amountKeys.length - 1]);
                // The currency check applies only when both fields are amount fields. Otherwise
                // the selection is written without it.
                boolean bothAmount = costProp instanceof AmountProp && amProp instanceof AmountProp;
                // Both amount fields must use the same currency control property, e.g. "currency"
                // against "settlecurrency" is rejected with a tip and nothing is written.
                if (bothAmount && !((AmountProp) costProp).getControlPropName().equals(((AmountProp) amProp).getControlPropName())) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("重算字段与单位成本的币别不一致，请重新选择。", "SBS-E-141282", "scmc-im-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // 判断重算金额的属性与选择的单价回填字段的属性是否相同 end

        // 设置需设置的数据信息
        dataModel.setValue(field, fieldMap.get("text"), Integer.parseInt(rowIndex));
        dataModel.setValue(fieldKey, fieldMap.get("id"), Integer.parseInt(rowIndex));
    }
}
