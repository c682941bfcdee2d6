/*
 * List plugin shared by several inventory bill lists, which branches on the entity name of the
 * billlistap control. It fills material names into page data, blocks copying of charge-off bills
 * and new bills under a disabled main organization, and limits the org filters to permitted,
 * started inventory orgs. It also adds operator-group and warehouse filters, limits the org F7 to
 * orgs with started records, and on submit passes biz-type exemptions to the operation. The
 * handlers are independent platform callbacks; each one reads the entity name again instead of
 * keeping state.
 */
package kd.scmc.im.formplugin.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.MaterialNameProvider;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

public class BillTplListPlugin extends AbstractListPlugin {
  public void beforePackageData(BeforePackageDataEvent e) {
    super.beforePackageData(e);
    BillList billList = (BillList)getControl("billlistap");
    String formId = billList.getEntityType().getName();
    // The im_initbill list never gets material names filled in.
    if ("im_initbill".equals(formId))
      return; 
    // In select-all state the page data is left as is.
    if (billList.getEntryState().isSelectAllRows())
      return; 
    MaterialNameProvider.setMaterialName(e.getPageData());
  }
  
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    String itemKey = evt.getItemKey();
    BillList billList = (BillList)getControl("billlistap");
    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    Object[] pks = selectedRows.getPrimaryKeyValues();
    if ("tblcopy".equals(itemKey)) {
      // Copying is checked only when one row is selected; with zero or several rows selected, the
      // click goes ahead.
      if (pks.length != 1)
        return; 
      String entityName = billList.getEntityType().getName();
      // Only the ischargeoff field of the selected bill is loaded, from that list's own entity.
      DynamicObject bill = BusinessDataServiceHelper.loadSingle(pks[0], entityName, "ischargeoff");
      boolean isCaBill = bill.getBoolean("ischargeoff");
      if (isCaBill) {
        getView().showTipNotification(
            ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin", new Object[0]));
        evt.setCancel(true);
      } 
    } else if ("tblnew".equals(itemKey)) {
      // This is the disabled-organization check for new bills, which applies only when exactly one
      // main organization is selected.
      List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
      if (selectedMainOrgIds == null || selectedMainOrgIds.size() != 1)
        return; 
      Long mainOrgId = selectedMainOrgIds.get(0);
      DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable", new QFilter[] { new QFilter("id", "=", mainOrgId) });
      if (!mainOrg.getBoolean("enable")) {
        getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。", "ImBillListPlugin_1", "scmc-im-formplugin", new Object[0]));
        evt.setCancel(true);
      } 
    } 
  }
  
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    // Overriding isOnlyPK4SelectedAllRows to return true changes only that one setting of the data
    // provider, and the provider is set on the args before super runs.
    args.setListDataProvider(new ListDataProvider() {
          protected boolean isOnlyPK4SelectedAllRows() {
            return true;
          }
        });
    super.beforeCreateListDataProvider(args);
  }
  
  public void filterContainerInit(FilterContainerInitArgs args) {
    List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
    BillList billList = (BillList)getControl("billlistap");
    String formId = billList.getEntityType().getName();
    // These are the orgs the user may access for this entity within the form's app; an empty
    // result shows the no-inventory-org error and leaves every filter column as it is.
    List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formId, getView().getFormShowParameter().getAppId());
    if (permissionOrgs == null || permissionOrgs.isEmpty()) {
      getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
      return;
    } 
    // Of those orgs, only the ones that are permitted and started become combo items; if none
    // remain, the not-enabled error is shown and nothing changes.
    List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
    if (orgItem == null || orgItem.isEmpty()) {
      getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
      return;
    } 
    for (FilterColumn filterColumn : filterColumns) {
      CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
      String fieldName = commonFilterColumn.getFieldName();
      // The options of both the org and the out-org name filters are replaced with the permitted,
      // started orgs.
      if ("org.name".equals(fieldName) || "outorg.name".equals(fieldName)) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        commonFilterColumn.setComboItems(orgItem);
        // When the list was opened by a link query that carries bill ids, the default is cleared;
        // otherwise the first permitted org becomes the default.
        if (!((ListShowParameter)getView().getFormShowParameter()).getLinkQueryPkIdCollection().isEmpty()) {
          commonFilterColumn.setDefaultValue(null); 
        } else if (!CommonUtils.isNull(orgItem)) {
          commonFilterColumn.setDefaultValue(orgItem.get(0).getValue()); 
        }
      } else if (isFilterCloseAcctBizTime(commonFilterColumn.getFieldName())) {
        commonFilterColumn.setDefaultValue(null);
      } 
      // For im_transdirbill the org.name default, and for im_transinbill the outorg.name default,
      // are cleared, which overrides the value set just above.
      if (("im_transdirbill".equals(formId) && "org.name".equals(fieldName)) || ("im_transinbill"
        .equals(formId) && "outorg.name".equals(fieldName)))
        commonFilterColumn.setDefaultValue(null); 
    } 
  }
  
  /**
   * Returns true only for the biztime field when the parent form is im_closeaccount; a null parent
   * id or field name gives false.
   */
  protected boolean isFilterCloseAcctBizTime(String fieldName) {
    String parentFormId = getView().getFormShowParameter().getParentFormId();
    return (parentFormId != null && fieldName != null && parentFormId
      .equals("im_closeaccount") && fieldName
      .equals("biztime"));
  }
  
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    BillList billList = (BillList)getControl("billlistap");
    String entityName = billList.getEntityType().getName();
    if ("im_transoutbill".equals(entityName)) {
      // For im_transoutbill it looks two views up, and if the grandparent's page cache holds
      // drawfromstepin set to the string true, no extra filters are added.
      IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
      if (parentView != null) {
        parentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
        if (parentView != null && parentView.getPageCache() != null && 
          "true".equals(parentView.getPageCache().get("drawfromstepin")))
          return; 
      } 
    } 
    String appId = getView().getFormShowParameter().getAppId();
    // Both helpers get the same app id, event, selected main orgs and entity name, and add the
    // operator-group and warehouse data-control filters to the event.
    OperatorGroupHelper.setOperatorGroupFilter(appId, e, getSelectedMainOrgIds(), entityName);
    WareHouseIsolateHelper.setWareHoseFilterByDataCtrl(appId, e, getSelectedMainOrgIds(), entityName);
  }
  
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    super.filterContainerBeforeF7Select(args);
    if (args.getFieldName().equals("org.id")) {
      // The org F7 is narrowed to the orgs named on im_invstart records whose startstatus is B; if
      // no such records exist, no filter is added and the F7 stays unrestricted.
      QFilter qFilter = new QFilter("startstatus", "=", "B");
      Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate", new QFilter[] { qFilter });
      if (null != tempInvAcc && !tempInvAcc.isEmpty()) {
        List<Long> orgDOs = new ArrayList<>(tempInvAcc.size());
        for (DynamicObject orgObj : tempInvAcc.values()) {
          orgDOs.add(Long.valueOf(orgObj.getLong("org.id")));
        } 
        QFilter orgIdFilter = new QFilter("id", "in", orgDOs);
        args.addCustomQFilter(orgIdFilter);
      } 
    } 
  }
  
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Only the submit operation is handled here.
    String opKey = FormUtils.getOpKey(args);
    if ("submit".equals(opKey)) {
      BillList billList = (BillList)getControl("billlistap");
      String formId = billList.getEntityType().getName();
      FormOperate operate = (FormOperate)args.getSource();
      // Each of the two other-bill lists passes its own two fixed biz type ids, serialized as
      // JSON, and the field name biztype, as operation variables.
      if ("im_otherinbill".equals(formId)) {
        List<Long> list = Arrays.asList(new Long[] { 688865344802319360L, 1037687972641726464L });
        operate.getOption().setVariableValue("notcheck_others_biztype", SerializationUtils.toJsonString(list));
        operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
      } 
      if ("im_otheroutbill".equals(formId)) {
        List<Long> list = Arrays.asList(new Long[] { 688865858117916672L, 1037688326724870144L });
        operate.getOption().setVariableValue("notcheck_others_biztype", SerializationUtils.toJsonString(list));
        operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
      } 
    } 
  }
}
