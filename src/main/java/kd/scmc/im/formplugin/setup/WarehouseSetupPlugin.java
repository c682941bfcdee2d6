/*
 * Drives the inventory warehouse-setup form, which holds a header warehouse, an operator entry and
 * a material entry. registerListener adds org-based lookup filters for the operator and material
 * fields and a bind listener on the material grid, and beforeF7Select blocks those lookups until
 * an org is chosen. On each material row, once the material or the material group is filled, the
 * other field is disabled; the rule is applied on load, on edit, before row deletion and on grid
 * rebinding. Changing an already set warehouse while rows exist asks for confirmation: the old id
 * waits in the page cache until confirmCallBack either clears both entries or restores it. The two
 * negative-inventory flags cannot both be on.
 */
package kd.scmc.im.formplugin.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

/**
 * 库存管理-仓库设置
 */
public class WarehouseSetupPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Event name that, together with the key "isallowpartialneginv", makes customEvent open the
     * material inventory info menu.
     */
    private static final String EVENT_CUSTOM_SHOWMATERIALINVINFO = "ShowMaterialInvInfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both init methods attach their own lambda filters, while the next call passes this
        // plugin as listener for four fields, so beforeF7Select runs for each of them.
        initMaterialNumber();
        initOperator();
        FormUtils.addF7Listener(this, new String[]{"warehouse", "operatoruser", "materialgrpnumber", "materialnumber"});
        // 监听数据刷新
        EntryGrid entryGrid = getView().getControl("materialentity");
        // The grid is only hooked when the form actually has a "materialentity" control.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the changed flag after binding, so values the form sets while showing data do not
        // count as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection mCol = getModel().getEntryEntity("materialentity");
        if (!CommonUtils.isNull(mCol)) {
            //设置只能填写一个物料或者物料分组
            setMaterialEnabel(mCol);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Opens every basedata app menu entry whose form is "bd_materialinventoryinfo"; if none
        // matches, nothing happens.
        if (StringUtils.equals(e.getKey(), "isallowpartialneginv") && StringUtils.equals(e.getEventName(), EVENT_CUSTOM_SHOWMATERIALINVINFO)) {
            List<AppMenuInfo> appIds = AppMetadataCache.getAppMenusInfoByAppId("basedata");
            for (AppMenuInfo appId : appIds) {
                String formId = appId.getFormId();
                if ("bd_materialinventoryinfo".equals(formId)) {
                    String id = appId.getId();
                    OpenPageUtils.openMenu(this.getView(), id, "0efa1992000000ac");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        // Skips a change whose non-null new value equals the old one; a null new value always goes
        // on to the switch.
        if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue)) {
            return;
        }
        // Only the first entry of the change set is read, so the row index and both values come
        // from it.
        int entryIndex = changeSet[0].getRowIndex();
        String key = e.getProperty().getName();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("materialentity");
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "materialgrpnumber":
                // 物料分组和物料二选一
                this.getView().setEnable(Boolean.valueOf(newValue == null), entryIndex, new String[]{"materialnumber"});
                setMaterialEnabel(entryEntity);
                break;
            case "materialnumber":
                // 物料分组和物料二选一
                this.getView().setEnable(Boolean.valueOf(newValue == null), entryIndex, new String[]{"materialgrpnumber"});
                setMaterialEnabel(entryEntity);
                break;
            case "warehouse":
                /*修改总仓，确认后删除所有子分录(操作员分录，物料分录)*/
                DynamicObjectCollection operaEntity = getModel().getEntryEntity("operatorentity");
                DynamicObjectCollection materEntity = getModel().getEntryEntity("materialentity");
                // With both entries missing or empty there is nothing to lose, so the new
                // warehouse is kept without asking.
                if ((CommonUtils.isNull(operaEntity) || operaEntity.size() == 0) && (CommonUtils.isNull(materEntity) || materEntity.size() == 0)) {
                    break;
                }
                // Only a replacement of an existing warehouse prompts; the first assignment has no
                // old value and passes silently.
                if (!CommonUtils.isNull(oldValue)) {
                    // The page cache stores strings, so the old primary key is kept as text and
                    // parsed back to Long in confirmCallBack.
                    String warehouseId = ((DynamicObject) oldValue).getPkValue() + StringUtils.EMPTY;
                    getPageCache().put("warehouseId", warehouseId);
                    // The callback id is the field key "warehouse", which confirmCallBack switches
                    // on.
                    ConfirmCallBackListener cb = new ConfirmCallBackListener(key, this);
                    this.getView().showConfirm(new InvBillErrorCode().getCONFIRM_HEADWAREHOUSE().getMessage(), MessageBoxOptions.OKCancel, cb);
                }
                break;
            case "isallowallneginv":
                //允许全部负库存-取消允许部分负库存
                if ((Boolean) newValue) {
                    getModel().setValue("isallowpartialneginv", Boolean.FALSE);
                }
                break;
            case "isallowpartialneginv":
                //允许部分负库存-取消允许全部负库存
                if ((Boolean) newValue) {
                    getModel().setValue("isallowallneginv", Boolean.FALSE);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            // 删除物料
            case "materialdeleteentry":
                // 设置只能填写一个物料或者物料分组
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("materialentity");
                setMaterialEnabel(entryEntity);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "warehouse":
                /*修改总仓，所有子分录都删除、刷新(操作员分录，物料分录)；取消则恢复原仓库*/
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    getModel().deleteEntryData("operatorentity");
                    getModel().deleteEntryData("materialentity");
                    getModel().createNewEntryRow("operatorentity");
                    getModel().createNewEntryRow("materialentity");
                } else {
                    // On cancel the old id saved in propertyChanged is restored; a missing cache
                    // entry sets the warehouse to null.
                    String invWh = getPageCache().get("warehouseId");
                    Long warehouseId = invWh == null ? null : Long.valueOf(invWh);
                    // Setting the value between beginInit and endInit keeps the restore from
                    // raising propertyChanged, which would otherwise open the confirm again, and
                    // updateView then redraws the field.
                    getModel().beginInit();
                    getModel().setValue("warehouse", warehouseId);
                    getModel().endInit();
                    this.getView().updateView("warehouse");
                }
                break;
            default:
                break;
        }
    }

    /*物料分录数据加载设置可用格式*/
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Applies the same one-of-two rule as setMaterialEnabel, but only to the rows being bound
        // and with each row's own grid index.
        List<RowDataEntity> entities = e.getRows();
        for (RowDataEntity entity : entities) {
            DynamicObject entry = entity.getDataEntity();
            int rowIndex = entity.getRowIndex();
            DynamicObject materialNum = entry.getDynamicObject("materialnumber");
            DynamicObject materialGrpNum = entry.getDynamicObject("materialgrpnumber");
            // A row with only a material locks its group field; continue skips the second test,
            // which could not match anyway.
            if (null == materialGrpNum && null != materialNum) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialgrpnumber"});
                continue;
            }
            if (null != materialGrpNum && null == materialNum) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialnumber"});
            }

        }
    }

    /* 初始化控制操作员 */

    private void initOperator() {
        BasedataEdit orgF7 = this.getControl("operatoruser");
        orgF7.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

            // Without an org the filter 1 = 2 matches no record, so the operator list opens empty.
            if (org == null) {
                showParameter.getListFilterParameter().setFilter(new QFilter
                        ("1", "=", 2));
                return;
            }
            // 获取当前用户
            UserServiceHelper.getCurrentUserId();
            // 默认取上级表单标识（默认主表实体id为标识,传参为列表标识时取列表实体标识）
            String formId = this.getModel().getDataEntityType().getName();
            // 有组织切换功能时, 取上级表单传过来的自定义参数
            Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
            if (customParas != null && customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
                formId = (String) customParas.get("sourceformid");
            }
            // Operators must not be invalid, must belong to one of the org's enabled inventory
            // operator groups, and their group type must be inventory.
            QFilter qFilter1 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
            // The org primary key is cast to Long and unboxed to the long parameter.
            QFilter qFilter2 = new QFilter("operatorgrpid", "in", this.getOperatorGroupByOrg(((Long) org.getPkValue())));
            QFilter qFilter3 = new QFilter("opergrptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
        });
    }

    /*根据组织获取已启用的库存类操作员组*/
    private ArrayList<Long> getOperatorGroupByOrg(long orgId) {
        ArrayList<Long> operatorGroupList = new ArrayList<Long>();
        // Restricts operator groups to those the base data control of this org allows, then adds
        // the inventory type and enabled status.
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);// 库存组织
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());// 作用域类型
        qFilter2 = qFilter2.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter[] qFilters = {qFilter1, qFilter2};
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", qFilters);
        // When no group is found an empty list is returned, so the "in" filter in initOperator
        // gets an empty set.
        if (map == null || map.isEmpty()) {
            return operatorGroupList;
        }
        // Collects the primary key of each loaded group; the order follows the map's values.
        ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
        for (int i = 0; i < list.size(); i++) {
            operatorGroupList.add((Long) list.get(i).getPkValue());
        }
        return operatorGroupList;
    }



    /* 初始化控制物料字段动态过滤 */
    private void initMaterialNumber() {
        BasedataEdit numberF7 = this.getControl("materialnumber");
        numberF7.addBeforeF7SelectListener(listener -> {
            // Read when the lookup opens, so the filter follows the org currently on the form.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");

            QFilter qFilter = null;
            if (!CommonUtils.isNull(org)) {
                // Concatenating the key with "" and parsing it turns it into a long for the base
                // data filter of "bd_materialinventoryinfo".
                qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", Long.parseLong(org.getPkValue() + ""));
            }
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            // With no org the filter stays null and is passed on as is.
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /*控制物料或者物料分组只能填写一个，可重复填写*/
    private void setMaterialEnabel(DynamicObjectCollection mCol) {
        DynamicObject materialNum = null;
        DynamicObject materialGrpNum = null;
        // Only ever disables; rows with both fields empty or both filled are left in their current
        // state, and nothing is re-enabled here.
        for (int i = 0; i < mCol.size(); i++) {
            materialNum = mCol.get(i).getDynamicObject("materialnumber");
            materialGrpNum = mCol.get(i).getDynamicObject("materialgrpnumber");
            if (null == materialGrpNum && null != materialNum) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"materialgrpnumber"});
            } else if (null != materialGrpNum && null == materialNum) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"materialnumber"});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object org = this.getModel().getValue("org");
        // Any of the four registered lookups is cancelled with a tip while the org is empty, so
        // the filters that depend on the org are not used without it.
        if (org == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择库存组织。", "InvOperatorMatPlugin_0", "scmc-im-formplugin",
                            new Object[0]));
            e.setCancel(true);
            return;
        }
    }
}
