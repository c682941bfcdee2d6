/*
 * Builds the list filters for the base-data pickers (F7) shared by the transfer bills, one call
 * per picker opening on the view passed to the constructor. beforeF7Select dispatches on the field
 * key to a per-field method. That method reads org, owner-type, warehouse, material or type values
 * from the view's data model, then sets a QFilter on the picker's list parameter or cancels the
 * event when a prerequisite value is empty. Owner, keeper, warehouse and location fields share
 * template methods that differ only in which model field supplies the org or warehouse. Some
 * pickers throw a business exception when bill type, business type or line type is missing, so
 * those header values must be entered before the pickers that depend on them.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <h3>功能描述</h3><br><p>
 * 单据：调拨申请单、调出单、调入单、直接调拨单<br>
 * 功能：实现这些单据共同的F7过滤，减少重复维护
 * </p>
 */

public class TransBillCommonBeforeF7SelectListener implements BeforeF7SelectListener {


    /**
     * Form view whose data model every filter method reads; it is assigned only in the
     * constructor.
     */
    private IFormView view =null;

    /**
     * Material property path used by beforeSelectMaterial to keep only VMI-enabled master
     * materials when the business type's domain is "6".
     */
    private static final String MASTERID_ENABLEVMI = "masterid.enablevmi";

    public TransBillCommonBeforeF7SelectListener(IFormView view) {

        this.view = view;
    }

    /**
     * Each call goes through the view, so filters read the model's values as they are at the
     * moment the picker opens.
     */
    public IDataModel getModel(){
        return view.getModel();
    }

