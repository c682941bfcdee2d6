/*
 * Runs a pop-up form that turns one source entry into several editable entry rows and returns to
 * the parent form the rows given a positive quantity. On creation, initParam reads the source
 * bill, its matching entry, the workbench row and the field configuration from the show
 * parameters. initHead and initEntry then prefill the header and twenty rows from those objects
 * through getValue. They also set each field's visibility, required flag and enabled state from
 * the configuration, the lock map and the header material's lot, shelf-life and auxiliary-property
 * flags. F7 listeners narrow the warehouse, location and auxiliary-property pickers by the header
 * organizations, and property changes reset locations and cross-check production and expiry dates.
 */
package kd.scmc.im.formplugin.workbench;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mpscmm.msbd.workbench.util.IdentifyUtils;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.workbench.InterfaceCfgField;
import kd.scmc.im.business.workbench.WorkbenchBeforeF7SelectHelper;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.FormUtils;

/**
 * 工作台拆分单据表单插件
 */
public class ImWorkBenchSplitBillFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entry fields that registerListener hands to FormUtils.addF7Listener; beforeF7Select has a
     * case for each of the four.
     */
    private static final String[] FIELDS = new String[]{"outwarehouse", "outlocation", "inwarehouse", "inlocation"};

    private static final Log logger = LogFactory.getLog(ImWorkBenchSplitBillFormPlugin.class);

    public static final String ENTRYENTITY = "entryentity";
    public static final String HEADMATERIEL = "headmateriel";
    public static final String HEADQTY = "headqty";
    public static final String HEADUNIT = "headunit";
    public static final String ID = "id";
    public static final String CONFIRM = "confirm";
    /**
     * Number of blank rows initEntry creates up front; rows the user adds later are prefilled by
     * afterAddRow instead.
     */
    public static final int ROW_COUNT = 20;
    public static final String HEADINORG = "headinorg";
    public static final String HEADOUTORG = "headoutorg";

    /**
     * 修改的单据信息
     */
    private DynamicObject billInfo = null;
    /**
     * 修改的单据的目标字段的分录信息
     */
    private DynamicObject entryInfo = null;
    /**
     * 工作台的我的列表分录信息
     */
    private DynamicObject rowInfo = null;

    /**
     * Configuration keyed by interface field name, rebuilt by initParam from the "fieldMap" show
     * parameter; an entry field without a key here gets no default value and is hidden, and a
     * header field without one is left empty.
     */
    private Map<String,InterfaceCfgField> fieldMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, FIELDS);
        FlexEdit flexEdit = getControl("auxpty");
        if (flexEdit != null) {
            flexEdit.registerBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // The order matters: initParam must fill fieldMap and the source objects before initHead
        // reads them, and initEntry reads the header material that initHead has just set.
        IdentifyUtils.executeWithCatchException(() -> {
            // 初始化参数
            initParam();
            // 初始化表头信息
            initHead();
            // 初始化分录
            initEntry();
        });
    }

    /**
     * 初始化分录
     */
    private void initEntry() {
        // 批量创建一定数量的分录行
        int[] indexes = getModel().batchCreateNewEntryRow(ENTRYENTITY, ROW_COUNT);
        // Quantity is taken out of the field set, so each row's quantity is never prefilled,
        // locked or hidden by configuration and stays for the user to enter.
        Map<String, IDataEntityProperty> entryFields = ((EntityType)getModel().getDataEntityType().getAllEntities().get(ENTRYENTITY)).getFields();
        // 去掉本次数量字段
        entryFields.remove("qty");

        // All three flags stay false when no material is set, which leaves lot, dates and
        // auxiliary property disabled and not required on every row.
        DynamicObject materielInvInfo = (DynamicObject)getModel().getValue(HEADMATERIEL);
        boolean enableLot = false;
        boolean enableShelflife = false;
        boolean enableAuxpty = false;
        // 获取物料批次、保质期、辅助属性是否启用的标记
        if (materielInvInfo != null) {
            try {
                enableLot = materielInvInfo.getBoolean("enablelot");
                enableShelflife = materielInvInfo.getBoolean("enableshelflifemgr");
                // The flags are read in sequence, so if masterid is null the exception is logged
                // and enableAuxpty stays false while the lot and shelf-life flags already read are
                // kept.
                enableAuxpty = materielInvInfo.getDynamicObject("masterid").getBoolean("isuseauxpty");
            }catch (Exception e) {
                // 取值失败时仅记录日志
                logger.error(e);
            }
        }

        // Only entry fields that also have a configuration receive default values and enabled
        // states in handelNewEntry.
        List<String> configFields = entryFields.keySet().stream().filter(k -> fieldMap.containsKey(k)).collect(Collectors.toList());

        // 处理新增分录
        handelNewEntry( configFields, enableLot, enableShelflife, enableAuxpty, indexes);

        // 处理分录控件可见性和必填性
        handelEntryVisibleAndMustInput(entryFields, enableLot, enableShelflife, enableAuxpty);
    }

    /**
     * 处理分录控件可见性和必填性
     */
    private void handelEntryVisibleAndMustInput(Map<String, IDataEntityProperty> entryFields,  boolean enableLot, boolean enableShelflife, boolean enableAuxpty) {
        // 处理分录可见性和必填性
        for (String configField : entryFields.keySet()) {
            // Configured fields take visibility from getShow and unconfigured ones are hidden; for
            // lot, dates and auxiliary property the required flag also needs the material flag, so
            // a lot number configured as required is optional for a material without lot
            // management.
            InterfaceCfgField cfgField = fieldMap.get(configField);
            if (cfgField != null) {
                // 设置可见性
                getView().setVisible(cfgField.getShow(), configField);
                // The cast assumes every configured entry field's control is a FieldEdit.
                FieldEdit fieldEdit = (FieldEdit) getView().getControl(configField);
                // 设置必填性
                switch (configField) {
                    case "lotnumber":
                        // 启用批次
                        fieldEdit.setMustInput(enableLot && cfgField.getMustInput());
                        break;
                    case "producedate":
                    case "expiredate":
                        // 启用保质期
                        fieldEdit.setMustInput(enableShelflife && cfgField.getMustInput());
                        break;
                    case "auxpty":
                        // 启用辅助属性
                        fieldEdit.setMustInput(enableAuxpty && cfgField.getMustInput());
                        break;
                    default:
                        fieldEdit.setMustInput(cfgField.getMustInput());
                }
            } else {
                getView().setVisible(false, configField);
            }
        }
    }

    /**
     * 处理新增的分录
     */
    private void handelNewEntry(List<String> configFields, boolean enableLot, boolean enableShelflife, boolean enableAuxpty, int[] indexes) {
        // A field becomes editable only when the lock map holds an explicit false for it; a
        // missing key or true keeps it disabled, e.g. {"lotnumber": false} with lot management on
        // enables the lot number while an absent "producedate" stays disabled.
        Map<String, Boolean> lockMap = (Map)getView().getFormShowParameter().getCustomParam("lockMap");
        // 入库库位启用
        boolean enableInLocation = getEnableLocation("inwarehouse");
        // 出库库位启用
        boolean enableOutLocation = getEnableLocation("outwarehouse");
        // 默认值
        for (int index : indexes) {
            for (String configField : configFields) {
                InterfaceCfgField cfgField = fieldMap.get(configField);
                // 取值并设值
                getModel().setValue(configField, getValue(cfgField), index);
                boolean enable = lockMap.get(configField) != null && !lockMap.get(configField);

                switch (configField) {
                    case "lotnumber":
                        // 启用批次
                        getView().setEnable(enableLot &&
                                enable, index, configField);
                        break;
                    case "producedate":
                    case "expiredate":
                        // 启用保质期
                        getView().setEnable(enableShelflife &&
                                enable, index, configField);
                        break;
                    case "auxpty":
                        // 启用辅助属性
                        getView().setEnable(enableAuxpty &&
                                enable, index, configField);
                        break;
                    case "inlocation":
                        getView().setEnable(enableInLocation &&
                                enable, index, configField);
                        break;
                    case "outlocation":
                        getView().setEnable(enableOutLocation &&
                                enable, index, configField);
                        break;
                    default:
                        getView().setEnable(enable,
                                index, configField);
                }
            }
        }
    }


    /**
     * 获取出入库仓库是否启用库位
     */
    private Boolean getEnableLocation(String warehouseField) {
        // Returns false when the warehouse field is not configured or its source value is missing
        // or not a DynamicObject.
        Boolean enableInLocation = false;
        InterfaceCfgField cfgField = fieldMap.get(warehouseField);
        if (cfgField != null) {
            Object inWarehouse = getValue(cfgField);
            if (inWarehouse instanceof DynamicObject) {
                enableInLocation = ((DynamicObject) inWarehouse).getBoolean(
                        "isopenlocation");
            }
        }
        return enableInLocation;
    }

    /**
     * 初始化表头
     */
    private void initHead() {
        // 入库组织
        InterfaceCfgField inOrgField = fieldMap.get("inorg");
        // Each organization field is shown only when configured; the warehouse and
        // auxiliary-property pickers need at least one of them filled.
        getView().setVisible(inOrgField != null, HEADINORG);
        if (inOrgField != null) {
            getModel().setValue(HEADINORG, getValue(inOrgField));
        }
        // 出库组织
        InterfaceCfgField outOrgField = fieldMap.get("outorg");
        getView().setVisible(outOrgField != null, HEADOUTORG);
        if (outOrgField != null) {
            getModel().setValue(HEADOUTORG, getValue(outOrgField));
        }
        // 物料
        InterfaceCfgField materialField = fieldMap.get("materiel");
        if (materialField != null) {
            // The header material set here is what initEntry, afterAddRow, confirmCheck and both
            // date handlers read for their flags.
            getModel().setValue(HEADMATERIEL, getValue(materialField));
        }
        // 数量
        InterfaceCfgField qtyField = fieldMap.get("qty");
        if (qtyField != null) {
            getModel().setValue(HEADQTY, getValue(qtyField));
        }
        // 单位
        InterfaceCfgField unitField = fieldMap.get("unit");
        if (unitField != null) {
            getModel().setValue(HEADUNIT, getValue(unitField));
        }
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        // All five parameters are strings; a blank rowInfo or billInfo leaves the matching field
        // unset and getValue falls back accordingly.
        String billStr = (String)getView().getFormShowParameter().getCustomParam("billInfo");
        String entryId = (String)getView().getFormShowParameter().getCustomParam("entryid");
        String entryKey = (String)getView().getFormShowParameter().getCustomParam("entryKey");
        String entityType = (String)getView().getFormShowParameter().getCustomParam("entityType");
        String rowInfoStr = (String)getView().getFormShowParameter().getCustomParam("rowInfo");

        // The workbench row is deserialized against the entry entity of "im_workbench_editlist",
        // and only the first deserialized object is kept.
        EntityType rowType = (EntityType)MetadataServiceHelper.getDataEntityType("im_workbench_editlist").getAllEntities().get("entryentity");
        if (StringUtils.isNotBlank(rowInfoStr)) {
            Object[] objs = DynamicObjectSerializeUtil.deserialize(rowInfoStr, rowType);
            if (objs != null && objs.length > 0) {
                this.rowInfo = (DynamicObject)objs[0];
            }
        }

        // 反序列单据
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
        if (StringUtils.isNotBlank(billStr)) {
            Object[] cacheData = DynamicObjectSerializeUtil.deserialize(billStr, dataEntityType);
            if (cacheData != null && cacheData.length > 0) {
                billInfo = (DynamicObject)cacheData[0];
                DynamicObjectCollection entries = billInfo.getDynamicObjectCollection(entryKey);
                // 按分录id查找分录
                if (StringUtils.isNotBlank(entryId) && entries != null && !entries.isEmpty()) {
                    // Entries are matched by comparing their id as a string with entryid; when
                    // none matches, entryInfo keeps its earlier value and getValue can fall back
                    // to rowInfo.
                    Optional<DynamicObject> first = entries.stream().filter(entry -> entryId.equals(entry.getString("id"))).findFirst();
                    if (first.isPresent()) {
                        this.entryInfo = first.get();
                    }
                }
            }
        }

        String fieldMapStr = (String)getView().getFormShowParameter().getCustomParam("fieldMap");
        List<InterfaceCfgField> interfaceCfgFields = SerializationUtils.fromJsonStringToList(fieldMapStr, InterfaceCfgField.class);
        // Maps each configuration by its interface field; the JSON list must not repeat an
        // interface field, since Collectors.toMap throws on duplicate keys.
        this.fieldMap = interfaceCfgFields.stream().collect(Collectors.toMap(InterfaceCfgField::getInterfaceField, field -> field));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IdentifyUtils.executeWithCatchException(() -> {
            // Only the "confirm" operation is handled; other operations pass through to the base
            // class alone.
            if(CONFIRM.equals(operateKey)) {
                doConfirm();
            }
        });
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IdentifyUtils.executeWithCatchException(() -> {
            // initParam is run again so that fieldMap and the source objects are filled before
            // this event uses them.
            initParam();
            Map<String, IDataEntityProperty> entryFields = ((EntityType)getModel().getDataEntityType().getAllEntities().get(ENTRYENTITY)).getFields();
            // The same qty exclusion and flag reading as initEntry; visibility and required flags
            // are per column and are not reapplied here.
            entryFields.remove("qty");
            List<String> configFields = entryFields.keySet().stream().filter(k -> fieldMap.containsKey(k)).collect(Collectors.toList());
            DynamicObject materielInvInfo = (DynamicObject)getModel().getValue(HEADMATERIEL);
            boolean enableLot = false;
            boolean enableShelflife = false;
            boolean enableAuxpty = false;
            // 获取物料批次、保质期、辅助属性是否启用的标记
            if (materielInvInfo != null) {
                try {
                    enableLot = materielInvInfo.getBoolean("enablelot");
                    enableShelflife = materielInvInfo.getBoolean("enableshelflifemgr");
                    enableAuxpty = materielInvInfo.getDynamicObject("masterid").getBoolean("isuseauxpty");
                } catch (Exception ex) {
                    // 取值失败时仅记录日志
                    logger.error(ex);
                }
            }

            // Indexes come from the event's added rows, so only those rows are prefilled and
            // existing rows keep their edits.
            int[] indexes = new int[e.getRowDataEntities().length];
            for (int i = 0; i < e.getRowDataEntities().length; i++) {
                indexes[i] = e.getRowDataEntities()[i].getRowIndex();
            }
            // 处理新增分录
            handelNewEntry( configFields, enableLot, enableShelflife, enableAuxpty, indexes);
        });
    }

    private void doConfirm() {
        // A failed check has already shown its message, so the form stays open.
        boolean checkResult = confirmCheck();
        if (!checkResult) {
            return;
        }
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> result = new ArrayList<>();
        // Rows with null, zero or negative quantity are dropped; if none qualifies, an empty list
        // is returned and the form still closes.
        for (DynamicObject entry : entries) {
            BigDecimal qty = entry.getBigDecimal("qty");
            if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
                result.add(entry);
            }
        }
        getView().returnDataToParent(result);
        getView().close();
    }

    private boolean confirmCheck() {
        // Only the auxiliary property is checked, and only when both a header material and an
        // "auxpty" configuration exist.
        initParam();
        InterfaceCfgField auxptyCfg = fieldMap.get("auxpty");
        DynamicObject materielInvInfo = (DynamicObject)getModel().getValue(HEADMATERIEL);
        if (materielInvInfo == null || auxptyCfg == null) {
            return true;
        }
        StringBuilder errorBuilder = new StringBuilder();
        // Unlike the guarded reads in initEntry, masterid is read here without a try block.
        boolean enableAuxpty = materielInvInfo.getDynamicObject("masterid").getBoolean("isuseauxpty");
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = (DynamicObject)entries.get(i);
            BigDecimal qty = entry.getBigDecimal("qty");
            Object auxpty = entry.get("auxpty");
            // 辅助属性
            if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
                if (enableAuxpty && auxptyCfg.getMustInput() && auxpty == null) {
                    // Row numbers are one-based, so a missing value on the third row reports 3;
                    // each message ends with a newline so several rows appear in one box.
                    errorBuilder.append(ResManager.loadKDString("\u7b2c{0}\u884c\u5206\u5f55\uff0c\u8f85\u52a9\u5c5e\u6027\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ImWorkBenchSplitBillFormPlugin_0", "scmc-im-formplugin", new Object[] {i + 1}) + "\n");
                }
            }
        }
        // All row errors are shown together in one confirm box, and false makes doConfirm return
        // without returning data.
        if (errorBuilder.length() > 0) {
            getView().showConfirm("", errorBuilder.toString(), MessageBoxOptions.OK,
                    ConfirmTypes.Default, null);
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Property name and row are read before the lambda so the handlers below work with fixed
        // values.
        String propName = evt.getProperty().getName();
        int rowIndex = evt.getRow();
        IdentifyUtils.executeWithCatchException(() -> {
            switch (propName) {
                case "outwarehouse":
                case "inwarehouse":
                    beforeWarehouseSelect(evt);
                    break;
                case "inlocation":
                    beforeLocationSelect("inwarehouse", rowIndex, evt);
                    break;
                case "outlocation":
                    beforeLocationSelect("outwarehouse", rowIndex, evt);
                    break;
                default:
                    break;
            }
            // Checked apart from the switch, so any property whose name contains "auxpty" gets the
            // organization filter.
            if(propName.contains("auxpty")) {
                beforeAuxPtySelect(evt);
            }
        });
    }

    private void beforeWarehouseSelect(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        DynamicObject org = null;
        // An in-warehouse prefers the in-organization and an out-warehouse the out-organization,
        // each falling back to the other when its own is empty.
        if ("inwarehouse".equals(propName)) {
            org = (DynamicObject)getModel().getValue(HEADINORG);
            if (org == null) {
                org = (DynamicObject)getModel().getValue(HEADOUTORG);
            }
        } else {
            org = (DynamicObject)getModel().getValue(HEADOUTORG);
            if (org == null) {
                org = (DynamicObject)getModel().getValue(HEADINORG);
            }
        }
        if (org != null) {
            // The picker list is restricted to the warehouse ids WarehouseHelper.getAllWarehouse
            // returns for that single organization.
            List<Long> allWarehouse = WarehouseHelper.getAllWarehouse(new ArrayList<>(Collections.singleton(org.getPkValue())));
            QFilter qFilter = new QFilter(ID, "in", allWarehouse);
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u51fa\u5e93\u7ec4\u7ec7\u6216\u5165\u5e93\u7ec4\u7ec7\u3002", "ImWorkBenchSplitBillFormPlugin_1", "scmc-im-formplugin", new Object[0]));
            // With neither organization filled, a tip is shown and the picker is cancelled.
            evt.setCancel(true);
        }
    }

    private void beforeLocationSelect(String warehouseName, int rowIndex, BeforeF7SelectEvent evt) {
        // The location picker is filtered by the warehouse on the same row; with no warehouse it
        // opens without this filter.
        DynamicObject warehouse = (DynamicObject)getModel().getValue(warehouseName, rowIndex);
        if (warehouse != null) {
            QFilter inWareHouseFilter = WarehouseHelper.buildLocationQFilter(warehouse);

            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(inWareHouseFilter);
        }
    }

    /**
     * 字段值改变事件
     * @param e 字段改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only a change to exactly one row is handled; a null change set or one with several
        // entries is ignored.
        if (changeSet == null || changeSet.length != 1) {
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();

        IdentifyUtils.executeWithCatchException(() -> {
            dealPropChange(propName, rowIndex, newValue);
        });
    }

    /**
     * Production and expiry date changes are checked against each other using the header
     * material's shelf-life settings.
     */
    private void dealPropChange(String propName, int rowIndex, Object newValue) {
        // 选择出入库的仓库时，先根据仓库启用状态设置库位可用状态，再清空库位
        switch (propName) {
            case "inwarehouse":
                warehouseChange(newValue, rowIndex, "inlocation");
                break;
            case "outwarehouse":
                warehouseChange(newValue, rowIndex, "outlocation");
                break;
            case "producedate":
                productDateChange(rowIndex, newValue);
                break;
            case "expiredate":
                expireDateChange(rowIndex, newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 到期日期值更改时
     * 判断是否填充有物料信息，如果未填写，则不校验；如果存在物料且未启用保质期,也不校验。
     * 验证输入的到期日期是否大于生产日期，否则清空到期日期。
     *
     * @param rowIndex :行索引
     * @param newValue :到期日期
     */
    private void expireDateChange(int rowIndex, Object newValue) {
        // A non-date value, including a cleared date, is not checked.
        if (!(newValue instanceof Date)) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject materialInvInfo = (DynamicObject) model.getValue(HEADMATERIEL);
        if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
            return;
        }
        Date date = (Date) newValue;
        // 根据物料带出的保质期到期日算法
        String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
        Date producedate = (Date) model.getValue("producedate", rowIndex);
        if (MaterialHelper.isCalShelflife(materialInvInfo, false)&&!"2".equals(calculationForEndDate)) {
            String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
            int shelflife = materialInvInfo.getInt("shelflife");
            producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, date, calculationForEndDate);
        }
        // An expiry earlier than the production date is rejected: an error names the one-based
        // row, the material and both dates, and the expiry is cleared.
        if (producedate != null && date.before(producedate)) {
            String newExpirydateStr = getDateStr(date);
            String newProduceDateStr = getDateStr(producedate);
            String msg = String.format(
                    ResManager.loadKDString(
                            "\u7b2c%1$s\u884c\u7684\u7269\u6599\u201c%2$s\u201d\u7684\u5230\u671f\u65e5\u671f\u201c%3$s\u201d\u5c0f\u4e8e\u751f\u4ea7\u65e5\u671f\u201c%4$s\u201d\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u3002\u8bf7\u786e\u8ba4\u7269\u6599\u5e93\u5b58\u4fe1\u606f\u4fdd\u8d28\u671f\u5230\u671f\u65e5\u8ba1\u7b97\u65b9\u5f0f\u548c\u4fdd\u8d28\u671f\u8bbe\u7f6e\u3002",
                            "ImBillPropChanged_99", "scmc-im-formplugin", new Object[0]), rowIndex + 1,
                    materialInvInfo.get("masterid.name"), newExpirydateStr, newProduceDateStr);
            getView().showErrorNotification(msg);
            getModel().setValue("expiredate", null, rowIndex);
        }
        // The production date is written between beginInit and endInit so it raises no change
        // event that would run productDateChange in turn; updateView then shows the new value.
        getModel().beginInit();
        getModel().setValue("producedate", producedate, rowIndex);
        getModel().endInit();
        getView().updateView("producedate", rowIndex);
    }

    /**
     * 生产日期值更改时
     * 判断是否填充有物料信息，如果未填写，则不校验；如果存在物料且未启用保质期,也不校验。
     * 验证输入的生产日期是否小于到期日期，否则清空生产日期。
     *
     * @param rowIndex :行索引
     * @param newValue :生产日期
     */
    private void productDateChange(int rowIndex, Object newValue) {
        // Unlike expireDateChange, the material is checked before the value type, and the
        // computation uses the production-date variant of isCalShelflife with no method exclusion.
        DynamicObject materialInvInfo = (DynamicObject) getModel().getValue(HEADMATERIEL);
        if (materialInvInfo == null || !materialInvInfo.getBoolean("enableshelflifemgr")) {
            return;
        }
        if (!(newValue instanceof Date)) {
            return;
        }
        Date date = (Date) newValue;
        Date expirydate = (Date) getModel().getValue("expiredate", rowIndex);
        if (MaterialHelper.isCalShelflife(materialInvInfo, true)) {
            String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
            int shelflife = materialInvInfo.getInt("shelflife");
            String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
            // The expiry is derived forwards from the new production date by the material's shelf
            // life; without shelf-life calculation, the row's current expiry is used.
            expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, date, calculationForEndDate);

        }
        // An expiry earlier than the new production date makes the production date the one that is
        // cleared, after the error naming row, material and both dates.
        if (expirydate != null && expirydate.before(date)) {
            String newExpirydateStr = getDateStr(expirydate);
            String newProduceDateStr = getDateStr(date);
            String msg = String
                    .format(ResManager.loadKDString(
                            "\u7b2c%1$s\u884c\u7269\u6599\u201c%2$s\u201d\u7684\u5230\u671f\u65e5\u671f\u201c%3$s\u201d\u5c0f\u4e8e\u751f\u4ea7\u65e5\u671f\u201c%4$s\u201d\uff0c\u8bf7\u4fee\u6539\u5230\u671f\u65e5\u671f\u6216\u786e\u8ba4\u7269\u6599\u5e93\u5b58\u4fe1\u606f\u7684\u201c\u5230\u671f\u65e5\u8ba1\u7b97\u65b9\u5f0f\u201d\u8bbe\u7f6e\u662f\u5426\u6b63\u786e\u3002",
                            "ImBillPropChanged_9", "scmc-im-formplugin", new Object[0]),
                            rowIndex + 1, materialInvInfo.get("masterid.name"),
                            newExpirydateStr, newProduceDateStr);
            getView().showErrorNotification(msg);
            getModel().setValue("producedate", null, rowIndex);
        }
        // The expiry is written without raising change events, so expireDateChange is not
        // triggered by it.
        getModel().beginInit();
        getModel().setValue("expiredate", expirydate, rowIndex);
        getModel().endInit();
        getView().updateView("expiredate", rowIndex);
    }

    /**
     * Returns null for a null date, otherwise a yyyy-MM-dd string; a new formatter per call avoids
     * sharing a SimpleDateFormat, which is not thread-safe.
     */
    private String getDateStr(Date date) {
        String dateStr = null;
        if (null == date) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = sd.format(date);
        return dateStr;
    }

    private void warehouseChange(Object newValue, int rowIndex, String locationField) {
        // Location is editable only when the chosen warehouse has location management on; a
        // cleared or non-object value disables it.
        if (newValue instanceof DynamicObject) {
            getView().setEnable(((DynamicObject) newValue).getBoolean("isopenlocation"), rowIndex, locationField);
        } else {
            getView().setEnable(false, rowIndex, locationField);
        }
        // The location is always cleared so a location from the previous warehouse is not kept on
        // the row.
        getModel().setValue(locationField, null, rowIndex);
    }

    /**
     * 获取目标字段的取值
     */
    private Object getValue(InterfaceCfgField cfgField) {
        // Source values come from the bill entry through the target bill field when both bill and
        // entry are known, otherwise from the workbench row by interface field name, otherwise
        // null.
        if (cfgField == null) {
            return null;
        }
        if (billInfo != null && entryInfo != null) {
            return WorkbenchServiceHelper.getValue(billInfo, entryInfo, cfgField.getTarBillField());
        }
        if (rowInfo != null) {
            return rowInfo.get(cfgField.getInterfaceField());
        }
        return null;
    }

    private void beforeAuxPtySelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject inOrg = (DynamicObject) getModel().getValue(HEADINORG);
        DynamicObject outOrg = (DynamicObject) getModel().getValue(HEADOUTORG);
        // Uses the same tip and cancel as the warehouse picker when neither organization is
        // filled.
        if (inOrg == null && outOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5f55\u5165\u51fa\u5e93\u7ec4\u7ec7\u6216\u5165\u5e93\u7ec4\u7ec7\u3002", "ImWorkBenchSplitBillFormPlugin_1", "scmc-im-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Holds one or two organization ids, in-organization first, which
        // WorkbenchBeforeF7SelectHelper applies as the picker's organization filter.
        List<Long> orgList = new ArrayList<>(2);
        if (inOrg != null) {
            orgList.add(inOrg.getLong("id"));
        }
        if (outOrg != null) {
            orgList.add(outOrg.getLong("id"));
        }
        WorkbenchBeforeF7SelectHelper.auxPtyOrgFilter(beforeF7SelectEvent, orgList);
    }
}
