/*
 * Keeps the in-organization, out-organization, lot, location and owner fields of a transfer bill's
 * header and its "billentry" rows consistent while the user edits. Form events (new data, binding,
 * property changes, added rows, grid binding) route into change handlers that reset values and
 * toggle which fields are editable. In-lot editability depends on the material's inventory info in
 * the in-organization: getMaterialInvs loads it from "bd_materialinventoryinfo" in one batch and
 * dealWithMaterialStrategy applies it row by row. When an in-organization change leaves materials
 * without inventory info, changeInOrg opens a confirm with callback id "clearMaterialInfo", and
 * confirmCallBack reads its JSON payload to re-check the rows or restore the old organization. F7
 * handlers narrow the lookup lists for organization, material, lot and owner fields.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨单表单插件
 *
 */
public class TransBillDir extends AbstractTransBill {

    /**
     * Registers F7 listeners on the warehouse, location, owner, keeper, organization and in-lot
     * fields so beforeF7Select receives their lookups, plus a click listener on "inlotnumber"; the
     * super call runs first so the base class's listeners stay registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, new String[] {"warehouse", "location", "outwarehouse", "outlocation", "outowner", "owner", "keeper", "outkeeper", "outorg", "org", "inlot"});
        this.addClickListeners(new String[] {"inlotnumber"});
    }

    //刷新页面后调用
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 调出业务组不可编辑
        view.setEnable(Boolean.FALSE, new String[] {"outoperatorgroup"});
        // 同组织调拨时调入组织不可编辑
        Object transType = model.getValue("transtype");
        if ("A".equals(transType)) {
            view.setEnable(Boolean.FALSE, new String[] {"org"});
        }
        // Enablement set through setEnable lives in the view, so after binding each row's
        // out-location editability is re-derived from that row's out-warehouse.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        List<String> errMsg = new ArrayList<>();
        for (int i = 0; i < entryRowCount; i++) {
            this.updateEnableLocation("outlocation", (DynamicObject) model.getValue("outwarehouse", i), i);
        }
        // For a bill drawn from an upstream bill whose inventory scheme has bizdirection "1", the
        // transfer type is locked; any other direction leaves it as the base class set it.
        if (this.isDrawByBOTP()) {
            DynamicObject invScheme = (DynamicObject) model.getValue("invscheme");
            if (invScheme != null) {
                String bizDirection = invScheme.getString("bizdirection");
                if ("1".equals(bizDirection)) {
                    view.setEnable(Boolean.valueOf(false), new String[] {"transtype"});
                }
            }
        }
        // Passes false so stored lot values are kept; only editability is reset, and names of
        // materials lacking inventory info in the in-organization are gathered into errMsg, e.g.
        // two such rows give "M1,M2" in the notification.
        multiInLot4Enable(errMsg, entryRowCount, false);
        if (errMsg.isEmpty()) {
            return;
        }
        // org is not null here: multiInLot4Enable returns before any check when the
        // in-organization is empty, so errMsg would still be empty and the method would have
        // returned above.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        String notification = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(),
                new Object[] {String.join(",", errMsg), org.getString("name")});
        this.getView().showErrorNotification(notification);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue(this.getTransInOrgKey());
        boolean orgIsNull = CommonUtils.isNull(org);
        // setOrg runs only when the new bill already has an in-organization; it either copies the
        // out-organization into it or clears it, depending on the transfer type.
        if (!orgIsNull) {
            String transType = this.getModel().getDataEntity().getString("transtype");
            this.setOrg(transType);
        }
        DynamicObject outorg = (DynamicObject) this.getModel().getValue(this.getTransOutOrgKey());
        this.setSettleCurrency(outorg);

        // Out-side operator and group are filled from the in-side values before the entry rows are
        // initialized.
        this.initOutOperatorAndGroup();

        this.initEntry(org, outorg);

        // On a new bill the first row's in-lot fields start locked; setLotEnable or
        // dealWithMaterialStrategy unlock them once an in-organization and a lot-enabled material
        // are set.
        this.getView().setEnable(Boolean.FALSE, 0, new String[] {"inlotnumber"});
        this.getView().setEnable(Boolean.FALSE, 0, new String[] {"inlot"});
    }

    /**
     * Copies the primary keys of operator and operator group into the out-side fields; the
     * instanceof checks skip empty values, so out-side fields keep whatever they held when the
     * source is not set.
     */
    private void initOutOperatorAndGroup() {
        Object operator = this.getModel().getValue("operator");
        if (operator instanceof DynamicObject) {
            this.getModel().setValue("outoperator", ((DynamicObject) operator).getPkValue());
        }

        Object operatorGroup = this.getModel().getValue("operatorgroup");
        if (operatorGroup instanceof DynamicObject) {
            this.getModel().setValue("outoperatorgroup", ((DynamicObject) operatorGroup).getPkValue());
        }
    }

