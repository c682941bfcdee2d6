/*
 * Form plugin for editing an inventory-query configuration. Each row of the entry grid
 * "entryentity" pairs a field of the real-time inventory entity "im_inv_realbalance" with a field
 * of a chosen source bill, and can also name a return field; each row of "filterentry" holds a
 * pre-condition and an inventory condition. Clicks open a column-tree picker or a condition
 * dialog, each tagged with a callback key, and closedCallBack sends the result back into the
 * current row. Property-change handlers clear the columns that depend on a changed value. When
 * usetype is "B" (see isOutRule), the form seeds default rows, locks them against edits and
 * deletion, and shows a different set of controls.
 */
package kd.scmc.im.formplugin.invquery;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.invquery.InvqueryHelper;
import kd.scmc.im.consts.InvqueryCfgConst;
import kd.scmc.sbs.business.common.colsAssist.CompositeStrategy;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.EntryNodeStrategy;
import kd.scmc.sbs.business.common.colsAssist.EntryStrategy;
import kd.scmc.sbs.business.common.colsAssist.FilterStrategy;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.MetaHelper;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;
import kd.scmc.sbs.business.common.colsAssist.SimpleStrategy;
import kd.scmc.sbs.business.common.colsAssist.TypeSelectStategy;
import kd.scmc.sbs.common.util.ColsTreeUtil;
import kd.scmc.sbs.common.util.FormUtil;

/**
 * The plugin registers itself as the grid's bind listener in initialize, so entryGridBindData
 * re-applies the per-row enable rules each time rows are bound.
 */
public class InvqueryCfgEditPlugin extends AbstractBasePlugIn implements EntryGridBindDataListener, IBillPlugin {
    /**
     * Callback keys. closedCallBack switches on the same string literals, so a changed value here
     * must also be changed in its case labels, or the dialog result is dropped.
     */
    private static final String SRCBILLENTRYCB = "srcbillentryCB";
    private static final String INVACC_COLCB = "invaccColCB";
    private static final String SRCBILL_COLCB = "srcbillColCB";
    private static final String RETURNBILL_COLCB = "returnbillColCB";
    private static final String MATERIAL = "material";
    private static final String ORG = "org";
    /**
     * Added in clickTargetObjCol to the keys already mapped on the grid, so "keycol" is part of
     * the list handed to the inventory-field picker's FilterStrategy.
     */
    private static final List<String> invaccFixCols = Collections.singletonList("keycol");
    // 即时库存条件的key
    public static final String INVFILTER_CB = "invfilterCB";
    // 前置条件的key
    public static final String PREFILTER_CB = "prefilterCB";
    private static final Log logger = LogFactory.getLog(InvqueryCfgEditPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The save branch reads "number" and trims it when a value is present.
        AbstractOperate op = (AbstractOperate)args.getSource();
        // Only the save operation is touched; the trimmed number is written back before the save
        // continues, so " CFG01 " is stored as "CFG01".
        if ("save".equals(op.getOperateKey())) {
            String number = (String)getModel().getValue("number");
            if (number != null) {
                getModel().setValue("number", number.trim());
            }
        }

        super.beforeDoOperation(args);
    }

    /**
     * Without this registration entryGridBindData is never called. The null check lets the plugin
     * run on a form that has no "entryentity" grid.
     */
    public void initialize() {
        super.initialize();
        // 处理分录的绑定数据事件
        EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }

