/*
 * Edits one warehouse-to-material start relation: organization, warehouse, material and material
 * group. F7 pickers are registered for these four fields, and each one is narrowed by the chosen
 * organization. Orgs are limited to permitted started ones, warehouses to those with start records
 * for the org, and materials and groups to the org's inventory data. The org is preset from a
 * caller parameter on create or copied from the linked setup record on bind. Changing it later
 * asks for confirmation and then either clears the dependent fields or restores the old org;
 * imports resolve a material number to an inventory-info id in the row's organization.
 */
package kd.scmc.im.formplugin.setup;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.utils.FormUtils;

/**
 * <p>组织仓库物料启用关系编辑页面插件</p>
 */
@SuppressWarnings("unused")
public class WarehouseSetupMaterialRelPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	
	/**
	 * Shared callback id that links the confirm box shown by handleOrgChanged to its branch in
	 * confirmCallBack.
	 */
	private static final String ORG_CLEAR_CALLBACK = "ORG_CLEAR_CALLBACK";

	/** 
	 * <p>导入物料 根据组织、物料编码进行编号、物料映射</p>
	 * @param e 参数
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs)
	 */
	@SuppressWarnings("unchecked")
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Each import row arrives as a map of field keys to JSON values and is adjusted in place.
		Map<String, Object> sourceData = (Map<String, Object>) e.getSourceData();
		this.beforeImportBill(sourceData);
	}
	
	/** 
	 * @param e -
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin as the F7 listener for these four fields; beforeF7Select
		// dispatches on the same names.
		FormUtils.addF7Listener(this, new String[] { "org", "warehouse","materialnumber","materialgrpnumber" });
	}
	
	/**
	 * 过滤条件进行F7选择时的处理
	 * @param evt F7选择事件入参
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String propertyName = evt.getProperty().getName();
		switch(propertyName){
		case "org":
			this.initOrg(evt);
			break;
		case "warehouse":
			this.initWarehouse(evt);
			break;
		case "materialnumber":
			this.initMaterial(evt);
			break;
		case "materialgrpnumber":
			this.initMaterialGroup(evt);
			break;
		default:
		}
	}
	
	/**
     * 从仓库启用界面带出的，新增时默认组织
     *
     * @param e
     */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// SELECT_ORG_ID is set by whoever opens this form; without it the new record keeps its
		// default org.
		Object selectOrgId = parameter.getCustomParam("SELECT_ORG_ID");
		if (selectOrgId != null) {
			QFilter qFilter = new QFilter("id", "=", Long.parseLong(selectOrgId.toString()));
			// Loads at most one bos_org row by id so the org field receives a full DynamicObject.
			DynamicObject[] firstOrg = BusinessDataServiceHelper.load("bos_org", "id", qFilter.toArray(),
					"id asc", 1);
			this.getModel().setValue("org", firstOrg[0]);
		}
	}
	
	/**
     * 单据绑定之前，重新设置对应组织仓库
     * @param e
     */
	@Override
	public void beforeBindData(EventObject e) {
		// When a setup record is linked, its org and warehouse are copied into the form's own
		// fields.
		DynamicObject setUp = (DynamicObject) this.getModel().getValue("warehousesetup");
		if (setUp != null) {
			DynamicObject org = setUp.getDynamicObject("org");
			DynamicObject warehouse = setUp.getDynamicObject("warehouse");
			// Values are set between beginInit and endInit as initialization.
			// setDataChanged(false) then keeps the form from counting as edited merely because it
			// was loaded.
			this.getModel().beginInit();
			this.getModel().setValue("org", org);
			this.getModel().setValue("warehouse", warehouse);
			this.getModel().endInit();
			this.getModel().setDataChanged(false);
		}
	}
	/**
	 * 组织发生改变时提示确认，确认后清空仓库、物料字段
	 * @param e
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // An event without changes is ignored.
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        if("org".equalsIgnoreCase(key)){
			// Only the first change row is used.
			ChangeData changeData = changeSet[0];
			this.handleOrgChanged(changeData);
		}
    }
	
	
	@Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        String customValue = event.getCustomVaule();
		// Only the org-switch confirmation is handled here; other callback ids get only the base
		// class behaviour run above.
		if (ORG_CLEAR_CALLBACK.equals(callBackId)) {
			this.clearAllFieldExcludeOrg(result, customValue);
		}
    }


	private void beforeImportBill(Map<String, Object> sourceData) {
		// Import cells hold JSON objects, and only their "number" is read to find the org and the
		// material.
		JSONObject orgJson = (JSONObject) sourceData.get("org");
		if (orgJson == null) {
			return;
		}

		String orgNum = (String) orgJson.get("number");
		QFilter qFilter = new QFilter("number", "=", orgNum);
		// The org is resolved by number through the cache; an unknown number or a missing cell
		// leaves the row unchanged.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number", qFilter.toArray());

		if (org == null) {
			return;
		}

		JSONObject material = (JSONObject) sourceData.get("materialnumber");
		if (material == null) {
			return;
		}

		String materialNum = (String) material.get("number");
		// Restricts inventory info to records the org may use whose master material has the
		// imported number. For example, org 1001 with number M-01 matches the M-01 inventory info
		// visible to org 1001.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)org.getPkValue()).and(new QFilter("masterid.number", "=", materialNum));
		// Only one primary key is fetched, so when several match, the query decides which one is
		// returned.
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bd_materialinventoryinfo", baseDataFilter.toArray(), null, 1);
		if (!idList.isEmpty()) {
			Object id = idList.get(0);
			// The found id is written into the same JSON object; with no match the object keeps
			// only its number.
			material.put("id", id);
		}
	}
	
	/**
	 * <p>选择物料分组时，要根据库存组织进行过滤</p>
	 * @param evt 参数
	 */
	private void initMaterialGroup(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			// Without an org, the group picker is cancelled and a tip asks for the inventory org
			// first.
			String msg = ResManager.loadKDString("请先选择库存组织。", "IM-W-177186", "scmc-im-formplugin");
			this.getView().showTipNotification(msg);
			evt.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		// The group list opens with the chosen org as its use org.
		showParameter.setUseOrgId(org.getLong("id"));
	}


	/**
	 * <p>选择物料时，要根据库存组织进行过滤</p>
	 * @param evt 参数
	 */
	private void initMaterial(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			String msg = ResManager.loadKDString("请先选择库存组织。", "IM-W-177186", "scmc-im-formplugin");
			this.getView().showTipNotification(msg);
			evt.setCancel(true);
			return;
		}
	    // Base-data filter for inventory info the org may use; it replaces the picker list's
	    // filter.
	    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", Long.valueOf(org.getPkValue().toString()));
	    ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
	    showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * <p> 获取当前用户拥有权限且已启用的库存组织IDs</p>
	 * Object[] 库存组织IDs
	 * @return 组织组织ids
	 */
	private Object[] getPermissionOrgIds() {
		String appId = this.getView().getFormShowParameter().getAppId();
		Object[] ids = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds("im_warehousesetupmate_rel",appId);
		return ids;
	}
	
	/**
	 * <p>获得第一个组织过滤</p>
	 * @return
	 */
	@SuppressWarnings("unused")
	private QFilter getFirstOrgFilter() {
		Long firstOrgId = this.getFirstOrgId();
		QFilter qFilter = new QFilter("id", "=",firstOrgId);
		return qFilter;
	}
	
	// 获得第一个组织ID
	private Long getFirstOrgId() {
		// Returns the first permitted started org id, or null if there is none.
		Object[] ids = this.getPermissionOrgIds();
		if(ids != null && ids.length > 0) {
			return (Long) ids[0];
		}else {
			return null;
		}
	}
	
	private void handleOrgChanged(ChangeData changeData) {
        Object oldValue = changeData.getOldValue();
		// No old value means the org was empty, so a first selection needs no confirmation.
		if(oldValue == null){
			return;
		}
        // The previous org id is passed as the confirm box's custom value so it can be restored if
        // the switch is declined.
        String orgId = ((DynamicObject)oldValue).getString("id");

        String msg = ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？", "ImWorkbenchOpFormPlugin_38", "scmc-im-formplugin");
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(ORG_CLEAR_CALLBACK, this);
        // The new org stays in place until the answer arrives in confirmCallBack.
        this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null, orgId);
    }
	

	private void clearAllFieldExcludeOrg(MessageBoxResult result, String customValue) {
		// A blank custom value means no previous org was recorded, so nothing is changed.
		if (StringUtils.isBlank(customValue)) {
			return;
		}
		this.getModel().beginInit();
		// Yes clears warehouse, material and material group, which were chosen under the old org;
		// any other answer sets org back to the previous id.
		if (MessageBoxResult.Yes.equals(result)) {
			Set<String> keySet = new HashSet<String>();
			keySet.add("warehouse");
			keySet.add("materialnumber");
			keySet.add("materialgrpnumber");
			for (String fieldKey : keySet) {
				this.getModel().setValue(fieldKey, null);
			}
		} else {
			// The old org is restored by its id string.
			this.getModel().setValue("org", customValue);
		}
		// updateView pushes the values set during init to the page before endInit runs.
		this.getView().updateView();
		this.getModel().endInit();
	}
	/**
	 * <p>获得当前用户拥有权限并启用的组织</p>
	 * @return
	 */
    private QFilter getPermissionOrgFilter() {
    	Object[] ids = this.getPermissionOrgIds();
		QFilter qFilter = new QFilter("id", "in", ids);
		return qFilter;
	}
	
    /**
     * <p>初始化组织</p>
     * @param evt 参数
     */
	private void initOrg(BeforeF7SelectEvent evt) {
		// The org picker lists only orgs the user may access and whose inventory has started.
		QFilter qFilter = this.getPermissionOrgFilter();
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * <p>库存启动时 仓库选择已启用仓库</p>
	 * @param evt 参数
	 */
	@SuppressWarnings("unused")
	private void initWarehouse(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(org == null) {
			String msg = ResManager.loadKDString("请先选择库存组织。", "IM-W-177186", "scmc-im-formplugin");
			this.getView().showTipNotification(msg);
			evt.setCancel(true);
			return;
		}
		Object orgId = org.getPkValue();
		QFilter qFilter = new QFilter("org","=",orgId);
		// This org's start records give the warehouses it has started.
		DynamicObject[] setUpList = BusinessDataServiceHelper.load("im_warehousesetup", "warehouse", qFilter.toArray());
		// With no start records, no filter is set and the warehouse picker keeps its default list.
		if(setUpList != null && setUpList.length > 0) {
			Set<Object> warehouseIds = new HashSet<Object>(16);
			for(DynamicObject setup : setUpList) {
				DynamicObject warehouse = setup.getDynamicObject("warehouse");
				Object pkValue = warehouse.getPkValue();
				warehouseIds.add(pkValue);
			}
			// Warehouses repeated across records collapse in the set before filtering.
			QFilter warehouseFilter = new QFilter("id", "in", warehouseIds);
			
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(warehouseFilter);
		}
	}
	
}
