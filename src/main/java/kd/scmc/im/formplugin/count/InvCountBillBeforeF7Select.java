/*
 * Narrows the list a user sees when opening a lookup on an inventory count bill, with the rule
 * chosen by the name of the edited field. beforeF7Select reads the field name, the list show
 * parameter and the header org, then passes control to one handler per field group. Each handler
 * reads header or entry-row values from the view's model and either writes a filter into the show
 * parameter, cancels the event, or leaves the list as it is. Operator and operator-group lookups
 * share queries that resolve operator group ids by org and by user. The group type for those
 * queries comes from the entity's org property or from the app's org function.
 */
package kd.scmc.im.formplugin.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class InvCountBillBeforeF7Select {
    private IFormView view=null;
    /**
     * Holds the view's model; every getModel call overwrites it.
     */
    private IDataModel model;
    public InvCountBillBeforeF7Select(IFormView view){
        this.view=view;
    }
    /**
     * Fields not named in the switch fall to default, so their lookup opens with no added filter.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The header org is read before dispatch for every field, but only the owner and warehouse
        // handlers use it.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        int rowIndex = e.getRow();
        switch (key) {
            case "material":
                // The warehouse-setup rule for materials is applied by the helper, keyed on this
                // row's "warehouse" field.
                MaterialWhRelationHelper.addWarehouseSetupFilter( e, showParameter, getModel(), "warehouse");
                break;
            case "unit":
                beforeUnit(showParameter, getModel(), rowIndex);
                break;
            case "operator":
            // All three person fields share the same operator filter, so changing that handler
            // changes all three lookups.
            case "checker":
            case "checker2nd":
                handleOperatorF7SelectEvent(showParameter);
                break;
            case "operatorgroup":
                handleOperatorGroupF7SelectEvent(showParameter);
                break;
            case "owner":
                handleOwnerF7SelectEvent(showParameter, org, rowIndex);
                break;
            case "warehouse":
                handleWarehouseF7SelectEvent( showParameter, org, getModel(), e);
                break;
            case "location":
                handleLocationF7SelectEvent(e, showParameter, rowIndex);
                break;
            case "lot":
                beforeLotSelectF7(rowIndex, e, key);
                break;
            case "configuredcode":
            case "tracknumber":
                beforeTrackNumOrConfigCode(showParameter, rowIndex, key);
                break;
            default:
                break;
        }
    }
    /**
     * For configuredcode the filter depends on the row's material; for tracknumber a fixed filter
     * is used that does not depend on the row.
     */
    private void beforeTrackNumOrConfigCode(ListShowParameter showParameter, int rowIndex, String field) {
        QFilter qFilter = null;
        if(field.equalsIgnoreCase("configuredcode")){
            Object value = getModel().getValue("material", rowIndex);
            if (value != null) {
                DynamicObject material = (DynamicObject)value;
                // The master material id is read through the "masterid.id" path, not from the
                // material's own id.
                Object materialId = material.get("masterid.id");
                qFilter = InvBillHelper.getConfigureCodeFilter( materialId);
            }
        } else {
            qFilter = InvBillHelper.getTrackNumberFilter();
        }
        // This replaces the list's filter. When a configuredcode row has no material, qFilter is
        // still null here and null is what gets set.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Hands the whole bill and the edited entry row to the lot helper, which sets the lot filter
     * on the event itself.
     */
    private void beforeLotSelectF7(int rowIndex, BeforeF7SelectEvent e, String fieldKey) {
        IDataModel bill = getModel();
        DynamicObject dynamicObject = bill.getDataEntity();
        DynamicObject selectEntry = bill.getEntryRowEntity("billentry", rowIndex);
        // fieldKey always comes from the "lot" case of the switch, so the path is "billentry.lot".
        String lotidField = "billentry"+ '.' + fieldKey;
        LotMainFileHelper.setLotMainfFileF7Filter(e,dynamicObject,selectEntry,lotidField);
    }

    /**
     * Limits units to the ids that BaseDataServiceHelper returns for the row's master material and
     * base unit. A missing material or base unit sends 0 for that id. For example, master id 100
     * with base unit 7 asks for units tied to 100 and 7, and the list keeps only those ids.
     */
    private void beforeUnit(ListShowParameter showParameter, IDataModel bill, int rowIndex) {
        Long masterMaterialId = 0L;
        Object material = bill.getValue("material", rowIndex);
        if (material instanceof DynamicObject) {
            // When a material is set, its "masterid" reference must also be set, and its primary
            // key must be a Long.
            DynamicObject masterid = ((DynamicObject) material).getDynamicObject("masterid");
            masterMaterialId = (Long) masterid.getPkValue();
        }
        // 原始单位
        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
        Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.FALSE);
        QFilter qFilter = new QFilter("id", QCP.in, unitIds);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * A row without a warehouse shows a tip and cancels the event, so the location list does not
     * open. Otherwise the helper's location filter for that warehouse is used.
     */
    private void handleLocationF7SelectEvent(BeforeF7SelectEvent e,  ListShowParameter showParameter, int rowIndex) {
        DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse", rowIndex);
        if (warehouse == null) {
            view.showTipNotification(
                    CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
            e.setCancel(true);
            return;
        }
        QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
        showParameter.getListFilterParameter().setFilter(qFilter1);
    }
    /**
     * Converts each row's "location" primary key to Long by way of its string form. Each row must
     * carry a location whose key parses as a long. A null or empty collection gives an empty list.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol){
        List<Long> Ids = new ArrayList();
        if(locationCol!=null&&locationCol.size()!=0){
            for (DynamicObject locDym : locationCol){
                DynamicObject location = locDym.getDynamicObject("location");
                Ids.add(Long.valueOf(String.valueOf(location.getPkValue())));
            }
        }else{
            return Ids;
        }
        return Ids;
    }
    /**
     * Reads the billentry current row, not the event's row, for the data-control isolation filter.
     * When the helper returns no filter, it falls back to the warehouses whose initialization is
     * finished for the header org, so org must be set on that path.
     */
    private void handleWarehouseF7SelectEvent( ListShowParameter showParameter,
                                               DynamicObject org, IDataModel bill , BeforeF7SelectEvent e) {
        String formId = getModel().getDataEntityType().getName();
        int rowIdx = bill.getEntryCurrentRowIndex("billentry");
        DynamicObject entity = bill.getEntryRowEntity("billentry", rowIdx);
        QFilter qFilter =  WareHouseIsolateHelper.getWarehouseIsolateQFilterByDataCtrl(entity, formId, e.getProperty().getName() );
        if (null != qFilter){
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            Long[] allFinishInitWarehouseIDs = WarehouseHelper.getAllFinishInitWarehouseIDs((Long) org.getPkValue());
            showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, allFinishInitWarehouseIDs));
        }
    }

    /**
     * Customer and supplier owner types get no extra filter. Other types are limited to owners for
     * the org and bill type; without either, or with an empty owner list, the list stays unfiltered.
     */
    private void handleOwnerF7SelectEvent(ListShowParameter showParameter, DynamicObject org, int rowIndex) {
        DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
        ArrayList<Object> array = new ArrayList<>();
        DynamicObject rowData = getModel().getEntryRowEntity("billentry", rowIndex);
        // The switch below runs on a String, so a null ownertype throws NullPointerException.
        String ownerType = rowData.getString("ownertype");
        switch (ownerType) {
            case "bd_customer":
            case "bd_supplier":
                break;
            default:
                if (org == null || billType == null) {
                    break;
                }
                // The org and bill type primary keys are cast to Long for the owner lookup.
                array = OwnerHelper.getOwners((Long) org.getPkValue(), (Long) billType.getPkValue());
                if (array.size() != 0) {
                    QFilter ownerFilter = new QFilter("id", QCP.in, array);
                    showParameter.getListFilterParameter().setFilter(ownerFilter);
                }
        }
    }

    /**
     * Reads the model from the view on each call, so callers always see the current model.
     */
    private IDataModel getModel() {
        model = view.getModel();
        return model;
    }

    /**
     * With no header operator, the list is limited to id 0. Otherwise the operator is reloaded
     * from bd_operator, and the primary key of its "operatorid" reference selects the groups
     * allowed through getOperatorGroupByUser.
     */
    private void handleOperatorGroupF7SelectEvent(ListShowParameter showParameter) {
        DynamicObject operator = (DynamicObject) getModel().getValue("operator");
        if (operator == null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, 0));
        } else {
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
            QFilter qFilter = new QFilter("id", QCP.in, getOperatorGroupByUser((Long) operator.getDynamicObject("operatorid").getPkValue()));
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * With no org, the filter compares property "1" to 2. Otherwise the app parameter
     * foperatorgroupisolate, read for the form and org, chooses between a user-based rule and an
     * org-based rule.
     */
    private void handleOperatorF7SelectEvent(ListShowParameter showParameter) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("1", QCP.equals, 2));
        } else {
            long userId = UserServiceHelper.getCurrentUserId();
            String formId = getModel().getDataEntityType().getName();
            Map<String, Object> customParas = showParameter.getCustomParams();
            // The source form id replaces the bill's own form id only when both sourceformid and
            // orgViewType are present in the custom parameters.
            if (customParas != null && customParas.get("sourceformid") != null ) {
                if ( customParas.get("orgViewType") != null){
                    formId = (String)customParas.get("sourceformid");
                }
            }
            Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(formId, (Long) org.getPkValue(), "foperatorgroupisolate");
            // Only a Boolean true turns on isolation; null or any other value takes the org-based
            // branch.
            if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
                QFilter qFilter1 = OperatorGroupHelper.getOperatorGroupByUserForAll(userId, org);
                QFilter qFilter2 = new QFilter("opergrptype", QCP.equals, getOperatorGroupType());
                QFilter qFilter3 = new QFilter("invalid", QCP.equals, InvalidEnum.NO.getValue());
                // The inventory-group type, the not-invalid condition and the user's groups from
                // OperatorGroupHelper are joined with and into a single filter.
                showParameter.getListFilterParameter().setFilter(qFilter2.and(qFilter3).and(qFilter1));
            } else {
                QFilter qFilter1 = new QFilter("operatorgrpid", QCP.in, getOperatorGroupByOrg(((Long) org.getPkValue()).longValue()));
                QFilter qFilter2 = new QFilter("opergrptype", QCP.equals, getOperatorGroupType());
                QFilter qFilter3 = new QFilter("invalid", QCP.equals, InvalidEnum.NO.getValue());
                // This branch sets three separate filters, taking the group ids from
                // getOperatorGroupByOrg for the header org.
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(new QFilter[]{qFilter1, qFilter2, qFilter3}));
            }
        }
    }

    /**
     * Always returns the inventory group type, whatever the org function is.
     */
    private String getOperatorGroupType() {
        return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
    }

    /**
     * Collects the operatorgrpid of each bd_operator row that matches three filters: the user's
     * operatorid, the group type for the org function, and a group among the header org's groups.
     * A null or empty result gives an empty list. The header org must be set, because its primary
     * key is unboxed.
     */
    private ArrayList<Long> getOperatorGroupByUser(long userID) {
        String formId = getModel().getDataEntityType().getName();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("operatorid", QCP.equals, Long.valueOf(userID));
        // getOperatorGroupType returns null for org functions other than "02", "03" and "05", so
        // the type condition then compares to null.
        QFilter qFilter2 = new QFilter("opergrptype", QCP.equals, getOperatorGroupType( formId, this.getOrgViewType()));
        qFilter2.and(new QFilter("invalid", QCP.equals, "0"));
        QFilter qFilter3 = new QFilter("operatorgrpid", QCP.in, getOperatorGroupByOrg(((Long) org.getPkValue()).longValue()));
        Map<Object,DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (map != null && map.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add(Long.valueOf(((DynamicObject) list.get(i)).getLong("operatorgrpid")));
            }
        }
        return operatorGroupList;
    }

    /**
     * Reads the org function set on the entity's "org" property in metadata. The cast requires
     * that property to be an org field.
     */
    private String getOrgViewType() {
        String orgViewType = null;
        String formId = getModel().getDataEntityType().getName();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        OrgProp org = (OrgProp) dataEntityType.getProperty("org");
        orgViewType = org.getOrgFunc();
        return orgViewType;
    }

    /**
     * An empty or null orgFunc falls back to the org function of the form's app. "02" maps to the
     * purchase group type, "03" to sale and "05" to inventory, and any other code returns null.
     * For example, an entity whose org property has no function, in an app whose function is "05",
     * yields the inventory group type.
     */
    private String getOperatorGroupType(String formId,String orgFunc) {
        if (orgFunc == null || orgFunc.isEmpty()) {
            FormConfig formConfig = FormMetadataCache.getFormConfig( formId);
            AppInfo appInfo = AppMetadataCache.getAppInfo(formConfig.getAppId());
            orgFunc = appInfo.getOrgFunc();
        }
        String operatorGrpType = null;
        if ("02".equals(orgFunc)) {
            operatorGrpType = OperatorGrpTypeEnum.PURCHASEGRP.getValue();
        } else if ("03".equals(orgFunc)) {
            operatorGrpType = OperatorGrpTypeEnum.SALEGRP.getValue();
        } else if ("05".equals(orgFunc)) {
            operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue();
        }
        return operatorGrpType;
    }

    /**
     * Returns the primary keys of the bd_operatorgroup records that pass four filters: the
     * base-data control filter for the org, the group type for the org function, enabled groups,
     * and an enabled operator in the group's entries.
     */
    private ArrayList<Long> getOperatorGroupByOrg(long orgID) {
        String formId = getModel().getDataEntityType().getName();
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", Long.valueOf(orgID));
        QFilter qFilter2 = new QFilter("operatorgrouptype", QCP.equals, this.getOperatorGroupType( formId ,getOrgViewType()) );
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter operatorFilter = new QFilter("entryentity.operator.enable", QCP.equals, "1");
        Map<Object,DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{qFilter1, qFilter2, enableFilter, operatorFilter});
        if (map != null && map.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add((Long) ((DynamicObject) list.get(i)).getPkValue());
            }
        }
        return operatorGroupList;
    }

}
