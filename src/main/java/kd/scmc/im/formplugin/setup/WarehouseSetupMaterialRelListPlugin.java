/*
 * Supports the list of warehouse-to-material start relations. It limits organization choices to
 * those the user may access and whose inventory has started, picks the main organization when a
 * new record is created, and fills org and warehouse into exported rows. The filter-panel org
 * picker and the "new" operation both get their org ids from
 * NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds for im_warehousesetupmate_rel. Export
 * enrichment treats each exported row's id as a material entry id inside im_warehousesetup
 * records.
 */
package kd.scmc.im.formplugin.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.utils.FormUtils;

/**
 * <p>组织仓库物料启用关系列表页面插件</p>
 */
public class WarehouseSetupMaterialRelListPlugin extends AbstractListPlugin {

	/**
	 * 过滤条件进行F7选择时的处理
	 * @param args 参数
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		/**
		 * @see kd.scmc.im.formplugin.setup.WarehouseSetupMaterialRelPlugin#beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent)
		 *
		 */
		String key = args.getFieldName();
		// Only the filter-panel field for the setup's org gets the permission filter; other F7
		// fields open here without it.
		if("warehousesetup.org.id".equalsIgnoreCase(key)){
			this.initOrg(args);
		}
	}
	
	/**
	 * <p>导出仓库信息</p>
	 * @param e
	 * @see kd.bos.list.plugin.AbstractListPlugin#afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent)
	 */
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		DynamicObject[] dataList = e.getQueryValues();
		
		// Primary keys of the exported rows, with duplicates removed, used as material entry ids.
		Set<Object> entryIdList = new HashSet<Object>(16);
		for(DynamicObject data : dataList) {
			Object pkValue = data.getPkValue();
			entryIdList.add(pkValue);
		}
		QFilter qFilter = new QFilter("materialentity.id", "in", entryIdList);
		
		// Loads only org, warehouse and entry ids of the setup bills that own any of those
		// entries.
		DynamicObject[] load = BusinessDataServiceHelper.load("im_warehousesetup",
				"org, warehouse, materialentity.id",
				qFilter.toArray());
		
		// Maps each entry id to its owning bill, so a row id finds its org and warehouse in one
		// lookup; an entry id appearing twice keeps the last bill.
		Map<Long,DynamicObject> entryMap = new HashMap<Long, DynamicObject>(16);
		for(DynamicObject bill : load) {
			DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("materialentity");
			for(DynamicObject entry : entryEntity) {
				long id = entry.getLong("id");
				entryMap.put(id,bill);
			}
		}
		
		// When no owning bills are found, the export keeps its rows unchanged.
		if(entryMap.isEmpty()) {
			return;
		}
		for(DynamicObject data : dataList) {
			Object pkValue = data.getPkValue();
			DynamicObject row = entryMap.get(pkValue);
			
			DynamicObject org = row.getDynamicObject("org");
			DynamicObject warehouse = row.getDynamicObject("warehouse");
			
			// Overwrites the exported row's org and warehouse with the values from its owning
			// setup bill.
			data.set("org",org);
			data.set("warehouse",warehouse);
			
		}
	}
	

	/**
	 * <p>新增时过滤当前用户拥有权限且已启用库存组织是 组织</p>
	 * @param args -
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		String opKey = FormUtils.getOpKey(args);
		switch (opKey){
		case "new":
			// Only the "new" operation sets a main organization; other operations pass through
			// untouched.
			this.buildSelectOrgFilter();
			break;
		default:
		}
	}
	
	/**
	 * <p> 获取当前用户拥有权限且已启用的库存组织IDs</p>
	 * @return
	 */
	private Object[] getPermissionOrgIds() {
		String appId = this.getView().getFormShowParameter().getAppId();
		Object[] ids = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds("im_warehousesetupmate_rel",appId);
		return ids;
	}
	// 获得第一个组织ID
	private Long getFirstOrgId() {
		Object[] ids = this.getPermissionOrgIds();
		// Returns the first permitted started org id, or null when the user has none; the cast
		// expects the helper to hand back Long ids.
		if(ids != null && ids.length > 0) {
			return (Long) ids[0];
		}else {
			return null;
		}
	}
	
	/**
	 * <p>
	 * 新增时选择组织处理,顺序
	 * 1.取默认值
	 * 2.取组织列表第一个</p>
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void buildSelectOrgFilter() {
		IListView listView = (IListView) this.getView();
		
		// Reads the current filter-panel selection for the setup's org field; only the first
		// control filter is consulted.
		List<ControlFilter> controlFilters = (List) listView.getControlFilters().getFiltersListMap().get("warehousesetup.org.id");
		List<Long> mainOrgList = new ArrayList<Long>(4);
		
		if(controlFilters != null && controlFilters.size() >0) {
			ControlFilter controlFilter = controlFilters.get(0);
			List<Object> value = controlFilter.getValue();
			if (value != null) {
				// A non-empty first value wins whenever there is at least one value. For example,
				// values ["1001","1002"] give main org 1001. A single empty value falls back to
				// the first permitted org, while several values with an empty first add nothing.
				if((value.size() == 1 || value.size() > 1) && StringUtils.isNotEmpty(value.get(0).toString())) {
					
					mainOrgList.add(Long.parseLong(value.get(0).toString()));
				}else if(value.size() == 1 && StringUtils.isEmpty(value.get(0).toString())) {
					Long firstOrgId = this.getFirstOrgId();
					mainOrgList.add(firstOrgId);
				}
			}
		}else {
			// With no org filter set at all, the first permitted started org is used, which may be
			// null.
			Long firstOrgId = this.getFirstOrgId();
			mainOrgList.add(firstOrgId);
		}
		
		// Hands the chosen id list to the list view as its selected main orgs.
		listView.setSelectedMainOrgIds(mainOrgList);
	}
	
	/**
	 * <p>初始化组织</p>
	 * @param args 参数
	 */
	private void initOrg(BeforeFilterF7SelectEvent args) {
		QFilter qFilter = this.getPermissionOrgFilter();
		args.addCustomQFilter(qFilter);
	}
	 /**
	  * 获取当前用户拥有权限且已启用的组织IDs
	  * @return
	  */
	private QFilter getPermissionOrgFilter() {
		Object[] ids = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds("im_warehousesetupmate_rel",this.getView().getFormShowParameter().getAppId());
		// Restricts the org picker to the permitted started org ids.
		QFilter qFilter = new QFilter("id", "in", ids);
		return qFilter;
	}
}