    //属性值改变时调用
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Leaves the event unhandled when the inherited isPropertyChange check rejects it.
        if (!isPropertyChange(e)) {
            return;
        }
        // Only the first ChangeData of the change set is read, so the row index and both values
        // come from that entry.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        int index = changeSet.getRowIndex();
        // Skips re-setting an equal non-null value; a null new value always goes on, so clearing a
        // field such as "org" still runs its handler.
        if (!CommonUtils.isNull(newValue) && newValue.equals(oldValue)) {
            return;
        }
        String key = e.getProperty().getName();
        // updateLogisticBill is called for every changed key before the key-specific dispatch.
        this.updateLogisticBill(key);
        // Keys are lower-cased with a fixed locale before matching; keys with no case here, such
        // as "material", "lot" and "lotnumber", are handled by super.propertyChanged.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "outorg":// 转出
                this.changeOutorg(e);
                break;
            case "org":// 转入
                this.changeOrg(e);
                break;
            case "transtype":// 调拨类型
                this.changeTranstype(e);
                break;
            case "owner":// 转入货主
                this.changeOwner(e);
                break;
            case "invscheme":// 引用方案
                this.changeInvScheme(e);
                break;
            // 改变是否赠品
            case "isfreegift":
                this.changeIsPresent(newValue, index);
                break;
            case "outinvtype":// 转出库存类型
                this.changeOutinvtype(e, newValue, index);
                break;
            case "inlot"://调入批次
                this.changeLot(e, key, index);
                break;
            case "inlotnumber"://调入批号
                this.changeInLotNumber(index);
                break;
            case "outinvstatus":// 转出库存状态
                this.changeOutinvstatus(newValue, index);
                break;
            default:
                super.propertyChanged(e);
        }
        // 物料改变后
        if (key.equalsIgnoreCase("material")) {
            getModel().setValue("inlotnumber", null, index);
            getModel().setValue("inlot", (DynamicObject) null, index);

            List<String> errMsg = new ArrayList<>();
            // errMsg fills only for a cross-organization transfer with an in-organization whose
            // inventory info lacks the material; the row's material is then cleared by
            // dealWithMaterialStrategy, and the notification names it with the in-organization.
            this.inLot4Enable(index, (DynamicObject) newValue, errMsg);
            if (!errMsg.isEmpty()) {
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                String notification = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(),
                        new Object[] {String.join(",", errMsg), org.getString("name")});
                this.getView().showErrorNotification(notification);
                return;
            }

        }
        // changeOrg already ran in the switch; changeInOrg now checks every row against the new
        // in-organization. The early return only skips the lot copy below, which never applies to
        // the "org" key.
        if (key.equalsIgnoreCase("org")) {
            List<String> errMsg = new ArrayList<>();
            this.changeInOrg(newValue, oldValue, index, errMsg);
            if (!errMsg.isEmpty()) {
                return;
            }
        }
        String transType = (String) this.getModel().getValue("transtype");
        // For transfer type "A" (same organization) the in-lot number and in-lot mirror the
        // out-lot whenever either out-lot field changes; both branches copy both fields so the
        // pair stays in step.
        if (key.equalsIgnoreCase("lotnumber") && "A".equals(transType)) {
            getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
            getModel().setValue("inlot", getModel().getValue("lot", index), index);
        }
        if (key.toLowerCase(Locale.ENGLISH).equals("lot") && "A".equals(transType)) {
            getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
            getModel().setValue("inlot", getModel().getValue("lot", index), index);
        }
    }

    // 批次字段值改变后
    private void changeLot(PropertyChangedArgs e, String fieldKey, int index) {
        // Hands LotMainFileHelper the entity-qualified lot field, "billentry.inlot", and
        // "inlotnumber" as the number field it keeps in step with the chosen lot.
        String entryName = "billentry";
        String lotidField = "billentry." + fieldKey;
        String lotnumberField = "inlotnumber";
        LotMainFileHelper.changeLot(e, this.getModel(), this.getView(), entryName, index, lotidField, lotnumberField);
    }

    // 调入批号值改变后
    private void changeInLotNumber(int rowIndex) {
        // The typed number is normalized first; the in-lot is then cleared because a lot chosen
        // earlier may not match the new number.
        this.relInLotNumberSpace(rowIndex);
        this.setValue("inlot", null, rowIndex, false);
    }

    /**
     * 物料改变后设定调入批号、批次的值与可编辑性
     *
     * @param index
     *            行索引
     * @param material
     *            物料
     * @param errMsg
     *            校验报错数据
     */
    private void inLot4Enable(int index, DynamicObject material, List<String> errMsg) {
        // Order matters: setLotValue resets or copies the lot values, setLotEnable sets a baseline
        // from the material's own enablelot, then for cross-organization transfers the
        // in-organization's inventory info overrides the in-lot editability.
        String transType = (String) this.getModel().getValue("transtype");
        this.setLotValue(transType, index);
        this.setLotEnable(index, material);
        if ("A".equals(transType) || material == null) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // Limits the inventory info to the records base-data rules make visible for the
        // in-organization; unlike getMaterialInvs this load adds no enable or status filter.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
        DynamicObject[] materialinventory =
                BusinessDataServiceHelper.load("bd_materialinventoryinfo", "enablelot,ctrlstrategy", new QFilter[] {new QFilter("masterid.id", "=", Long.valueOf(material.getLong("masterid.id"))), baseDataFilter});
        this.dealWithMaterialStrategy(materialinventory, material, errMsg, index);
    }

    /**
     * 调入组织改变后校验物料库存信息，并设定调入批号、批次
     *
     * @param newValue
     *            调入组织的新值
     * @param oldValue
     *            调入组织的原值
     * @param index
     *            行索引
     * @param errMsg
     *            校验报错数据
     */
    private void changeInOrg(Object newValue, Object oldValue, int index, List<String> errMsg) {
        // Gathers the master ids of all rows with a material so the inventory info is loaded in a
        // single query.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        List<Object> ids = new ArrayList<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
            if (material != null) {
                ids.add(material.get("masterid.id"));
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(entryRowCount);

        // getMaterialInvs leaves the map empty when the in-organization is null, so every material
        // row is then reported; the null-organization branch below handles that case.
        this.getMaterialInvs(org, ids, masterIdToInvsMap);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
            if (material != null) {
                Set<DynamicObject> materialInvs =  masterIdToInvsMap.get(material.get("masterid.id"));
                // A row is reported when no enabled, audited inventory info for its material
                // master exists in the new in-organization.
                if (materialInvs == null || materialInvs.size() == 0) {
                    errMsg.add(material.getString("masterid.name"));
                }
            }
        }
        // 若调入组织为空则初始化 清除物料后不可编辑 批号、批次
        if (!errMsg.isEmpty()) {
            // With the in-organization cleared, in-lot numbers are emptied, in-lot ids set to 0
            // and both fields locked on every row, without asking the user.
            if (org == null) {
                for (int i = 0; i < entryRowCount; i++) {
                    getModel().setValue("inlotnumber", null, i);
                    getModel().setValue("inlot", 0, i);
                    getView().setEnable(Boolean.FALSE, i, new String[] {"inlotnumber", "inlot"});
                }
                return;
            }
            // The payload carries the old and new organization primary keys and the row count,
            // e.g. oldvalue 100, newvalue 200, rowcount 3, so confirmCallBack can restore the old
            // organization or re-check that many rows.
            ConfirmCallBackListener cb = new ConfirmCallBackListener("clearMaterialInfo", this);
            Map<Object, Object> confirmInfo = new HashMap<>(4);
            confirmInfo.put("oldvalue", oldValue == null ? null : ((DynamicObject)oldValue).getPkValue());
            confirmInfo.put("newvalue", newValue == null ? null : ((DynamicObject)newValue).getPkValue());
            confirmInfo.put("rowcount", entryRowCount);
            String notification = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(),
                    new Object[] {String.join(",", errMsg), org.getString("name")});
            // The message is the missing-inventory-info error text followed by the question
            // whether to clear the material rows.
            this.getView().showConfirm(
                    IMStringUtils.append(notification, ResManager.loadKDString("确认清除物料行信息？", "TransDirBillClearMatetial_0", "scmc-im-formplugin")), null,
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, SerializationUtils.toJsonString(confirmInfo));
        } else {
            // 物料非空且是否存在状态 设定启用
            String transType = (String) this.getModel().getValue("transtype");
            // Reached only when no row was reported, so each material row has a non-empty
            // inventory set; the throwaway list therefore stays empty and no material is cleared.
            // With org null this branch only sees rows without materials.
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
                this.setLotValue(transType, i);
                this.setLotEnable(i, material);
                if (material == null) {
                    continue;
                }
                if (org == null) {
                    continue;
                }
                Set<DynamicObject> materialInvs =  masterIdToInvsMap.get(material.get("masterid.id"));
                DynamicObject[] array = materialInvs == null ? new DynamicObject[0] : materialInvs.toArray(new DynamicObject[0]);
                this.dealWithMaterialStrategy(array, material, new ArrayList<>(), i);
            }
        }
    }

    /**
     * 调入批号、批次启用
     * @param errMsg 校验报错数据
     * @param entryRowCount 明细行数
     * @param setLotValue 是否设置批号值
     */
    private void multiInLot4Enable(List<String> errMsg, int entryRowCount, boolean setLotValue) {
        // Runs two passes: the first optionally resets lot values, sets baseline editability and
        // collects master ids; the second resolves each row against one batched inventory-info
        // query.
        String transType = (String) this.getModel().getValue("transtype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        List<Object> ids = new ArrayList<>(entryRowCount);
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
            if (setLotValue) {
                this.setLotValue(transType, index);
            }
            // 设定 调入-调出 批号、批次 编辑属性
            this.setLotEnable(index, material);
            if (material != null) {
                ids.add(material.get("masterid.id"));
            }
        }
        // 同组织调拨或调入组织为空时不需要校验
        if (org == null || "A".equals(transType)) {
            return;
        }
        Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(entryRowCount);

        this.getMaterialInvs(org, ids, masterIdToInvsMap);

        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
            if (material == null) {
                continue;
            }
            Set<DynamicObject> materialInvs =  masterIdToInvsMap.get(material.get("masterid.id"));
            DynamicObject[] array = materialInvs == null ? new DynamicObject[0] : materialInvs.toArray(new DynamicObject[0]);
            // Rows whose material has no inventory info add the material name to errMsg and lose
            // their material inside dealWithMaterialStrategy.
            this.dealWithMaterialStrategy(array, material, errMsg, index);
        }
    }

    /**
     * 设定 调入-调出 批号、批次 编辑属性
     * @param index
     * @param material
     */
    private void setLotEnable(int index, DynamicObject material) {
        // In-lot fields are editable only with an in-organization and a lot-enabled material, the
        // out "lotnumber" only with an out-organization and such a material; e.g. org set, outorg
        // empty, enablelot true unlocks in-lot and locks the out lot number.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg");
        boolean enableInLot = org == null ? false : material == null ? false : material.getBoolean("enablelot");
        boolean enableOutLot = outOrg == null ? false : material == null ? false : material.getBoolean("enablelot");
        this.getView().setEnable(Boolean.valueOf(enableInLot), index, new String[] {"inlotnumber", "inlot"});
        this.getView().setEnable(Boolean.valueOf(enableOutLot), index, new String[] {"lotnumber"});
    }

    /**
     * 设定-清空 调入-调出 批号、批次字段值
     *
     * @param transType
     * @param index
     */
    private void setLotValue(String transType, int index) {
        // A missing organization clears its side's lot number and sets its lot id to 0. Only when
        // both organizations are present and the type is "A" is the out-lot copied to the in-lot;
        // other types keep their values.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject outOrg = (DynamicObject) this.getModel().getValue("outorg");
        if (org == null) {
            this.getModel().setValue("inlotnumber", null, index);
            this.getModel().setValue("inlot", 0, index);
        }
        if (outOrg == null) {
            this.getModel().setValue("lotnumber", null, index);
            this.getModel().setValue("lot", 0, index);
        }
        if (outOrg == null || org == null) {
            return;
        }

        if ("A".equals(transType)) {
            getModel().setValue("inlotnumber", getModel().getValue("lotnumber", index), index);
            getModel().setValue("inlot", getModel().getValue("lot", index), index);
        }
    }

    /**
     * 根据物料库存信息设定调入批号、批次可编辑性
     *
     * @param materialinventory
     * @param material
     * @param errMsg
     * @param index
     */
    private void dealWithMaterialStrategy(DynamicObject[] materialinventory, DynamicObject material, List<String> errMsg, int index) {
        // 若物料没有可用库存信息 则报错、并清空物料值
        if (materialinventory == null || materialinventory.length == 0) {
            errMsg.add(material.getString("masterid.name"));
            this.getModel().setValue("material", null, index);
            return;
        }
        // Falls back to the first record when none has the strategy below; since callers pass
        // HashSet contents, which record is first is not fixed.
        DynamicObject materialInfo = materialinventory[0];
        // The record whose ctrlstrategy equals "7", named the private control strategy here, wins
        // over any other record for the same material.
        String privateCtrlStrategy = "7";
        for (DynamicObject dynamicObject : materialinventory) {
            // 优先取私有控制策略的库存信息
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if (privateCtrlStrategy.equals(ctrlStrategy)) {
                materialInfo = dynamicObject;
                break;
            }
        }

        // The chosen record's enablelot decides both in-lot fields, overriding the baseline set by
        // setLotEnable.
        boolean enableLot = materialInfo.getBoolean("enablelot");
        this.getView().setEnable(Boolean.valueOf(enableLot), index, new String[] {"inlotnumber"});
        this.getView().setEnable(Boolean.valueOf(enableLot), index, new String[] {"inlot"});
    }

    /**
     * 查询物料+组织下可用库存信息
     *
     * @param org
     *            调入组织
     * @param ids
     *            物料masterId集合
     * @param masterIdToInvsMap
     *            物料masterId:库存信息集合的映射
     */
    private void getMaterialInvs(DynamicObject org, List<Object> ids, Map<Object, Set<DynamicObject>> masterIdToInvsMap) {
        // 调入组织为空不校验
        if (org == null) {
            return;
        }

        // Only enabled records whose status is "C", the audited status per the comment, count as
        // usable inventory info.
        QFilter enableF = new QFilter("enable", "=",
                // 可用状态
                Boolean.valueOf(true));
        QFilter auditF = new QFilter("status", "=",
                // 审核状态-C
                "C");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
        DynamicObject[] materialInventory =
                BusinessDataServiceHelper.load("bd_materialinventoryinfo", "enablelot,ctrlstrategy,masterid", new QFilter[] {new QFilter("masterid.id", "in", ids), baseDataFilter, enableF, auditF});

        // Groups the loaded records by material master id; one master can map to several records,
        // such as a shared one and a private one.
        for (DynamicObject materialInv : materialInventory) {
            Object masterId = materialInv.get("masterid.id");
            Set<DynamicObject> set =  masterIdToInvsMap.computeIfAbsent(masterId, key -> new HashSet<>());
            set.add(materialInv);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Other callback ids are left to the base class; this one is raised only by changeInOrg.
        if ("clearMaterialInfo".equals(callBackId)) {
            String customValue = e.getCustomVaule();
            // Without a payload there is neither a row count nor an old organization to work with,
            // so nothing is done.
            if (StringUtils.isBlank(customValue)) {
                return;
            }
            Map<Object, Object> confirmInfo = (Map)SerializationUtils.fromJsonString(customValue, Map.class);
            // On Yes, every row captured in the dialog's row count is re-checked with value
            // setting on; rows whose materials lack inventory info lose their material there, and
            // the messages are discarded.
            if (MessageBoxResult.Yes.equals(result)) {
                Object rowCount = confirmInfo.get("rowcount");
                if (rowCount != null) {
                    this.multiInLot4Enable(new ArrayList<>(), Integer.parseInt(rowCount.toString()), true);
                }
            } else {
                // Restoring inside beginInit/endInit keeps propertyChanged from firing again, so
                // the confirm does not loop. updateView then repaints the field, and the rows' dept,
                // keepers and owners follow the restored organization again.
                this.getModel().beginInit();
                // Restores the in-organization from the primary key stored in the payload; a null
                // old value restores an empty organization.
                this.getModel().setValue("org", confirmInfo.get("oldvalue"));
                this.getView().updateView("org");
                // changeOrg does not read its event argument, so null is passed; it recalculates
                // dept, keepers and owners for the restored organization.
                this.changeOrg(null);
                this.getModel().endInit();
            }
        }
    }

    /**
     * 引用方案字段值改变后
     *
     * @param e
     */
    @Override
    protected void changeInvScheme(PropertyChangedArgs e) {
        super.changeInvScheme(e);
        // 调入组织
        DynamicObject inorg = (DynamicObject) this.getModel().getValue(this.getTransInOrgKey());
        // 调出组织
        DynamicObject outorg = (DynamicObject) this.getModel().getValue(this.getTransOutOrgKey());

        // Unlike afterBindData, a drawn bill also unlocks the transfer type again when the new
        // scheme's bizdirection is not "1"; the scheme is read from the change set rather than the
        // model.
        if (isDrawByBOTP()) {
            DynamicObject invScheme = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (invScheme != null) {
                String bizDirection = invScheme.getString("bizdirection");
                if ("1".equals(bizDirection)) {
                    this.getView().setEnable(Boolean.valueOf(false), new String[] {"transtype"});
                } else {
                    this.getView().setEnable(Boolean.valueOf(true), new String[] {"transtype"});
                }
            }
        }

        // Re-initializes the rows for the current organizations after the base class applied the
        // new scheme.
        this.initEntry(inorg, outorg);
    }

    /* 调拨类型字段值改变后 */
    protected void changeTranstype(PropertyChangedArgs e) {
        // setOrg re-derives the in-organization for the new type, then "warehouse" is cleared
        // through the inherited clearDTFiled.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        this.setOrg(newValue);
        this.clearDTFiled("warehouse");
    }

    /**
     * 给组织字段根据调拨类型设置默认值
     *
     * @param transType
     *            调拨类型
     */
    private void setOrg(Object transType) {
        IDataModel model = this.getModel();
        DynamicObject outOrg = model.getDataEntity().getDynamicObject(this.getTransOutOrgKey());
        if (CommonUtils.isNull(outOrg) || CommonUtils.isNull(transType)) {
            return;
        }
        // Only an inventory out-organization with type "A" is copied into the in-organization,
        // which is then locked; any other case clears the in-organization, dept, operator and
        // operator group and unlocks it, e.g. type "B" leaves the user to pick one.
        boolean isInv = outOrg.getBoolean("fisinventory");
        if (isInv && "A".equals(transType)) {
            model.setValue("org", outOrg);
            this.getView().setEnable(Boolean.FALSE, new String[] {"org"});
        } else {
            model.setValue("org", null);
            model.setValue("dept", null);
            model.setValue("operator", null);
            model.setValue("operatorgroup", null);
            this.getView().setEnable(Boolean.TRUE, new String[] {"org"});
        }

    }

    // 调入组织改变后
    protected void changeOrg(PropertyChangedArgs e) {
        // Dept is derived from the in-organization, "warehouse" is cleared, and each row's keeper
        // and owner are recalculated; warehouse and owner stay locked on every row until an
        // in-organization is set.
        DynamicObject org = (DynamicObject) this.getModel().getValue(this.getTransInOrgKey());
        this.setDeptByOrg(org, "dept");
        this.clearDTFiled("warehouse");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < entry.size(); i++) {
            this.dealKeeper("keepertype", i);
            this.dealOwner("ownertype", i);
            // 调入仓库与调入货主可编辑性
            this.getView().setEnable(Boolean.valueOf(org != null), i, new String[] {"warehouse", "owner"});
        }
        this.getView().sendFormAction(this.getView());
    }

    // 根据组织设置部门字段值
    private void setDeptByOrg(DynamicObject org, String dept) {
        // An empty organization leaves dept unchanged. Otherwise the first administrative unit
        // related to the organization becomes dept; failing that, the organization itself is used
        // if it appears in its own administrative view, and with no match dept stays unchanged.
        if (org != null) {
            Long orgId = (Long) org.getPkValue();
            List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
            if (deptIds != null && deptIds.size() > 0) {
                this.getModel().setValue(dept, deptIds.get(0));
                return;
            }
            deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true);
            if (deptIds != null && deptIds.size() > 0 && deptIds.contains(orgId)) {
                this.getModel().setValue(dept, orgId);
            }
        }
    }

    /**
     * 转入货主
     *
     * @param e
     *            属性值改变事件
     */
    protected void changeOwner(PropertyChangedArgs e) {
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        int index = changeSet.getRowIndex();
        Object transType = this.getModel().getValue("transtype");
        // 同组织调出货主=调入货主
        if ("A".equals(transType)) {
            // A cleared in-owner yields null, so the out-owner is cleared with it.
            Long inOwnerId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
            // Only in type "A" is the out-owner synced, and only when the row has an out-owner type.
            if (this.getModel().getValue("outownertype", index) != null) {
                this.getModel().setValue("outowner", inOwnerId, index);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only delegates to the base class.
        super.itemClick(evt);
    }

    // 单据操作
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            // Generating lot numbers on a type "B" bill needs an in-organization; without one the
            // operation is cancelled with a tip, while other types pass unchecked.
            case "scmcgenlotnum":
                String transType = (String) getModel().getValue("transtype");
                if ("B".equals(transType)) {
                    Object org = getModel().getValue("org");
                    if (null == org) {
                        this.getView().showTipNotification(ResManager.loadKDString("调入组织不能为空，请选择调入组织。", "TransBillDir_0", "scmc-im-formplugin"));
                        e.setCancel(true);
                    }
                }
                break;
        }

    }


    /**
     * F7选择前按字段设置过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();

        // 非主组织时取消选择
        boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(this.getView(), this.getModel(), fieldKey);
        if (!isMainOrg) {
            e.setCancel(true);
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        switch (fieldKey) {
            case "org":// 调入组织过滤
                beforeSelectOrg(e);
                break;
            case "outorg":// 调出组织
                beforeSelectOutOrg(e);
                break;
            case "material":// 物料过滤
                beforeSelectMaterial(e);
                // Material lookups also get the warehouse-setup filter based on the row's
                // "warehouse" field.
                MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, this.getModel(),"warehouse");
                break;
            case "inlot":// 调入批次过滤
                beforeSelectInlot(e, fieldKey);
                break;
            case "outowner":// 过滤vmi供应商
                beforeSelectOutOwner(e);
                break;
            default:
                super.beforeF7Select(e);
        }
    }

    /**
     * 转出货主
     * @param e
     */
    public void beforeSelectOutOwner(BeforeF7SelectEvent e){
        // The base handler sets the owner filter first; the VMI supplier filter below replaces it.
        super.beforeF7Select(e);
        int rowIndex = e.getRow();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String type = (String) this.getModel().getValue("outownertype", rowIndex);
        DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
        // Only for a supplier owner type on a business type whose domain is "6" is the list
        // limited to suppliers with enablevmi set; otherwise the base filter stays.
        if ("bd_supplier".equals(type)) {
            if (bizType!= null && "6".equals(bizType.get("domain"))) {
                QFilter f = new QFilter("enablevmi", "=", Boolean.TRUE);
                showParameter.getListFilterParameter().setFilter(f);
            }

        }
    }

    /**
     * 调入批号过滤
     *
     * @param e
     */
    private void beforeSelectInlot(BeforeF7SelectEvent e, String fieldKey) {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        // Uses the entry grid's current row rather than the event's row to choose the entry whose
        // lot filter is built.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
        String lotidField = "billentry." + fieldKey;
        LotMainFileHelper.setLotMainfFileF7Filter(e, bill, selectEntry, lotidField);
    }

    /**
     * 业务组织 物料(全组织共享)有启用状态
     */
    private void beforeSelectMaterial(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Without an in-organization an always-false condition is added, so the material list
        // comes up empty.
        if (org == null) {
            QFilter orgFilter = new QFilter("'1'", "!=", "'1'");
            showParameter.getListFilterParameter().getQFilters().add(orgFilter);
        } else {
            DynamicObject billType = (DynamicObject) model.getValue("billtype");
            // Missing bill type, business type or line type aborts the lookup with a
            // KDBizException naming the field to fill in.
            if (billType == null) {
                throw new KDBizException(ResManager.loadKDString("请录入单据类型。", "ImBillBeforeF7Select_1", "scmc-im-formplugin"));
            }
            DynamicObject bizType = (DynamicObject) model.getValue("biztype");
            if (bizType == null) {
                throw new KDBizException(ResManager.loadKDString("请录入业务类型。", "ImBillBeforeF7Select_2", "scmc-im-formplugin"));
            }
            DynamicObject lineType = (DynamicObject) model.getValue("linetype");
            if (lineType == null) {
                throw new KDBizException(ResManager.loadKDString("请录入行类型。", "ImBillBeforeF7Select_3", "scmc-im-formplugin"));
            }
            // Only materials whose master is audited and enabled are listed.
            QFilter qFilter = new QFilter("masterid.status", "=", "C");
            qFilter.and("masterid.enable", "=", "1");
            QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType(billType.getLong("id"), bizType.getLong("id"), lineType.getLong("id"), true);
            // When the line-type helper returns filters, the first one's value, if neither null
            // nor 1, restricts materials to the masters listed for that value in the service
            // attribute table.
            if (qFilterByLineType != null) {
                Object value = qFilterByLineType[0].getValue();
                if (value != null && !value.equals(1)) {
                    QFilter serviceAttrFilter = QFilter.sqlExpress("masterid.id", "in",
                            " ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + value + " ) ");
                    qFilter.and(serviceAttrFilter);
                }
            }
            Object domain = bizType.get("domain");
            // Business types whose domain is "6" also require the material master to have
            // enablevmi set.
            if ("6".equals(domain)) {
                qFilter.and("masterid.enablevmi", "=", Boolean.TRUE);
            }
            // The filter is added to the list's existing filters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * 选择调入组织
     *
     * @param e
     *            下拉框事件
     */
    protected void beforeSelectOrg(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("outorg");
        QFilter qFilter = null;
        // The out-organization is excluded so the two organizations cannot match.
        if (org != null) {
            qFilter = new QFilter("id", "!=", org.getPkValue());
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter invFilter = new QFilter("startstatus", "=", "B");
        // Organizations with an inventory start record of startstatus "B", loaded from cache, form
        // the allowed set; if none are found only the exclusion applies, and with neither
        // condition no filter is set.
        Map<Object, DynamicObject> tempInvAccs = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate", new QFilter[] {invFilter});
        List<Object> orgIds = new ArrayList<>(tempInvAccs.size());
        for (DynamicObject tempInvAcc : tempInvAccs.values()) {
            DynamicObject invOrg = tempInvAcc.getDynamicObject("org");
            if (invOrg != null) {
                orgIds.add(invOrg.getPkValue());
            }
        }
        if (!orgIds.isEmpty()) {
            if (qFilter == null) {
                qFilter = new QFilter("id", "in", orgIds);
            } else {
                qFilter.and("id", "in", orgIds);
            }
        }
        if (qFilter != null) {
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        // 权限功能代码
        showParameter.setCustomParam("orgFuncId", "05");
    }

    protected void beforeSelectOutOrg(BeforeF7SelectEvent e) {
        String formid = this.getModel().getDataEntityType().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Replaces the list filter with the organizations NewInvOrgHelper returns for this bill's
        // entity and the form's app id.
        Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, this.getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "in", orgIdList);
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * 获取转出组织属性名
     *
     * @return 转出组织属性名
     */
    @Override
    protected String getTransOutOrgKey() {
        // Names the header property the base class and this class read as the out-organization.
        return "outorg";
    }

    /**
     * 获取转入组织属性名
     *
     * @return 转入组织属性名
     */
    @Override
    protected String getTransInOrgKey() {
        // Names the header property the base class and this class read as the in-organization.
        return "org";
    }

    /**
     * 初始化单据体。
     *
     * @param inorg
     *            调入组织
     * @param outorg
     *            调出组织
     */
    @Override
    protected void initEntry(DynamicObject inorg, DynamicObject outorg) {
        super.initEntry(inorg, outorg);
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        // After the base initialization, each row's out-location editability is reapplied from its
        // out-warehouse.
        for (int i = 0; i < entryRowCount; i++) {
            String location = "outlocation";
            this.updateEnableLocation(location, (DynamicObject) this.getModel().getValue("outwarehouse", i), i);
        }
    }

    /**
     * 根据赠品切换，修改价格与金额字段的可编辑性，是否为赠品，为是时价格与金额不可编辑；否时可编辑。
     *
     * @param isPresent
     *            是否赠品
     * @param rowIndex
     *            行标
     */
    private void initPriceField(boolean isPresent, int rowIndex) {
        IFormView view = this.getView();
        // Gift rows lock price and amount; non-gift rows unlock them.
        boolean isEnable = !isPresent;
        view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] {"price"});
        view.setEnable(Boolean.valueOf(isEnable), rowIndex, new String[] {"amount"});
    }

    /**
     * 分录的可编辑性
     *
     * @param row
     */
    @Override
    protected void setBillEntryEnable(RowDataEntity row) {
        super.setBillEntryEnable(row);
        DynamicObject dynamicObject = row.getDataEntity();
        Boolean isPresent = dynamicObject.getBoolean("isfreegift");
        int rowIndex = row.getRowIndex();
        // 赠品
        this.initPriceField(isPresent, rowIndex);
        // 物料字段的可编辑性
        DynamicObject stockMaterial = dynamicObject.getDynamicObject("material");
        // Rows without a material get only the price rule above; their lot and location
        // editability is left as set elsewhere.
        if (stockMaterial == null) {
            return;

        }
        boolean enableLot = stockMaterial.getBoolean("enablelot");
        Object org = this.getModel().getValue("org");
        // Out-lot fields follow the material's enablelot; in-lot fields additionally need an
        // in-organization.
        getView().setEnable(Boolean.valueOf(enableLot), rowIndex, new String[] {"lotnumber", "lot"});
        getView().setEnable(Boolean.valueOf(enableLot && org != null), rowIndex, new String[] {"inlotnumber", "inlot"});
        DynamicObject warehouse = dynamicObject.getDynamicObject("outwarehouse");
        // Out-location is editable only when the row's out-warehouse has locations open.
        boolean isOpenLocation = warehouse != null && warehouse.getBoolean("isopenlocation");
        getView().setEnable(Boolean.valueOf(isOpenLocation), rowIndex, new String[] {"outlocation"});
    }

    // 分录行的可编辑性是否由引用设置
    @Override
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        super.setBillEntryEnable4IsDraw(row, isDraw);
        IFormView view = this.getView();
        int index = row.getRowIndex();
        // Drawn rows lock the gift flag; rows not drawn keep whatever the base class set.
        if (isDraw) {
            view.setEnable(Boolean.valueOf(!isDraw), index, new String[] {"isfreegift"});
        }
    }

    // 是否赠品值改变
    private void changeIsPresent(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        boolean isPresent = (Boolean) newValue;
        this.initPriceField(isPresent, rowIndex);
        // 赠品，单价为零，金额为零
        if (isPresent) {
            model.setValue("price", Constants.ZERO, rowIndex);
            model.setValue("amount", Constants.ZERO, rowIndex);
        }
    }

    // 转出库存状态值改变
    private void changeOutinvstatus(Object newValue, int rowIndex) {
        if (newValue == null) {
            return;
        }
        IDataModel bill = this.getModel();
        DynamicObject dynewValue = (DynamicObject) newValue;
        // Copies the new out-status into "invstatus" when its master id matches a status in the
        // current scheme's status entries, e.g. an out-status with master 10 is copied if the
        // scheme lists master 10.
        String masterid = String.valueOf(dynewValue.get("masterid"));
        if (masterid != null) {
            DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
            DynamicObjectCollection invstatusentry = scheme.getDynamicObjectCollection("invstatusentry");
            for (DynamicObject dynamicObject : invstatusentry) {
                DynamicObject invstatus = dynamicObject.getDynamicObject("invstatus");
                String smasterid = String.valueOf(invstatus.get("masterid"));
                if (masterid.equals(smasterid)) {
                    this.getModel().setValue("invstatus", newValue, rowIndex);
                }
            }
        }
    }

    // 转出库存类型值改变
    private void changeOutinvtype(PropertyChangedArgs e, Object newValue, int rowIndex) {
        // The base handler runs first; then, as for statuses, the new out-type is copied into
        // "invtype" when its master id matches a type in the scheme's type entries.
        super.propertyChanged(e);
        if (newValue == null) {
            return;
        }
        IDataModel bill = this.getModel();
        DynamicObject dynewValue = (DynamicObject) newValue;
        String masterid = String.valueOf(dynewValue.get("masterid"));
        if (masterid != null) {
            DynamicObject scheme = (DynamicObject) bill.getValue("invscheme");
            DynamicObjectCollection invtypeentry = scheme.getDynamicObjectCollection("invtypeentry");
            for (DynamicObject dynamicObject : invtypeentry) {
                DynamicObject invtype = dynamicObject.getDynamicObject("invtype");
                String smasterid = String.valueOf(invtype.get("masterid"));
                if (masterid.equals(smasterid)) {
                    this.getModel().setValue("invtype", newValue, rowIndex);
                }
            }
        }
    }

    /**
     * 新增记录
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // 调入组织
        DynamicObject org = (DynamicObject) this.getModel().getValue(this.getTransInOrgKey());
        // New rows get warehouse and owner editable only with an in-organization, and lot and
        // location fields locked until a material or warehouse unlocks them through the other
        // handlers.
        if ("billentry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                this.getView().setEnable(Boolean.valueOf(org != null), row.getRowIndex(), new String[] {"warehouse", "owner"});
                this.getView().setEnable(Boolean.FALSE, row.getRowIndex(), new String[] {"lotnumber", "inlotnumber", "inlot", "outlocation", "location"});
            }
        }
    }

    /**
     * 调入批号去空格
     *
     * @param row
     */
    private void relInLotNumberSpace(int row) {
        DynamicObject dynamicObject = getModel().getEntryRowEntity("billentry", row);
        String lotnumber = dynamicObject.getString("inlotnumber");
        if (lotnumber != null) {
            // 全角空格转半角
            lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
            this.setValue("inlotnumber", lotnumber, row, false);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        // Each grid binding re-checks lot editability without resetting values; messages are
        // discarded, though rows whose material lacks inventory info still lose it.
        multiInLot4Enable(new ArrayList<>(), entryRowCount, false);
    }
}