    public IFormView getView(){
        return view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // The property name is the field key: it drives the switch, and for lot it also becomes
        // part of the property path handed to the lot helper.
        String fieldKey = e.getProperty().getName();
        // This cast is made for every field, but only the configured-code and track-number branch
        // uses this local; the other handlers fetch and cast the show parameter themselves.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        switch (fieldKey) {
            // Both keys share one handler, and that handler always passes "owner" as the owner
            // key, so transitowner gets the same transit owner merging as owner.
            case "owner" :
            case "transitowner" :
                beforeSelectOwner(e);
                break;
            case "inowner" :
                beforeSelectInOwner(e);
                break;
            case "outowner" :
                beforeSelectOutOwner(e);
                break;
            case "keeper" :
                beforeSelectKeeper(e);
                break;
            case "outkeeper" :
                beforeSelectOutKeeper(e);
                break;
            case "org" :
                beforeSelectOrg(e);
                break;
            case "outorg" :
                beforeSelectOutOrg(e);
                break;
            case "inorg" :
                beforeSelectInOrg(e);
                break;
            case "warehouse" :
                beforeSelectWarehouse(e);
                break;
            case "inwarehouse" :
                beforeSelectInWarehouse(e);
                break;
            case "outwarehouse" :
                beforeSelectOutWarehouse(e);
                break;
            case "location" :
                beforeSelectLocation(e);
                break;
            case "inlocation" :
                beforeSelectInLocation(e);
                break;
            case "outlocation" :
                beforeSelectOutlocation(e);
                break;
            case "unit" :
                beforeSelectUnit(e);
                break;
            case "material" :
                beforeSelectMaterial(e);
                break;
            case "lot" :
                beforeSelectLot( e , fieldKey);
                break;
            case "biztype" :
                beforeSelectBiztype(e);
                break;
            case "linetype" :
                beforeLineType(e, this.getModel().getDataEntityType().getName());
                break;
            case "configuredcode" :
            // Unlike the other entry-level handlers, which read the billentry current row, this
            // branch takes the row index from the event.
            case "tracknumber" :
                // 配置代码未录入物料时使用空过滤器
                beforeTrackNumOrConfigCode( showParameter,  e.getRow(),  fieldKey );
                break;
            default:
                break;
        }

    }

    /**
     * 配置代码和跟踪号
     * @param showParameter
     * @param rowIndex
     * @param field
     */
    private void beforeTrackNumOrConfigCode(ListShowParameter showParameter, int rowIndex, String field) {

        // Stays null when a configured code is picked on a row with no material, and is set on the
        // list as is.
        QFilter qFilter = null;
        if ( field.equalsIgnoreCase("configuredcode") ) {
            Object value = getModel().getValue("material" , rowIndex );
            if ( value != null ) {
                DynamicObject material = (DynamicObject)value;
                // The configured-code filter is keyed by the material's master id, so every
                // material sharing one master gets the same code list.
                qFilter = InvBillHelper.getConfigureCodeFilter( material.get("masterid.id") );
            }
        }else {
            // The track-number filter does not depend on the row or its material.
            qFilter = InvBillHelper.getTrackNumberFilter();
        }

        showParameter.getListFilterParameter().setFilter( qFilter );
    }

    /**
     * 按货主类型过滤货主
     *
     * @param e
     */
    public void beforeSelectOwner(BeforeF7SelectEvent e) {

        int rowIndex = e.getRow();
        // Owner type is read from the event's row; commonOnwerFilter uses it to choose between org
        // owners, VMI suppliers or no filter.
        String type = (String) getModel().getValue("ownertype", rowIndex);
        DynamicObject org = null;
        // 调拨申请单按调出组织过滤货主，其他单据按调入组织过滤
        String entityId = ( (ItemClassEdit) e.getSource() ).getView().getEntityId();
        boolean isTransApplyBill = "im_transapply".equals( entityId );
        String billEntryOrg =  isTransApplyBill ? "outorg" : "inorg" ;
        // Bills that lack the chosen org field fall back to the header "org"; billEntryOrg is
        // still passed on, and it is only used to name the field in the tip message.
        if ( MetaDataHelper.isExistField(getModel(), billEntryOrg) ){
            org = (DynamicObject) getModel().getValue( billEntryOrg );
        }else {
            org = (DynamicObject) getModel().getValue("org");
        }

        // The key "owner" lets getTransitOwnerList merge both orgs' owners on an outbound bill in
        // transit.
        commonOnwerFilter( e, org, type, "owner" , billEntryOrg);
    }

    public void beforeSelectInOwner(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("inownertype", rowIndex);
        DynamicObject org = null;
        // Falls back to the header "org" when the bill has no "inorg" field.
        if ( MetaDataHelper.isExistField( getModel(), "inorg" )){
            org = (DynamicObject) getModel().getValue("inorg");
        }else{
            org = (DynamicObject) getModel().getValue("org");
        }

        // getTransitOwnerList only reacts to "owner" and "outowner", so the in-owner list is
        // always the single org's owners.
        commonOnwerFilter( e, org, type, "inowner" , "inorg" );
    }

    public void beforeSelectOutOwner(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("outownertype", rowIndex);
        DynamicObject org = null;
        // Falls back to the header "org" when the bill has no "outorg" field.
        if ( MetaDataHelper.isExistField( getModel(), "outorg" )){
            org = (DynamicObject) getModel().getValue("outorg");
        }else{
            org = (DynamicObject) getModel().getValue("org");
        }

        // On "im_transinbill" with transit "B", this key merges the owners of both orgs.
        commonOnwerFilter( e, org, type, "outowner" , "outorg" );
    }

    /**
     * 按保管者类型过滤保管者
     *
     * @param e
     */
    public void beforeSelectKeeper(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("keepertype", rowIndex);
        // Keeper reads the header "org" directly, without checking the field exists.
        DynamicObject org = (DynamicObject) getModel().getValue("org");

        commonKeeperFilter( e, org, type, "keeper" );
    }

    public void beforeSelectInKeeper(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("inkeepertype", rowIndex);
        DynamicObject org = null;

        // Same fallback as the owner handlers: use "inorg" if the bill has it, otherwise the
        // header "org".
        if ( MetaDataHelper.isExistField(getModel(), "inorg") ){
            org = (DynamicObject) getModel().getValue("inorg");
        }else{
            org = (DynamicObject) getModel().getValue( "org" );
        }

        commonKeeperFilter( e, org, type, "keeper" );
    }

    public void beforeSelectOutKeeper(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        String type = (String) getModel().getValue("outkeepertype", rowIndex);
        DynamicObject org = null;
        // Falls back to the header "org" when the bill has no "outorg" field.
        if ( MetaDataHelper.isExistField(getModel(), "outorg") ){
            org = (DynamicObject) getModel().getValue("outorg");
        }else{
            org = (DynamicObject) getModel().getValue( "org" );
        }
        // In commonKeeperFilter the org only gates the filter; the org ids themselves come from
        // getFilterByFormId.
        commonKeeperFilter( e, org, type, "outkeeper" );
    }

    /**
     * 货主过滤模板方法
     *
     * @param e
     * @param orgValue
     * @param type
     * @param owner
     * @param billEntryOrg
     */
    private void commonOnwerFilter(BeforeF7SelectEvent e, DynamicObject orgValue, String type, String owner, String billEntryOrg ) {

        // Both the org and the owner type are needed. Otherwise the event is cancelled, after a
        // tip that names the org field when the field exists on this bill.
        if (orgValue != null && !StringUtils.isEmpty(type)) {

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Business type is read from the data entity and only matters for the supplier owner
            // type.
            DynamicObject bizType = getModel().getDataEntity().getDynamicObject( "biztype" );

            switch (type) {
                case "bos_org":
                    //获取货主列表
                    QFilter ownerFilter = null;
                    // The owner list holds the org's owners plus its settlement company; a bill in
                    // transit lists the owners of both orgs.
                    List<Object> ownerList = getTransitOwnerList(owner, view.getEntityId());
                    // Null means no transit case applies, so the list is the owners of the single
                    // org passed in.
                    if (ownerList == null) {
                        ownerList = getOwnerList(orgValue);
                    }
                    // Example: org owners [1, 2] and settlement company 9 give the filter id in
                    // [1, 2, 9].
                    ownerFilter = new QFilter("id", "in", ownerList);
                    showParameter.getListFilterParameter().setFilter(ownerFilter);
                    break;
                case "bd_supplier":
                    // 供应商VMI寄售货主，只过滤有VMI的供应商
                    if ( bizType !=null && "6".equals( bizType.get("domain") ) ) {
                        // Suppliers are limited to VMI-enabled ones only when the business type's
                        // domain is "6"; any other domain leaves the supplier list unfiltered.
                        QFilter f = new QFilter("enablevmi", "=" , Boolean.TRUE);
                        showParameter.getListFilterParameter().setFilter(f);
                    }
					break;
                default:
                    // 其他货主类型不设置过滤
                    break;
            }

        } else {
            // If billEntryOrg is not a property of this bill, no tip is shown, but the picker is
            // still cancelled.
            IDataEntityProperty orgProp = this.getModel().getDataEntityType().findProperty( billEntryOrg );
            if ( orgProp != null ) {
                view.showTipNotification(ResManager.loadKDString("请选择{0}。","IM-W-068466",
                        "scmc-im-business",new Object[]{orgProp.getDisplayName()}));
            }
            e.setCancel(true);
        }
    }

    /**
     * Returns null unless a transit case applies: an outbound bill with transit "A" for the owner
     * field, or an inbound bill with transit "B" for the outowner field. Field roles differ per
     * form: on "im_transoutbill" the out org is "org" and the in org is "inorg"; on
     * "im_transinbill" the out org is "outorg" and the in org is "org".
     */
    private List<Object> getTransitOwnerList( String owner , String formId ) {

        List<Object> ownerList =null;
        if ( "im_transoutbill".equals(  formId )) {

            if ("A".equals(this.getModel().getValue("transit")) && "owner".equals(owner)) {
                DynamicObject outOrg =  (DynamicObject)getModel().getValue("org");
                DynamicObject inOrg = (DynamicObject)getModel().getValue("inorg");

                ArrayList<Object> outOrgIds = getOwnerList(outOrg);
                ownerList = getOwnerList(inOrg);
                // getOwnerList builds a new list on every call, so appending the out-org owners
                // changes nothing else. An owner of both orgs appears twice, which an "in" filter
                // tolerates.
                ownerList.addAll(outOrgIds);
            }
        }else if (  "im_transinbill".equals(  formId ) ) {
            if ("B".equals(this.getModel().getValue("transit")) && "outowner".equals(owner)) {
                DynamicObject outOrg =  (DynamicObject)getModel().getValue("outorg");
                DynamicObject inOrg = (DynamicObject)getModel().getValue("org");

                ArrayList<Object> outOrgIds = getOwnerList(outOrg);
                ownerList = getOwnerList(inOrg);
                // Same merge as above: in-org owners first, then out-org owners.
                ownerList.addAll(outOrgIds);
            }
        }

        return ownerList;
    }

    /**
     * 保管者过滤模板方法
     *
     * @param e
     * @param orgValue
     * @param type
     * @param keeper
     */
    private void commonKeeperFilter(BeforeF7SelectEvent e, DynamicObject orgValue, String type, String keeper) {
        // Only the bos_org keeper type gets a filter; any other non-empty type opens unfiltered,
        // and a missing org or type cancels silently.
        if (orgValue != null && !StringUtils.isEmpty(type)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            String formId = getModel().getDataEntityType().getName();

            switch (type) {
                case "bos_org":
                    // 按调出、调入组织过滤保管者
                    QFilter orgFilter = getFilterByFormId(formId);
                    showParameter.getListFilterParameter().setFilter(orgFilter);
                    break;
                default:
                    // 其他保管者类型不设置过滤
                    break;
            }
        } else {
            e.setCancel(true);
        }
    }

    /**
     * 根据库存管理组织字段设置保管者过滤
     * @param formId
     * @return
     */
    private QFilter getFilterByFormId(String formId) {
        // Collects the out and in org ids and skips a null or equal second org. Example: out 100
        // and in 200 give [100, 200]; both 100 give [100]. For any other form id the list stays
        // empty.
        ArrayList<Long> orgIds = new ArrayList<>(10);
        if ("im_transoutbill".equals( formId ) ) {

            DynamicObject outOrg =  (DynamicObject)getModel().getValue("org");
            DynamicObject inOrg = (DynamicObject)getModel().getValue("inorg");
            if (outOrg != null) {
                orgIds.add((Long) outOrg.getPkValue());
            }
            // Equality check keeps a single entry when the in org equals the out org.
            if (inOrg != null && !inOrg.equals(outOrg)) {
                orgIds.add((Long) inOrg.getPkValue());
            }
        }else if ( "im_transinbill".equals( formId ) || "im_transdirbill".equals( formId ) ) {
            DynamicObject outOrg =  (DynamicObject)getModel().getValue("outorg");
            DynamicObject inOrg = (DynamicObject)getModel().getValue("org");
            if (outOrg != null) {
                orgIds.add((Long) outOrg.getPkValue());
            }

            if (inOrg != null && !inOrg.equals(outOrg)) {
                orgIds.add((Long) inOrg.getPkValue());
            }
        }

        QFilter f1 = new QFilter("id", "in", orgIds);
        return f1;
    }

    /**
     * 库存组织按有权限且已启用的组织过滤
     *
     * @param e
     */
    public void beforeSelectOrg(BeforeF7SelectEvent e) {

        // Allowed orgs are the started inventory orgs the user has permission for, resolved for
        // this form and for the app id of the view's show parameter.
        String formid = this.getModel().getDataEntityType().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(  formid ,  this.getView().getFormShowParameter().getAppId()   ) ;
        // 添加过滤条件
        QFilter filter = new QFilter("id", "in", orgIdList);
        showParameter.getListFilterParameter().setFilter( filter );
        // Passes the custom parameter orgFuncId = "05" to the list form.
        showParameter.setCustomParam( "orgFuncId" , "05" );
    }

    /**
     * When this field is the entity's main org, the list uses the permission-and-started org ids.
     * Otherwise it uses every org that has an im_invstart record with startstatus "B". In both
     * cases the header "org" is excluded.
     */
    public void beforeSelectOutOrg(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        String orgKey = e.getProperty().getName();
        String formid = this.getModel().getDataEntityType().getName();
        // 当前字段可能是主组织，也可能不是，分两种情况过滤
        String mainOrg = this.getModel().getDataEntityType().getMainOrg();
        QFilter filter = null;

        if( orgKey.equals(mainOrg) ){
            Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(  formid , this.getView().getFormShowParameter().getAppId()  ) ;
            // 添加过滤条件
            filter = new QFilter("id", "in", orgIdList);
        } else{
            // Loads cached im_invstart records with startstatus "B" and collects their org ids;
            // records without an org are skipped.
            QFilter qFilter = new QFilter("startstatus", "=", "B");
            Map<Object, DynamicObject> tempInvAccs = BusinessDataServiceHelper
                    .loadFromCache("im_invstart", "id,org,startdate", new QFilter[]{qFilter});
            List<Object> orgIds = new ArrayList<>(tempInvAccs.size());
            for(DynamicObject tempInvAcc: tempInvAccs.values()){
                DynamicObject org = tempInvAcc.getDynamicObject("org");
                if(org!=null){
                    orgIds.add(org.getPkValue());
                }
            }
            // When no record qualifies, no id-in filter is built and only the exclusion below can
            // apply.
            if( !orgIds.isEmpty() ){
                filter = new QFilter("id", "in", orgIds);
            }
        }

        // Excludes the header org. Example: allowed [1, 2, 3] with header org 2 lists only 1 and
        // 3. With no allowed list and no header org, the filter stays null and is set as null.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if( org!=null ){
            if(filter!=null){
                filter.and("id","!=",org.getPkValue());
            }else{
                filter = new QFilter("id","!=",org.getPkValue());
            }
        }
        showParameter.getListFilterParameter().setFilter(filter);
    }

    public void beforeSelectInOrg(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        String orgKey = e.getProperty().getName();
        String formid = this.getModel().getDataEntityType().getName();
        // 当前字段可能是主组织，也可能不是，分两种情况过滤
        String mainOrg = this.getModel().getDataEntityType().getMainOrg();
        QFilter filter = null;

        // Same two-way choice as beforeSelectOutOrg: the permission list for the main org, the
        // started-inventory org list otherwise.
        if ( orgKey.equals( mainOrg ) ) {
            Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(  formid , this.getView().getFormShowParameter().getAppId()  ) ;
            // 添加过滤条件
            filter = new QFilter("id", "in", orgIdList);
        } else {
            QFilter qFilter = new QFilter("startstatus", "=", "B");
            Map<Object, DynamicObject> tempInvAccs = BusinessDataServiceHelper
                    .loadFromCache("im_invstart", "id,org,startdate", new QFilter[]{qFilter});
            List<Object> orgIds = new ArrayList<>(tempInvAccs.size());
            for(DynamicObject tempInvAcc: tempInvAccs.values()){
                DynamicObject org = tempInvAcc.getDynamicObject("org");
                if(org!=null){
                    orgIds.add(org.getPkValue());
                }
            }
            if( !orgIds.isEmpty() ){
                filter = new QFilter("id", "in", orgIds);
            }
        }

        // Excludes the header org, chaining onto the id-in filter when there is one.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if( org!=null ){
            if(filter!=null){
                filter.and("id","!=",org.getPkValue());
            }else{
                filter = new QFilter("id","!=",org.getPkValue());
            }
        }
        // Unlike the out-org picker, a null filter is not set here.
        if( filter != null ){
            showParameter.getListFilterParameter().setFilter(filter);
        }
        // Passes the same orgFuncId custom parameter as the header org picker.
        showParameter.setCustomParam( "orgFuncId" , "05" );
    }


    /**
     * 仓库F7过滤模板方法
     *
     * @param e
     */
    public void beforeSelectWarehouse(BeforeF7SelectEvent e) {

        IDataModel model = this.getModel();
        // Despite the local name, this is the header "org".
        DynamicObject inOrg = (DynamicObject) model.getValue("org");

        commonWareHouseFilter( inOrg, e );

    }

    public void beforeSelectInWarehouse(BeforeF7SelectEvent e) {

        IDataModel model = this.getModel();
        DynamicObject inOrg = (DynamicObject) model.getValue("inorg");

        commonWareHouseFilter( inOrg, e );
    }

    public void beforeSelectOutWarehouse(BeforeF7SelectEvent e) {

        IDataModel model = this.getModel();
        DynamicObject outOrg = (DynamicObject) model.getValue("outorg");

        commonWareHouseFilter( outOrg, e );

    }

    private void commonWareHouseFilter(DynamicObject org, BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // With no org the picker is cancelled, so the org must be entered before any warehouse.
        if (CommonUtils.isNull(org)) { //当前库存组织为空
            e.setCancel(true);
        } else {
            String formId = this.getModel().getDataEntityType().getName();
            IDataModel bill = this.getModel();
            // The row comes from the billentry current row, not the event. It is handed to the
            // helper with the org id, form id and field key, and the helper builds the warehouse
            // filter.
            int rowIdx = bill.getEntryCurrentRowIndex("billentry");
            DynamicObject row = bill.getEntryRowEntity("billentry", rowIdx);
            // 仓库过滤逻辑处理在帮助类中
            WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl( org.getLong("id"), showParameter, formId, row, e.getProperty().getName() );
        }
    }


    /**
     * 获取库位的data
     *
     * @param e
     */
    public void beforeSelectLocation(BeforeF7SelectEvent e) {

        IDataModel model = this.getModel();
        // Each location variant reads its matching warehouse column on the billentry current row.
        int rowindex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", rowindex);

        commonLocationFilter(warehouse, e);

    }


    public void beforeSelectInLocation(BeforeF7SelectEvent e) {

        IDataModel model = this.getModel();
        int rowindex = this.getModel().getEntryCurrentRowIndex("billentry");
        // Reads the in warehouse on the billentry current row.
        DynamicObject warehouse = (DynamicObject) model.getValue("inwarehouse", rowindex);
        commonLocationFilter(warehouse, e);

    }

    public void beforeSelectOutlocation(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        int rowindex = this.getModel().getEntryCurrentRowIndex("billentry");
        // Reads the out warehouse on the billentry current row.
        DynamicObject outWh = (DynamicObject) model.getValue("outwarehouse", rowindex);

        commonLocationFilter(outWh, e);
    }

    /**
     * 库位F7过滤模板方法
     *
     * @param warehouse
     * @param e
     */
    private void commonLocationFilter(DynamicObject warehouse, BeforeF7SelectEvent e) {

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // With no warehouse the picker is cancelled; otherwise WarehouseHelper derives the
        // location filter from the warehouse.
        if (CommonUtils.isNull(warehouse)) {
            e.setCancel(true);
        } else {

            QFilter qFilter = WarehouseHelper.buildLocationQFilter( warehouse );
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    private List<Long> getLoactionIds(DynamicObjectCollection locationCol, String locationkey) {

        List<Long> ids = new ArrayList<>();
        if (!CommonUtils.isNull(locationCol) && locationCol.size() != 0) {

            for (DynamicObject locDym : locationCol) {
                DynamicObject location = locDym.getDynamicObject(locationkey);
                ids.add(Long.valueOf(location.getPkValue().toString()));
            }
            return ids;
        }
        return ids;
    }


    /**
     * 获取单位的data
     *
     * @param e
     */
    public void beforeSelectUnit(BeforeF7SelectEvent e) {

        IDataModel bill = this.getModel();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        // Stays 0 only until the material value is read below.
        Long masterMaterialId = 0l;
        // 存在物料主档字段时优先取主档物料
        Object material = bill.getValue("material", rowIndex);
        Object masterMaterial = material;
        // When billentry has a materialmasterid field, its value replaces the material. The value
        // may be a DynamicObject or a bare id, hence the instanceof branch below.
        if(  MetaDataHelper.isExistField(bill , "billentry" , "materialmasterid") ) {
            masterMaterial = bill.getValue("materialmasterid", rowIndex);
        }
        if (masterMaterial instanceof DynamicObject) {
            masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
        } else {
            masterMaterialId = (Long) masterMaterial;
        }


        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
        // 辅单位父单位从基本单位查询
        Long srcmuId = baseUnit == null ? 0l : Long.valueOf(baseUnit.getPkValue().toString());

        // The helper returns the unit ids allowed for the master material and base unit; the list
        // is limited to exactly those ids.
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.TRUE);

        QFilter qFilter = new QFilter("id", "in", unitIds);
        showParameter.getListFilterParameter().setFilter(qFilter);

    }

    /**
     * 获取物料的data
     *
     * @param e
     */
    public void beforeSelectMaterial(BeforeF7SelectEvent e) {

        IDataModel bill = this.getModel();
        DynamicObject org = (DynamicObject) bill.getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        DynamicObject billType = (DynamicObject) bill.getValue("billtype");
        // Bill type is checked before org, so a missing bill type throws even when no org is set
        // yet.
        if (billType == null) {
            throw new KDBizException(ResManager.loadKDString("请录入单据类型。","TransBillCommonBeforeF7SelectListener_0",
                    "scmc-im-formplugin",new Object[0]));
        }

        // With no org the method returns without setting any filter.
        if ( CommonUtils.isNull( org  )  ) {
            return ;
        }

        // 单据状态：审核
        QFilter qFilter = new QFilter( "masterid.status" , "=" , "C" ) ;
        // 是否启用:是
        qFilter.and( "masterid.enable" , "=" , "1" )
                .and( "status" , "=" , "C" ) // 物料状态:审核
                .and( "enable" , "=" , "1" ) ;//启用状态:是

        // Business-type rules apply only to bills with a biztype field, and then both biztype and
        // linetype must be entered.
        if ( MetaDataHelper.isExistField(bill , "biztype")){
            DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
            if (bizType == null) {
                throw new KDBizException(ResManager.loadKDString("请录入业务类型。","TransBillCommonBeforeF7SelectListener_1",
                        "scmc-im-formplugin",new Object[0]));
            }

            if ( !CommonUtils.isNull( bizType  ) ){
                DynamicObject lineType = (DynamicObject) bill.getValue("linetype");
                if (lineType == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入行类型。","TransBillCommonBeforeF7SelectListener_2",
                            "scmc-im-formplugin",new Object[0]));
                }

                // Filters come from the bill type, business type and line type ids. When the first
                // filter's value is non-null and not equal to 1, materials are limited by a SQL
                // sub-select on t_bd_mtsserviceattribute with fbasedataid equal to that value,
                // concatenated into the SQL text.
                QFilter[] qFilterByLineType = BillTypeMaterialHelper.getQFilterByLineType(
                        (Long) billType.getPkValue(), (Long) bizType.getPkValue(),
                        (Long) lineType.getPkValue(), true);
                if (qFilterByLineType != null ) {
                    Object value = qFilterByLineType[0].getValue();
                    if ( value!=null && ! value.equals(1)) {
                        QFilter serviceAttrFilter = QFilter.sqlExpress("masterid.id","in"," ( select fid from t_bd_mtsserviceattribute where fbasedataid = "+ value+" ) ");
                        qFilter.and( serviceAttrFilter );
                    }
                }
                // 业务领域为供应商VMI寄售
                String bizCategory = bizType.getString("bizcategory");
                // Domain "6" adds the VMI condition and skips the category check. Any other domain
                // limits masterid.materialtype to the category's types, unless that list is empty.
                String domain = bizType.getString("domain");
                if ( "6".equals( domain ) ){
                    qFilter.and(MASTERID_ENABLEVMI,"=",Boolean.TRUE);
                }else {
                    List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
                    if (materialTypes.size() != 0) {
                        qFilter.and("masterid.materialtype", "in", materialTypes);
                    }
                }
            }
        }
        // When an org is set, the filter always carries at least the four status and enable
        // conditions.
        showParameter.getListFilterParameter().setFilter(  qFilter );
    }

    /**
     * The lot helper gets the whole bill, the billentry current row and a path such as
     * "billentry.lot", and sets the picker filter itself.
     */
    public void beforeSelectLot(BeforeF7SelectEvent e, String fieldKey) {

        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject selectEntry = model.getEntryRowEntity("billentry",rowIndex);
        String lotidField = "billentry." + fieldKey;
        LotMainFileHelper.setLotMainfFileF7Filter( e, bill, selectEntry, lotidField);
    }

    /**
     * 获取业务类型的data(按单据类型过滤)
     *
     * @param e
     */
    public void beforeSelectBiztype(BeforeF7SelectEvent e) {


        // Bill type must be entered first; business types are filtered by bill type and form id.
        DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
        if (billType == null) {
            throw new KDBizException(ResManager.loadKDString("请录入单据类型。","TransBillCommonBeforeF7SelectListener_0",
                    "scmc-im-formplugin",new Object[0]));
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        String formid = this.getModel().getDataEntityType().getName();
        List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formid);
        // A null id list from the helper leaves the picker unfiltered.
        if (bizTypeIds != null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bizTypeIds));
        }

    }

    /**
     * 获取行类型的过滤
     *
     * @param e
     */
    private void beforeLineType(BeforeF7SelectEvent e, String formId) {

        // Keeps the line types configured for the business type whose record exists in the
        // bd_linetype cache and whose service attribute entity number is bd_material.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");

        List<Long> bizTypes = new ArrayList<>(16);
        List<Long> lineTypes = new ArrayList<>(16);
        if (bizType == null) {
            throw new KDBizException(ResManager.loadKDString("请录入业务类型。","ApplyBillBeforeF7SelectListener_2",
                    "scmc-im-formplugin",new Object[0]));
        }

        // A single business type is passed; its id is also the key used to read the result map.
        bizTypes.add(bizType.getLong("id"));

        // 将对应的业务类型ID与行类型ID的进行分装到 LineTypeParam中
        // Long: 业务类型ID
        // List<QfIlter>: 行类型 qFilter
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        // 如果对应的 行类型存在
        if (lineTypeByBillType.size() != 0) {

            // 根据key(业务类型ID)获取对应的val(行类型)
            LineTypeParam lineTypeParam = lineTypeByBillType.get(bizType.getLong("id"));

            // 获取 QFilter 中的行类型ID
            lineTypes = (List<Long>) lineTypeParam.getLineTypeQf()[0].getValue();
            // The line type ids come from the first QFilter value in the param for this business
            // type.
            if (lineTypes != null) {
                // 获取行类型(bd_linetype)的动态实体
                Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_linetype",
                         new QFilter("id","in",lineTypes).toArray());
                //当获取到的动态实体为空时，则过滤掉该数据
                for (Iterator<Long> iterator = lineTypes.iterator(); iterator.hasNext(); ) {
                    Long next = iterator.next();

                    // Ids with no cached bd_linetype record are removed; removal goes through the
                    // iterator so the list can shrink while it is walked.
                    DynamicObject lineType =  dynamicObjectMap.get(next);
                    if (lineType == null) {
                        iterator.remove();
                        continue;
                    }

                    // Service attribute leads to the entity whose number decides if the line type
                    // is kept.
                    DynamicObject serviceAttribute = lineType.getDynamicObject("serviceattribute");
                    // 获取行类型
                    DynamicObject entity = serviceAttribute.getDynamicObject("entity");
                    String entityNum = entity.getString("number");

                    // 行类型对应实体不是物料时过滤掉
                    if (!"bd_material".equals(entityNum)){

                        // Line types bound to any entity other than bd_material are removed.
                        iterator.remove();
                    }
                }
            }
        }
        // Example: ids [10, 11, 12], with 11 not cached and 12 bound to another entity, give id in
        // [10]. When the helper map is empty, the list stays the initial empty list.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lineTypes));
    }


    // 公共调用货主（包括系统内使用方）
    public ArrayList<Object> getOwnerList(DynamicObject org) {

        // A fresh list per call; a null or empty org yields an empty list.
        ArrayList<Object> array = new ArrayList<>();
        if (!CommonUtils.isNull(org)) {
            Long orgId = (Long) org.getPkValue();

            // Owners of the org come from OwnerHelper; the settlement company is appended after
            // them.
            ArrayList<Object> ownerArray = OwnerHelper.getOwners( orgId );
            array.addAll(ownerArray);

            // 系统内结算组织--使用方
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);

            Object settleOrgId = null;
            // When the org has no company map, only the owners are returned.
            if (companyByOrg != null) {
                settleOrgId = companyByOrg.get("id");
                array.add(settleOrgId);
            }

        }
        return array;
    }

}