    /**
     * For a new record, copies usetype from the caller's custom parameters. For "B" it seeds the
     * org, material and unit rows plus one quantity row. These are the same rows that
     * setMatchRuleOutEntryEnable locks and that beforeItemClick refuses to delete.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理UseType 不同值，设置分录默认的行

        String useType = (String)getView().getFormShowParameter().getCustomParams().get("usetype");
        if (StringUtils.isNotEmpty(useType)) {
            getModel().setValue("usetype", useType);
            // 参数类型 释放匹配规则
            int index;
            if ("B".equals(useType)) {
                index = getModel().createNewEntryRow("entryentity");
                // The caption (invacccolno) is written before the key (invacccol). If this write
                // fires changeTargetObjCol, that handler nulls invacccol and the row's mappings,
                // and the next line then restores the key.
                getModel().setValue("invacccolno", this.getInvAccPropName("org"), index);
                getModel().setValue("invacccol", "org", index);
                getModel().setValue("qfilter", Boolean.TRUE, index);

                // The org row gets qfilter, returnorder and fieldmustinput but not update; the
                // material and unit rows below also set update to true.
                getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("org"), index);
                getModel().setValue("fieldmustinput", Boolean.TRUE, index);
                int matIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("invacccolno", this.getInvAccPropName("material"), matIndex);
                getModel().setValue("invacccol", "material", matIndex);
                getModel().setValue("qfilter", Boolean.TRUE, matIndex);

                getModel().setValue("update", Boolean.TRUE, matIndex);
                getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("material"), matIndex);
                getModel().setValue("fieldmustinput", Boolean.TRUE, matIndex);
                int unitIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("invacccolno", this.getInvAccPropName("unit"), unitIndex);
                getModel().setValue("invacccol", "unit", unitIndex);
                getModel().setValue("qfilter", Boolean.TRUE, unitIndex);

                getModel().setValue("update", Boolean.TRUE, unitIndex);
                getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("unit"), unitIndex);
                getModel().setValue("fieldmustinput", Boolean.TRUE, unitIndex);
                // On a new record this is the field's initial value. With "avbqty" or "qty", a
                // fourth row for that quantity is added. With any other value, such as "qty2nd" or
                // empty, only the three dimension rows exist.
                String proQtyField = (String)getModel().getValue("proqtyfield");
                int newRowIndex;
                if ("avbqty".equals(proQtyField)) {
                    newRowIndex = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("invacccolno", this.getInvAccPropName("avbqty"), newRowIndex);
                    getModel().setValue("invacccol", "avbqty", newRowIndex);
                    getModel().setValue("update", Boolean.TRUE, newRowIndex);
                    getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("avbqty"), newRowIndex);
                    getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
                } else if ("qty".equals(proQtyField)) {
                    newRowIndex = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("invacccolno", this.getInvAccPropName("qty"), newRowIndex);
                    getModel().setValue("invacccol", "qty", newRowIndex);
                    getModel().setValue("update", Boolean.TRUE, newRowIndex);
                    getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("qty"), newRowIndex);
                    getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Runs after an existing record is loaded, so the captions stored on it are re-read in the
        // user's language.
        this.translateFields();
    }

    /**
     * 前置条件和库存过滤过程翻译
     *
     */
    @SuppressWarnings("deprecation")
	private void translateFields() {
        // Nothing happens when the request language is zh_CN or no source bill is set. Otherwise
        // the entry caption and the mapping captions are re-read from the entity metadata.
        IDataModel model = this.getModel();
        // The translated captions are written in init mode, so they do not fire the mapping-text
        // handlers that would clear the row's mapping.
        model.beginInit();
        try {
            if (!Lang.zh_CN.equals(RequestContext.get().getLang())) {
                DynamicObject sourceBill = model.getDataEntity().getDynamicObject("srcbillobj");
                if (sourceBill != null) {
                    String metaDataNo = sourceBill.getString("number");
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaDataNo);
                    String srcEntryKey = (String)getModel().getValue("srcbillentry");
                    // 单据体名称翻译
                    if (StringUtils.isNotBlank(srcEntryKey)) {
                        String localeEntryName = mainEntityType.findProperty(srcEntryKey).getDisplayName().getLocaleValue();
                        // Long names are cut to 50 characters before they are stored. A
                        // 60-character entry name keeps its first 50.
                        if (localeEntryName.length() > 50) {
                            localeEntryName = localeEntryName.substring(0, 50);
                        }
                        getModel().setValue("srcbillentryname", localeEntryName);
                    }
                    // 字段映射翻译
                    FieldFormTranslator fieldFormTranslator = FieldFormTranslator.create(model);
                    // Each call names the grid, the entity whose metadata supplies the caption,
                    // the key column, and the caption column to rewrite. Inventory columns use the
                    // inventory entity, source columns use the source bill.
                    fieldFormTranslator.entryFieldTranslate("entryentity", "im_inv_realbalance", "invacccol", "invacccolno");
                    fieldFormTranslator.entryFieldTranslate("entryentity", metaDataNo, "srcbillcol", "srcbillcolno");
                    // 前置条件翻译
                    CRConditionFormTranslator crConditionFormTranslator = CRConditionFormTranslator.create(model);
                    // The condition translator works from the stored condition JSON in the *_tag
                    // column and rewrites the readable description column of filterentry.
                    crConditionFormTranslator.entryFieldTranslate("filterentry", metaDataNo, "prefilterjson_tag", "prefilter");
                    // 库存过滤翻译
                    crConditionFormTranslator.entryFieldTranslate("filterentry", "im_inv_realbalance", "invfilterjson_tag", "invfilter");
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and not rethrown, so the form still opens with the stored
            // captions.
            logger.error("翻译错误", ex);
        } finally {
            // endInit is in finally so init mode is always left. Resetting the data-changed flag
            // keeps the rewritten captions from counting as user edits.
            model.endInit();
            model.setDataChanged(false);
        }

    }

    private void setQtyComboItem(String useType) {
        // Rebuilds the quantity combo on each bind. Every usetype gets avbqty and qty, and only
        // "B" also gets the secondary-unit options avbqty2nd and qty2nd, which changeProQtyField
        // handles.
        List<ComboItem> comboItems = new ArrayList(4);
        ComboEdit proQtyField = (ComboEdit)getView().getControl("proqtyfield");
        ComboItem comboItem1 = new ComboItem(new LocaleString(ResManager.loadKDString("可用量（库存单位）", "InvqueryCfgEditPlugin_8", "scmc-im-formplugin", new Object[0])), "avbqty");
        ComboItem comboItem2 = new ComboItem(new LocaleString(ResManager.loadKDString("库存量（库存单位）", "InvqueryCfgEditPlugin_9", "scmc-im-formplugin", new Object[0])), "qty");
        comboItems.add(comboItem1);
        comboItems.add(comboItem2);
        if ("B".equals(useType)) {
            ComboItem comboItem3 = new ComboItem(new LocaleString(ResManager.loadKDString("可用量（辅助单位）", "InvqueryCfgEditPlugin_10", "scmc-im-formplugin", new Object[0])), "avbqty2nd");
            ComboItem comboItem4 = new ComboItem(new LocaleString(ResManager.loadKDString("库存量（辅助单位）", "InvqueryCfgEditPlugin_11", "scmc-im-formplugin", new Object[0])), "qty2nd");
            comboItems.add(comboItem3);
            comboItems.add(comboItem4);
        }

        proQtyField.setComboItems(comboItems);
    }

    public void entryGridBindData(EntryGridBindDataEvent e) {
        // isOutRule is read once per bind event. Each bound row then gets the match-rule-out locks
        // or the inventory-query locks.
        List<RowDataEntity> entities = e.getRows();
        boolean outRule = this.isOutRule();
        entities.forEach((entry) -> {
            DynamicObject entryObj = entry.getDataEntity();
            if (outRule) {
                this.setMatchRuleOutEntryEnable(entryObj);
            } else {
                this.setInvQueryEntryEnable(entryObj);
            }

        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // setEnable runs before binding, so visibility and the preset lock are in place before the
        // form is shown.
        super.beforeBindData(e);
        this.setEnable();
        String useType = (String)getModel().getValue("usetype");
        if (StringUtils.isNotEmpty(useType)) {
            this.setQtyComboItem(useType);
        }

    }

    private void setEnable() {
        // 预制字段 没有配置的时候就不能修改了
        IDataModel model = getModel();
        Boolean isPreset = model.getDataEntity().getBoolean("ispreset");
        // getBoolean is boxed into isPreset and unboxed again by the negation here.
        getView().setEnable(!isPreset, new String[]{"conentpanel"});
        boolean isMatchRuleOut = this.isOutRule();
        // 分类型显示按钮
        getView().setVisible(!isMatchRuleOut, new String[]{"returntype", "dealtype", "qtyrule", "actionid", "pluginname", "newdeal", "unittran", "middleinsert", "match", "mustselectentry"});
        getView().setVisible(isMatchRuleOut, new String[]{"matchshortage", "saveshortagerow", "fristout"});
        // In "B" mode every existing row is locked here as well as on grid bind, so rows already
        // in the model get the locks before any bind event.
        if (isMatchRuleOut) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entryEntity) {
                this.setMatchRuleOutEntryEnable(entry);
            }
        }

    }

    private void setMatchRuleOutEntryEnable(DynamicObject entry) {
        String invAccCol = entry.getString("invacccol");
        // seq is 1-based and the view's row index is 0-based, so seq 3 is row index 2.
        int rowIndex = entry.getInt("seq") - 1;
        if ("material".equals(invAccCol)) {
            // 物料不可修改 && 不参与过滤， 等于 && 参与计算量
            getView().setEnable(false, rowIndex, new String[]{"invacccolno", "invacccol", "qfilter", "fristout", "fieldmustinput", "update"});
        } else if ("org".equals(invAccCol)) {
            // The org row is locked like material and unit except that "update" stays editable.
            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"invacccolno", "invacccol", "qfilter", "fristout", "fieldmustinput"});
        } else if ("unit".equals(invAccCol)) {
            getView().setEnable(false, rowIndex, new String[]{"invacccolno", "invacccol", "qfilter", "fristout", "fieldmustinput", "update"});
        } else if (InvqueryCfgConst.ALLQTYFIELDS.contains(invAccCol)) {
            String proQty = (String)getModel().getValue("proqtyfield");
            // Only the quantity row matching proqtyfield has its field choice locked. With
            // proqtyfield "avbqty", the avbqty row loses six cells and a qty row only the three
            // below. With "avbqty2nd" or "qty2nd", no quantity row matches here.
            if ("avbqty".equals(proQty) && "avbqty".equals(invAccCol) || "qty".equals(proQty) && "qty".equals(invAccCol)) {
                getView().setEnable(false, rowIndex, new String[]{"invacccolno", "invacccol", "fieldmustinput"});
            }

            // Every quantity row, matched or not, loses qfilter, update and fristout.
            getView().setEnable(false, rowIndex, new String[]{"qfilter", "update", "fristout"});

        }

