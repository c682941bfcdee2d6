/*
 * Customizes a bill list whose grid is the "billlistap" control, and reads the bound entity name
 * at run time to branch per bill type (im_initbill, im_transoutbill, im_otherinbill,
 * im_otheroutbill). Toolbar clicks are cancelled when copying a charge-off bill or creating a bill
 * under a disabled main org. Filter setup replaces the org combo items and limits the org F7
 * lookups. setFilter adds operator-group and warehouse filters. On submit, business type ids are
 * passed to the operation as option variables.
 */
package kd.scmc.im.formplugin.transbill;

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

/**
 * 直接调拨单列表插件
 * 
 */
public  class TransDirBillListPlugin extends AbstractListPlugin {
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] pks = selectedRows.getPrimaryKeyValues();
		if ("tblcopy".equals(itemKey) && pks.length == 1) {

			String entityName = billList.getEntityType().getName();
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pks[0], entityName, "ischargeoff");
			boolean isCaBill = bill.getBoolean("ischargeoff");
			if (isCaBill == true) {
				getView().showTipNotification(
						ResManager.loadKDString("冲销单据不允许复制。", "ImBillEditPlugin_33", "scmc-im-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}else if("tblnew".equals(itemKey)) {
			List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
			if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1) {
				Long mainOrgId = (Long) selectedMainOrgIds.get(0);
				DynamicObject mainOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable",
						new QFilter[] { new QFilter("id", "=", mainOrgId) });// 加缓存
				if (!mainOrg.getBoolean("enable" )) {

					getView().showTipNotification(ResManager.loadKDString("当前主业务组织被禁用，无法新增单据，请启用后再操作。", "ImBillListPlugin_1", "scmc-im-formplugin", new Object[0]));
						evt.setCancel(true);

				}
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		BillList billList = (BillList) this.getControl("billlistap");
		String formId = billList.getEntityType().getName();
		if("im_initbill".equals(formId)) {
			args.setListDataProvider(new ListDataProvider() {

				@Override
				protected boolean isOnlyPK4SelectedAllRows() {
					return true;
				}
			});
		}
		super.beforeCreateListDataProvider(args);
	}
	
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		BillList billList = (BillList) this.getControl("billlistap");
		String formId  = billList.getEntityType().getName();
		if("im_initbill".equals(formId)) {
			return;
		}else if (!billList.getEntryState().isSelectAllRows()) {
			MaterialNameProvider.setMaterialName(e.getPageData());
		}
		
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// NewInvOrgHelper first gives the permitted orgs for this form and app, then the combo
		// items built from them. If either result is null or empty, an error notification is shown
		// and no column is changed.
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		BillList billList = (BillList) this.getControl("billlistap");
		String formId  = billList.getEntityType().getName();
		List<Map<String,String>> permissionOrgs= NewInvOrgHelper.getPermissionOrgsByAppId(formId,getView().getFormShowParameter().getAppId());
		if(permissionOrgs==null||permissionOrgs.isEmpty()) {
			getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
			return;
		}
		List<ComboItem> orgItem = NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permissionOrgs);
		if(orgItem == null||orgItem.isEmpty()) {
			getView().showErrorNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
			return;
		}
		for (FilterColumn filterColumn : filterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// For org.name and outorg.name the existing combo items are cleared and replaced with
			// the shared orgItem list.
			if("org.name".equals(fieldName) || "outorg.name".equals(fieldName)) {
				
				List<ComboItem> listcomitem= commonFilterColumn.getComboItems();
				listcomitem.clear();
				commonFilterColumn.setComboItems(orgItem);
				// When the list was opened by a link query (a non-empty pk collection), the
				// default is cleared so no org narrows the linked rows. Otherwise the first combo
				// item becomes the default.
				if (!((ListShowParameter) getView().getFormShowParameter()).getLinkQueryPkIdCollection().isEmpty()) {
	            	commonFilterColumn.setDefaultValue(null);
	            } else if(!CommonUtils.isNull(orgItem))
	            {
	            	ComboItem obj = orgItem.get(0);
	            	commonFilterColumn.setDefaultValue(obj.getValue());
	            }
				
			}else if(isFilterCloseAcctBizTime(commonFilterColumn.getFieldName())) {
            	//从关账单过来时，清空业务日期的默认值
            	commonFilterColumn.setDefaultValue(null);
            }
			
			// This runs after the branch above, so org.name always ends with no default. Only
			// outorg.name can keep the first-org default.
			if ("org.name".equals(fieldName)) {
				commonFilterColumn.setDefaultValue(null);
			}
	
		}
		
	}
	/**
	 * 是否关账单的业务日期字段
	 */
	protected boolean isFilterCloseAcctBizTime(String fieldName) {
		// Returns true only for the biztime field when the parent form is im_closeaccount. A null
		// parent form id or a null field name gives false.
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		if (parentFormId != null && fieldName != null && parentFormId.equals("im_closeaccount") && fieldName.equals("biztime")) {
			return true;
		}
		return false;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		BillList billList = (BillList) this.getControl("billlistap");
		String entityName = billList.getEntityType().getName();
		String appId = getView().getFormShowParameter().getAppId();
		// The operator-group filter is applied for every entity, before any early return below.
		OperatorGroupHelper.setOperatorGroupFilter(appId,e,getSelectedMainOrgIds(),entityName);

		// Warehouse isolation is skipped only for im_transoutbill, and only when the grandparent
		// page's cache holds drawfromstepin = "true". If either view in that chain is missing, the
		// code falls through to warehouse isolation.
		if("im_transoutbill".equals(entityName)){
			IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			if (parentView != null) {
				// This walks up a second level, from the parent page to that page's own parent.
				parentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
				if (parentView != null && parentView.getPageCache() != null && "true".equals(parentView.getPageCache().get("drawfromstepin"))) {
					return;
				}
			}
		}
		
		WareHouseIsolateHelper.setWareHoseFilterByDataCtrl(appId, e,getSelectedMainOrgIds(),entityName);
		
	}
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		BillList billList = (BillList) this.getControl("billlistap");
		String formId  = billList.getEntityType().getName();
		// For org.id the F7 is limited to the ids returned by NewInvOrgHelper. A null or empty
		// result adds no filter, leaving the lookup open.
		if(args.getFieldName().equals("org.id")) {
			Object[] orgIds =NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId,getView().getFormShowParameter().getAppId());
			if(null != orgIds && orgIds.length > 0) {
		        QFilter orgIdFilter = new QFilter("id", "in" , orgIds) ;
				args.addCustomQFilter(orgIdFilter);
			}
		}else if(args.getFieldName().equals("outorg.id")) {
    		// For outorg.id, each cached im_invstart record with startstatus "B" contributes its
    		// org.id to an in-list. An org appearing in several records simply repeats in the
    		// list. With no such records, no filter is added.
    		QFilter qFilter = new QFilter("startstatus", "=", "B");
    		Map<Object, DynamicObject>  tempInvAcc = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate", new QFilter[] { qFilter });
    		if(null != tempInvAcc && !tempInvAcc.isEmpty() ){
    			List<Long> orgDOs = new ArrayList<>(tempInvAcc.size());
    			for(DynamicObject orgObj : tempInvAcc.values()) {
    				orgDOs.add((Long)orgObj.getLong("org.id"));
    			}
		        QFilter orgIdFilter = new QFilter("id", "in" , orgDOs) ;
				args.addCustomQFilter(orgIdFilter);
   			}
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only submit is handled. For im_otherinbill and im_otheroutbill, two business type ids
		// are serialized to a JSON array for notcheck_others_biztype. notcheck_others_biztypename
		// carries the field name "biztype".
		String opKey= FormUtils.getOpKey(args);
		if ("submit".equals(opKey)) {
			// 实体名
			BillList billList = (BillList) this.getControl("billlistap");
			String formId = billList.getEntityType().getName();
			FormOperate operate = (FormOperate) args.getSource();
			if("im_otherinbill".equals(formId)){
				// 提交时不做校验的业务类型id
				List<Long> list= Arrays.asList(688865344802319360L,1037687972641726464L);
				operate.getOption().setVariableValue("notcheck_others_biztype",SerializationUtils.toJsonString(list));
				operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
			}else if("im_otheroutbill".equals(formId)){
				List<Long> list= Arrays.asList(688865858117916672L,1037688326724870144L);
				operate.getOption().setVariableValue("notcheck_others_biztype",SerializationUtils.toJsonString(list));
				operate.getOption().setVariableValue("notcheck_others_biztypename", "biztype");
			}

		}
	}
	
}