        String srcBillObj = entry.getString("srcbillcol");
        if (StringUtils.isNotEmpty(srcBillObj)) {
            // A source column without a dot splits into one part and loses "update", the same rule
            // objColCloseCallBack applies on pick. For example, "org" is one part, while
            // "entry.org" is two parts and keeps update.
            String[] split = srcBillObj.split("\\.");
            if (split.length < 2) {
                getView().setEnable(false, rowIndex, new String[]{"update"});
            }
        }

    }

    /**
     * Locks used when usetype is not "B". Material loses its filter, update, match and must-input
     * cells, org only must-input, and every quantity field only qfilter.
     */
    private void setInvQueryEntryEnable(DynamicObject entryObj) {
        IFormView view = getView();
        int rowIndex = entryObj.getInt("seq") - 1;
        String invacccol = entryObj.getString("invacccol");
        if ("material".equals(invacccol)) {
            // 物料不可修改 && 不参与过滤， 不能自定义规则
            view.setEnable(false, rowIndex, new String[]{"qfilter", "update", "match", "fieldmustinput"});
        } else if ("org".equals(invacccol)) {
            // 组织不可修改
            view.setEnable(false, rowIndex, new String[]{"fieldmustinput"});
        } else if (InvqueryCfgConst.ALLQTYFIELDS.contains(invacccol)) {
            // 数量不能参与过滤
            view.setEnable(false, rowIndex, new String[]{"qfilter"});
        }

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The six mapping and condition fields open pickers through click(). The toolbar listener
        // routes its item clicks, including "deleteentry", through beforeItemClick.
        this.addClickListeners(new String[]{"srcbillentry", "invacccolno", "srcbillcolno", "prefilter", "invfilter", "returncolno"});
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
    }

    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Each case opens a picker or dialog whose result comes back through closedCallBack. Other
        // keys are ignored.
        switch (key) {
            case "srcbillentry":
                this.clickSrcBillEntry();
                break;
            case "invacccolno":
                this.clickTargetObjCol(key);
                break;
            case "srcbillcolno":
                this.clickSourceObjCol(key);
                break;
            case "prefilter":
                this.clickPreFilterCol();
                break;
            case "invfilter":
                this.clickInvFilterCol();
                break;
            case "returncolno":
                this.clickReturnFilterCol();
                break;
            default:
                break;
        }

    }

    private void clickInvFilterCol() {
        // The dialog is opened for the filter row current now, and invFilterCallBack writes to the
        // row current when it closes. The stored JSON is passed so the dialog reopens with the
        // existing condition.
        int index = this.getModel().getEntryCurrentRowIndex("filterentry");
        Object invFilterJson = getModel().getValue("invfilterjson_tag", index);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("im_invquerycondition");
        showParameter.setCustomParam("billEntity", "im_inv_realbalance");
        showParameter.setCustomParam("conditionJson", invFilterJson);
        // The inventory condition may use entry fields; the pre-condition dialog passes false.
        showParameter.setCustomParam("showEntryField", true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "invfilterCB"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("库存过滤", "InvqueryCfgEditPlugin_6", "scmc-im-formplugin", new Object[0]));
        getView().showForm(showParameter);
    }

    private void clickPreFilterCol() {
        int index = this.getModel().getEntryCurrentRowIndex("filterentry");
        Object preFilterJson = getModel().getValue("prefilterjson_tag", index);
        // checkSrcbilltype has already shown a tip when no bill is chosen. isEmpty covers its null
        // return, so no dialog opens.
        String entityNum = this.checkSrcbilltype(this.getModel());
        if (!StringUtils.isEmpty(entityNum)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("im_invquerycondition");
            showParameter.setCustomParam("billEntity", entityNum);
            showParameter.setCustomParam("conditionJson", preFilterJson);
            showParameter.setCustomParam("showEntryField", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "prefilterCB"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("前置条件", "InvqueryCfgEditPlugin_7", "scmc-im-formplugin", new Object[0]));
            getView().showForm(showParameter);
        }
    }

    private void clickSrcBillEntry() {
        IDataModel model = this.getModel();
        // Shows the source bill's entries as a tree. objCloseCallBack stores the first selected
        // node as srcbillentry.
        String sourcebilltype = this.checkSrcbilltype(model);
        if (sourcebilltype != null) {
            showColsTreePage(sourcebilltype, new EntryStrategy(), SRCBILLENTRYCB, ResManager.loadKDString("请选择单据体", "InvqueryCfgEditPlugin_0", "scmc-im-formplugin", new Object[0]));
        }
    }

    private void clickTargetObjCol(String key) {
        // Collects the inventory field keys already used on any row, plus keycol, for the picker's
        // FilterStrategy.
        List<String> existCols = new ArrayList(16);
        DynamicObjectCollection colsMap = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject colMap : colsMap) {
            String targetObjCol = colMap.getString("invacccol");
            if (StringUtils.isNotEmpty(targetObjCol)) {
                existCols.add(targetObjCol);
            }
        }

        existCols.addAll(invaccFixCols);
        showColsTreePage("im_inv_realbalance", new FilterStrategy(existCols), INVACC_COLCB, ResManager.loadKDString("请选择字段", "InvqueryCfgEditPlugin_1", "scmc-im-formplugin", new Object[0]));
    }

    /**
     * Needs a source bill, a chosen entry, and an inventory field on the current row. Each missing
     * one stops here with a tip.
     */
    private void clickSourceObjCol(String key) {
        IDataModel model = this.getModel();
        String sourcebilltype = this.checkSrcbilltype(model);
        if (sourcebilltype != null) {
            String sourceBillEntry = this.checkSrcBillEntry(model);
            if (sourceBillEntry != null) {
                int index = model.getEntryCurrentRowIndex("entryentity");
                String prop = (String)model.getValue("invacccol", index);
                if (StringUtils.isEmpty(prop)) {
                    String message = ResManager.loadKDString("请选择即时库存字段。", "InvqueryCfgEditPlugin_2", "scmc-im-formplugin", new Object[0]);
                    this.getView().showTipNotification(message);
                } else {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
                    // Only the last dot-separated segment is looked up on the inventory entity, so
                    // "a.b.unit" resolves as "unit".
                    String[] props = prop.split("\\.");
                    if (props.length > 1) {
                        prop = props[props.length - 1];
                    }

                    IDataEntityProperty property = dataEntityType.findProperty(prop);
                    String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "InvqueryCfgEditPlugin_3", "scmc-im-formplugin", new Object[0]), property.getDisplayName().getLocaleValue());
                    TypeSelectStategy typeSelectStategy = new TypeSelectStategy(property);
                    List<String> chooseEntries = new ArrayList(2);
                    chooseEntries.add(sourceBillEntry);
                    EntryNodeStrategy entrynodeStategy = new EntryNodeStrategy(chooseEntries, true);
                    // The picker tree is built from both strategies: one from the inventory
                    // property and one limited to the chosen source entry.
                    CompositeStrategy compStrategy = new CompositeStrategy(Arrays.asList(new DefaultSelectStrategy[]{typeSelectStategy, entrynodeStategy}));
                    showColsTreePage(sourcebilltype, compStrategy, SRCBILL_COLCB, caption);
                }
            }
        }
    }

    /**
     * Same preconditions as clickSourceObjCol, plus the current row needs a source column. A third
     * strategy excludes source fields already used.
     */
    private void clickReturnFilterCol() {
        IDataModel model = this.getModel();
        String sourceBillType = this.checkSrcbilltype(model);
        if (!StringUtils.isEmpty(sourceBillType)) {
            String sourceBillEntry = this.checkSrcBillEntry(model);
            if (!StringUtils.isEmpty(sourceBillEntry)) {
                // 当前行
                int index = model.getEntryCurrentRowIndex("entryentity");
                // 即时库存字段
                String prop = (String)model.getValue("invacccol", index);
                if (StringUtils.isEmpty(prop)) {
                    String message = ResManager.loadKDString("请选择即时库存字段。", "InvqueryCfgEditPlugin_2", "scmc-im-formplugin", new Object[0]);
                    this.getView().showTipNotification(message);
                } else {
                    String billProp = (String)model.getValue("srcbillcol", index);
                    if (StringUtils.isEmpty(billProp)) {
                        String message = ResManager.loadKDString("当前行单据字段为空，请先选择即单据字段。", "InvqueryCfgListPlugin_12", "scmc-im-formplugin", new Object[0]);
                        this.getView().showTipNotification(message);
                    } else {
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
                        String[] props = prop.split("\\.");
                        if (props.length > 1) {
                            prop = props[props.length - 1];
                        }

                        IDataEntityProperty property = dataEntityType.findProperty(prop);
                        String caption = String.format(ResManager.loadKDString("请选择“%s”的映射字段。", "InvqueryCfgEditPlugin_3", "scmc-im-formplugin", new Object[0]), property.getDisplayName().getLocaleValue());
                        TypeSelectStategy typeSelectStategy = new TypeSelectStategy(property);
                        List<String> chooseEntries = new ArrayList(2);
                        chooseEntries.add(sourceBillEntry);
                        EntryNodeStrategy entrynodeStategy = new EntryNodeStrategy(chooseEntries, true);
                        DynamicObjectCollection colsMap = this.getModel().getEntryEntity("entryentity");
                        Set<String> usedSrcCol = new HashSet();
                        int currentIndex = 0;

                        // Every row's srcbillcol is excluded, but returncol only from other rows,
                        // so the current row can pick its own return field again. With row 0
                        // current holding srcbillcol "e.a" and returncol "e.x", and row 1 holding
                        // "e.b" and "e.y", the set is {a, b, y}.
                        for (DynamicObject col : colsMap) {
                            // 各行已映射的单据字段
                            String srcCol = col.getString("srcbillcol");
                            if (StringUtils.isNotEmpty(srcCol)) {
                                usedSrcCol.add(this.colDeal(srcCol));
                            }

                            // 其他行已选的返回字段
                            if (currentIndex != index) {
                                String returnCol = col.getString("returncol");
                                if (StringUtils.isNotEmpty(returnCol)) {
                                    usedSrcCol.add(this.colDeal(returnCol));
                                }
                            }
                            // currentIndex counts the iteration position from 0, matching the
                            // 0-based current row index.
                            ++currentIndex;
                        }

                        FilterStrategy usedStrategy = new FilterStrategy(new ArrayList(usedSrcCol));
                        CompositeStrategy compStrategy = new CompositeStrategy(Arrays.asList(new DefaultSelectStrategy[]{typeSelectStategy, entrynodeStategy, usedStrategy}));
                        showColsTreePage(sourceBillType, compStrategy, RETURNBILL_COLCB, caption);
                    }
                }
            }
        }
    }

    private String colDeal(String srcCol) {
        String[] srcCols = srcCol.split("\\.");
        // Returns the last dot segment: "e.material" gives "material". A string of only dots such
        // as "." splits into an empty array, so the input is returned unchanged.
        return srcCols.length > 0 ? srcCols[srcCols.length - 1] : srcCol;
    }

    /**
     * Returns the source bill's entity number, or null after showing a tip. Each caller stops on
     * null.
     */
    private String checkSrcbilltype(IDataModel model) {
        DynamicObject sourceBill = (DynamicObject)model.getValue("srcbillobj");
        if (sourceBill == null) {
            String message = ResManager.loadKDString("请选择单据。", "InvqueryCfgEditPlugin_4", "scmc-im-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return null;
        } else {
            return sourceBill.getString("number");
        }
    }

    private String checkSrcBillEntry(IDataModel model) {
        // An entry key is valid only when it is non-null and non-empty; otherwise a tip is shown
        // and null is returned.
        String sourceBillEntry = model.getDataEntity().getString("srcbillentry");
        if (sourceBillEntry != null && !sourceBillEntry.isEmpty()) {
            return sourceBillEntry;
        } else {
            String message = ResManager.loadKDString("请选择单据体。", "InvqueryCfgEditPlugin_5", "scmc-im-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return null;
        }
    }

    /**
     * 打开树结构页面
     */
    private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String key, String caption) {
        // A null strategy falls back to SimpleStrategy. The tree JSON is built from the entity's
        // metadata, and the picker result returns under the given callback key.
        Object o = strategy;
        if (o == null) {
            o = new SimpleStrategy();
        }

        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper((IColsSelectStrategy) o, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
        // An empty caption keeps the title prepared by FormUtil.
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }

        this.getView().showForm(fp);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // The case labels equal the callback-key constants. All three column pickers share
        // objColCloseCallBack, which picks its target columns from the action id.
        switch (actionId) {
            case "srcbillentryCB":
                this.objCloseCallBack(e, actionId);
                break;
            case "invaccColCB":
            case "srcbillColCB":
            case "returnbillColCB":
                this.objColCloseCallBack(e, actionId);
                break;
            case "invfilterCB":
                this.invFilterCallBack(e);
                break;
            case "prefilterCB":
                this.preFilterCallBack(e);
                break;
            default:
                break;
        }

    }

    private void preFilterCallBack(ClosedCallBackEvent e) {
        // A null or empty map leaves the row unchanged.
        Map returnData = (Map)e.getReturnData();
        if (returnData != null && !returnData.isEmpty()) {
            String filterCondition = (String)returnData.get("filterCondition");
            String conditionDescription = (String)returnData.get("conditionDescription");
            // Descriptions over 255 characters are cut to 200 plus "...". A 300-character text
            // becomes 203 characters; one of exactly 255 is kept.
            if (StringUtils.isNotEmpty(conditionDescription) && conditionDescription.length() > 255) {
                conditionDescription = conditionDescription.substring(0, 200) + "...";
            }

            int index = this.getModel().getEntryCurrentRowIndex("filterentry");
            // The description is written before the JSON. If the description is empty and
            // changePreFilter clears the JSON, the next line writes it back.
            getModel().setValue("prefilter", conditionDescription, index);
            getModel().setValue("prefilterjson_tag", filterCondition, index);
        }

    }

    private void invFilterCallBack(ClosedCallBackEvent e) {
        Map returnData = (Map)e.getReturnData();
        if (returnData != null && !returnData.isEmpty()) {
            String filterCondition = (String)returnData.get("filterCondition");
            String conditionDescription = (String)returnData.get("conditionDescription");
            // Same 255 to 200 + "..." cut as the pre-condition. The description is also written
            // before the JSON here, for the same reason with changeInvFilter.
            if (StringUtils.isNotEmpty(conditionDescription) && conditionDescription.length() > 255) {
                conditionDescription = conditionDescription.substring(0, 200) + "...";
            }

            int index = this.getModel().getEntryCurrentRowIndex("filterentry");
            getModel().setValue("invfilter", conditionDescription, index);
            getModel().setValue("invfilterjson_tag", filterCondition, index);
        }

    }

    /**
     * 单据体回调
     */
    private void objCloseCallBack(ClosedCallBackEvent e, String actionId) {
        // Only the first selected node is used: its id is the entry key and its text the caption.
        IDataModel model = this.getModel();
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data != null && !data.isEmpty()) {
            JSONObject info = data.getJSONObject(0);
            String id = info.getString("id");
            // This write can fire changeSourceBill, which nulls srcbillentryname and the row
            // mappings, so the name is written only after the id.
            model.setValue("srcbillentry", id);
            model.setValue("srcbillentryname", info.getString("text"));
        }

    }

    private void objColCloseCallBack(ClosedCallBackEvent e, String actionId) {
        String colNo = null;
        String col = null;
        String clrColNo = null;
        String clrCol = null;
        boolean valSrcEntry = false;
        // Maps the action id to the key and caption columns to write. Choosing a new inventory
        // field also clears the row's source mapping. Source and return picks must not be whole
        // entries.
        switch(actionId) {
            case "invaccColCB":
                colNo = "invacccolno";
                col = "invacccol";
                clrColNo = "srcbillcolno";
                clrCol = "srcbillcol";
                break;
            case "srcbillColCB":
                colNo = "srcbillcolno";
                col = "srcbillcol";
                valSrcEntry = true;
                break;
            case "returnbillColCB":
                colNo = "returncolno";
                col = "returncol";
                valSrcEntry = true;
                break;
            default:
                return;
        }

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("entryentity");
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data != null && !data.isEmpty()) {
            JSONObject info = data.getJSONObject(0);
            String id = info.getString("id");
            // For source and return picks, checkChooseEntity rejects an id that names an entity.
            // It also rejects everything when the source bill metadata is missing, and nothing is
            // written then.
            if (!valSrcEntry || !this.checkChooseEntity(id)) {
                // Init mode keeps the caption write from reaching changeTargetObjCol, which would
                // null the key written just before it.
                model.beginInit();
                model.setValue(col, id, index);
                model.setValue(colNo, info.getString("text"), index);
                if (clrColNo != null) {
                    model.setValue(clrColNo, null, index);
                }

                if (clrCol != null) {
                    model.setValue(clrCol, null, index);
                }

                if ("invaccColCB".equals(actionId)) {
                    // Material defaults to filtering, update, match and must-input on. Org
                    // defaults only to must-input.
                    if ("material".equals(id)) {
                        model.setValue("qfilter", true, index);
                        model.setValue("update", true, index);
                        model.setValue("match", true, index);
                        model.setValue("fieldmustinput", true, index);
                    } else if ("org".equals(id)) {
                        model.setValue("fieldmustinput", true, index);
                    } else if (InvqueryCfgConst.ALLQTYFIELDS.contains(id)) {
                        // 数量初始值
                        if (this.isOutRule()) {
                            model.setValue("update", true, index);
                            model.setValue("fristout", false, index);
                            this.getView().setEnable(false, index, new String[]{"qfilter", "update"});
                        }

                        model.setValue("qfilter", false, index);
                    }

                    // Every inventory pick resets the row's return order to the default for that
                    // field.
                    model.setValue("returnorder", InvqueryHelper.getDefaultReturnOrder(id), index);
                } else if ("srcbillColCB".equals(actionId) && this.isOutRule() && !id.contains(".")) {
                    model.setValue("update", Boolean.FALSE, index);
                    this.getView().setEnable(false, index, new String[]{"update"});
                }

                model.endInit();
                // Refreshes the grid so the values written in init mode appear.
                view.updateView("entryentity");
            }
        }
    }

    private boolean checkChooseEntity(String prop) {
        MainEntityType meta = this.getSrcBillMainEntityType();
        if (meta != null) {
            // true means reject. An id found among the source bill's entities names an entry, not
            // a field.
            return meta.getAllEntities().containsKey(prop);
        } else {
            return true;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Dispatches by field key. Fields not listed need no follow-up.
        switch (key) {
            case "srcbillobj":
            case "srcbillentry":
                this.changeSourceBill(e, key);
                break;
            case "invacccolno":
            case "srcbillcolno":
            case "returncolno":
                this.changeTargetObjCol(e, key);
                break;
            case "qfilter":
                this.changeQFilter(e);
                break;
            case "fristout":
                this.changeFristOut(e);
                break;
            case "proqtyfield":
                this.changeProQtyField(e);
                break;
            case "proqty2ndfield":
                this.changeProQty2ndField(e);
                break;
            case "prefilter":
                this.changePreFilter(e);
                break;
            case "invfilter":
                this.changeInvFilter(e);
                break;
            default:
                break;
        }

    }

    private void changeInvFilter(PropertyChangedArgs e) {
        // Only the first change is read. Clearing the description also clears the stored JSON, so
        // no hidden condition is left.
        String newValue = (String)e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (StringUtils.isEmpty(newValue)) {
            getModel().setValue("invfilterjson_tag", null, rowIndex);
        }

    }

    private void changePreFilter(PropertyChangedArgs e) {
        // Only the first change is read. Clearing the pre-condition text also clears its stored
        // JSON.
        String newValue = (String)e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (StringUtils.isEmpty(newValue)) {
            getModel().setValue("prefilterjson_tag", null, rowIndex);
        }

    }

    private void changeProQtyField(PropertyChangedArgs e) {
        String newValue = (String)e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String addField = null;
        boolean isUnit2nd = false;
        // Starts from all four quantity keys and drops the newly chosen one. Rows with any of the
        // other keys become removal candidates. Unknown values, including null, return before
        // anything changes.
        List<String> removeLists = new ArrayList(Arrays.asList("avbqty", "qty", "avbqty2nd", "qty2nd"));
        if ("avbqty".equals(newValue)) {
            addField = "avbqty";
            removeLists.remove("avbqty");
        } else if ("qty".equals(newValue)) {
            addField = "qty";
            removeLists.remove("qty");
        } else if ("avbqty2nd".equals(newValue)) {
            addField = "avbqty2nd";
            removeLists.remove("avbqty2nd");
            isUnit2nd = true;
        } else {
            if (!"qty2nd".equals(newValue)) {
                return;
            }

            addField = "qty2nd";
            removeLists.remove("qty2nd");
            isUnit2nd = true;
        }

        // A base-unit choice clears proqty2ndfield. A secondary-unit choice sets it to "avbqty"
        // when empty, and that write can itself run changeProQty2ndField.
        if (!isUnit2nd) {
            getModel().setValue("proqty2ndfield", null);
        } else if (isUnit2nd && getModel().getValue("proqty2ndfield") == null) {
            getModel().setValue("proqty2ndfield", "avbqty");
        }

        boolean isExist = false;
        boolean isExist2nd = false;
        List<Integer> removeIndex = new ArrayList(removeLists.size());

        // With a secondary-unit choice, avbqty and qty rows are kept (isExist2nd) because that
        // branch is tested before the removal list. Example: rows org, material, unit, qty and
        // choice "avbqty" mark the qty row for removal and then add avbqty.
        for (DynamicObject entry : entryEntity) {
            String invAccClo = entry.getString("invacccol");
            // getString may return null for an empty row, so equals is called on the constants.
            if (addField.equals(invAccClo)) {
                isExist = true;
            } else if (isUnit2nd && ("avbqty".equals(invAccClo) || "qty".equals(invAccClo))) {
                isExist2nd = true;
            } else if (removeLists.contains(invAccClo)) {
                removeIndex.add(entry.getInt("seq") - 1);
            }
        }

        getModel().beginInit();
        if (!removeIndex.isEmpty()) {
            // Indices are collected first and deleted in one call, so earlier deletions do not
            // shift the positions of later ones.
            int[] ints = Arrays.stream(removeIndex.toArray(new Integer[removeIndex.size()])).mapToInt(Integer::intValue).toArray();
            getModel().deleteEntryRows("entryentity", ints);
        }

        int newRowIndex;
        // When the chosen field's row is new, an avbqty row is also added if the choice is
        // secondary-unit and neither avbqty nor qty is present. If the chosen row already exists,
        // no row is added.
        if (!isExist) {
            newRowIndex = getModel().createNewEntryRow("entryentity");
            getModel().setValue("invacccolno", this.getInvAccPropName(addField), newRowIndex);
            getModel().setValue("invacccol", addField, newRowIndex);
            getModel().setValue("update", Boolean.TRUE, newRowIndex);
            getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder(addField), newRowIndex);
            getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
            if (!isExist2nd && isUnit2nd) {
                newRowIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("invacccolno", this.getInvAccPropName("avbqty"), newRowIndex);
                getModel().setValue("invacccol", "avbqty", newRowIndex);
                getModel().setValue("update", Boolean.TRUE, newRowIndex);
                getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder("avbqty"), newRowIndex);
                getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
            }
        }

        getModel().endInit();
        // Rows were changed in init mode, so the grid is refreshed explicitly.
        getView().updateView("entryentity");
    }

    private void changeProQty2ndField(PropertyChangedArgs e) {
        String newValue = (String)e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String removeField = null;
        String addField = null;
        // Swaps the base-unit companion row: "avbqty" removes a qty row and "qty" removes an
        // avbqty row. Other values, including null, return unchanged.
        if ("avbqty".equals(newValue)) {
            addField = "avbqty";
            removeField = "qty";
        } else {
            if (!"qty".equals(newValue)) {
                return;
            }

            addField = "qty";
            removeField = "avbqty";
        }

        boolean isExist = false;
        Integer removeIndex = null;

        for (DynamicObject entry : entryEntity) {
            String invAccClo = entry.getString("invacccol");
            if (addField.equals(invAccClo)) {
                isExist = true;
            } else if (removeField.equals(invAccClo)) {
                // If several rows match, the last one's index is kept, so only that row is
                // deleted.
                removeIndex = entry.getInt("seq") - 1;
            }
        }

        getModel().beginInit();
        if (removeIndex != null) {
            getModel().deleteEntryRow("entryentity", removeIndex);
        }

        // The chosen row is added only when missing, with update, default return order and
        // must-input set.
        if (!isExist) {
            int newRowIndex = getModel().createNewEntryRow("entryentity");
            getModel().setValue("invacccolno", this.getInvAccPropName(addField), newRowIndex);
            getModel().setValue("invacccol", addField, newRowIndex);
            getModel().setValue("update", true, newRowIndex);
            getModel().setValue("returnorder", InvqueryHelper.getDefaultReturnOrder(addField), newRowIndex);
            getModel().setValue("fieldmustinput", Boolean.TRUE, newRowIndex);
        }

        getModel().endInit();
        getView().updateView("entryentity");
    }

    private void changeFristOut(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // qfilter and fristout exclude each other. Turning one on turns the other off, and turning
        // it off changes nothing, so the two handlers stop after one round.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (Boolean.TRUE.equals(newValue)) {
                getModel().setValue("qfilter", false, changeData.getRowIndex());
            }
        }

    }

    private void changeQFilter(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Counterpart of changeFristOut: turning qfilter on clears fristout on the same row.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (Boolean.TRUE.equals(newValue)) {
                getModel().setValue("fristout", false, changeData.getRowIndex());
            }
        }

    }

    /**
     * 目标维度字段修改事件，清空关联的字段列
     */
    private void changeTargetObjCol(PropertyChangedArgs e, String key) {
        // Cascades down the row: an inventory caption change clears its key and both mappings, a
        // source caption change clears its key and the return mapping, and a return caption change
        // clears only its key. Init mode keeps these null writes from re-entering propertyChanged.
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();
        model.beginInit();

        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            if ("invacccolno".equals(key)) {
                model.setValue("invacccol", null, rowIndex);
                model.setValue("srcbillcolno", null, rowIndex);
                model.setValue("srcbillcol", null, rowIndex);
                model.setValue("returncol", null, rowIndex);
                model.setValue("returncolno", null, rowIndex);
            } else if ("srcbillcolno".equals(key)) {
                model.setValue("srcbillcol", null, rowIndex);
                model.setValue("returncol", null, rowIndex);
                model.setValue("returncolno", null, rowIndex);
            } else if ("returncolno".equals(key)) {
                model.setValue("returncol", null, rowIndex);
            }
        }

        model.endInit();
        getView().updateView("entryentity");
    }

    private void changeSourceBill(PropertyChangedArgs e, String key) {
        // Mappings name fields of the previous bill or entry. A new bill clears the entry choice,
        // its name and all filter rows. A new entry clears only its name. Both clear every row's
        // source and return mappings but keep the inventory fields.
        IDataModel model = this.getModel();
        model.beginInit();
        if ("srcbillobj".equals(key)) {
            model.setValue("srcbillentry", null);
            model.setValue("srcbillentryname", null);
            model.deleteEntryData("filterentry");
        }

        if ("srcbillentry".equals(key)) {
            model.setValue("srcbillentryname", null);
        }

        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        if (!entryentity.isEmpty()) {
            for(int i = 0; i < entryentity.size(); ++i) {
                model.setValue("srcbillcolno", null, i);
                model.setValue("srcbillcol", null, i);
                model.setValue("returncolno", null, i);
                model.setValue("returncol", null, i);
            }
        }

        model.endInit();
        getView().updateView();
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only in "B" mode. Deletion is cancelled when any selected row is material, org, unit, or
        // the quantity row matching proqtyfield. With proqtyfield "qty", a qty row is protected
        // and an avbqty row can be deleted.
        if ("deleteentry".equals(evt.getItemKey()) && this.isOutRule()) {
            EntryGrid grid = (EntryGrid)getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();

            for (int i : selectRows) {
                DynamicObject row = getModel().getEntryRowEntity("entryentity", i);
                String proQty = (String)getModel().getValue("proqtyfield");
                String srcCol = row.getString("invacccol");
                if (!"material".equals(srcCol) && !"org".equals(srcCol) && !"unit".equals(srcCol)) {
                    if ("avbqty".equals(proQty) && "avbqty".equals(srcCol)) {
                        this.fieldIsNotAllowDelete(srcCol, evt);
                    } else if ("qty".equals(proQty) && "qty".equals(srcCol)) {
                        this.fieldIsNotAllowDelete(srcCol, evt);
                    }
                } else {
                    this.fieldIsNotAllowDelete(srcCol, evt);
                }
            }
        }

    }

    private void fieldIsNotAllowDelete(String field, BeforeItemClickEvent evt) {
        // The message uses the inventory field's caption, or an empty string when the field is
        // unknown. Each blocked row shows its own message, and the click stays cancelled.
        String tip = String.format(ResManager.loadKDString("%s字段映射是系统必要的配置，不允许删除。", "fieldNotAllDelete", "scmc-im-formplugin", new Object[0]), this.getInvAccPropName(field));
        this.getView().showErrorNotification(tip);
        evt.setCancel(true);
    }

    /**
     * 获取源单的主实体类型
     */
    private MainEntityType getSrcBillMainEntityType() {
        // Returns null when no source bill is chosen. Otherwise loads the metadata by the bill's
        // number.
        IDataModel model = this.getModel();
        DynamicObject sourceBill = model.getDataEntity().getDynamicObject("srcbillobj");
        if (sourceBill == null) {
            return null;
        } else {
            String metaDataNo = sourceBill.getString("number");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaDataNo);
            return mainEntityType;
        }
    }

    private boolean isOutRule() {
        // usetype "B" selects the match-rule-out behaviour used throughout the plugin.
        return "B".equals(this.getModel().getValue("usetype"));
    }

    /**
     * 获取即时库存字段的名称
     * @param field 即时库存字段
     * @return String 字段名称
     */
    private String getInvAccPropName(String field) {
        // Looks the field up on the inventory entity's metadata. An unknown field yields ""
        // instead of failing, so seeded rows then get an empty caption.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
        IDataEntityProperty prop = dataEntityType.findProperty(field);
        return prop != null ? prop.getDisplayName().getLocaleValue() : "";
    }
}
