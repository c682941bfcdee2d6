/*
 * List plugin for inventory query configuration records, driven by the usetype custom parameter.
 * That parameter filters the list, toggles the upgrade button, skips the mapping-type dialog on
 * creation, and for "B" makes the number link open the record in an edit tab. The source-bill
 * filter is built from the distinct srcbillobj values of existing configurations. It feeds both
 * the combo filter and the F7 selections. The upgrade button runs a metadata sync once, guarded by
 * a parameter record.
 */
package kd.scmc.im.formplugin.invquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.invquery.InvqueryCfgUpgradeHelper;

import org.apache.commons.lang.StringUtils;

public class InvqueryCfgListPlugin extends AbstractListPlugin{

	@Override
	public void initialize() {
		super.initialize();
		String useType = (String)getView().getFormShowParameter().getCustomParams().get("usetype");
		// "A" shows the upgrade button and "B" hides it; any other value, or none, leaves the
		// default visibility.
		if(StringUtils.equals("A", useType)){
			getView().setVisible(true, new String[]{"upgradecfg"});
		}else if(StringUtils.equals("B", useType)){
			getView().setVisible(false, new String[]{"upgradecfg"});
		}
	}

	public void registerListener(EventObject e) {
		addItemClickListeners(new String[] { "tblnew" });
		super.registerListener(e);
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : columns) {
			// The source bill column becomes an enum combo listing the bills used by existing
			// configurations, with the bill name as caption and the bill id as text for the value.
			if ("srcbillobj.number".equals(filterColumn.getFieldName())) {
				DynamicObjectCollection judgements = QueryServiceHelper.query("bos_billmainentity", "id,name",
						getSrcBillObjFilter().toArray());
				List<ComboItem> combos = new ArrayList<>(judgements.size());
				for (DynamicObject judgement : judgements) {
					ComboItem customFiter = new ComboItem();
					customFiter.setCaption(new LocaleString(judgement.getString("name")));
					customFiter.setValue(String.valueOf(judgement.get("id")));
					combos.add(customFiter);
				}
				CommonFilterColumn billColumn = (CommonFilterColumn) filterColumn;
				billColumn.setComboItems(combos);
				billColumn.setType("enum");
			}
		}
	}

	/**
	 * 过滤单据
	 */
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// F7 selection on the bill's name or id is limited to the same bills.
		if ("srcbillobj.name".equals(args.getFieldName()) || "srcbillobj.id".equals(args.getFieldName())) {
			args.addCustomQFilter(getSrcBillObjFilter());
		}
	}

	/**
	 * Collects the distinct srcbillobj values of all configurations and matches them against
	 * number; with no configurations the set is empty.
	 */
	private QFilter getSrcBillObjFilter() {
		DataSet srcbillDataset = QueryServiceHelper
				.queryDataSet(InvqueryCfgListPlugin.class.getName(), "im_invqueryconf", "srcbillobj", new QFilter[0], "")
				.distinct();
		Set<String> objs = new HashSet<>(50);
		for (Row row : srcbillDataset) {
			objs.add(row.getString("srcbillobj"));
		}
		return new QFilter("number", "in", objs);
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "upgradecfg":
			handleUpgradecfg();
			break;
		}		
	}

	private void handleUpgradecfg() {
		// The newInvqryCfg parameter value "1" marks the upgrade as done; if the parameter record
		// is missing, nothing happens.
		DynamicObject invdbParam = BusinessDataServiceHelper
				.loadSingleFromCache("im_invdbparam", "value", new QFilter("key", "=", "newInvqryCfg").toArray());
		if (invdbParam != null) {
			if ("1".equals(invdbParam.getString("value"))) {
				getView()
						.showTipNotification(ResManager.loadKDString("已升级至新库存查询配置，无需重复升级。",
								"InvqueryCfgListPlugin_0", "scmc-im-formplugin", new Object[0]));
			} else {
				// The sync runs before the flag is saved, so if the sync throws, the value stays
				// unchanged and the upgrade can be run again.
				InvqueryCfgUpgradeHelper.syncAllMetadataCfg();
				// 更新参数表
				invdbParam.set("value", "1");
				SaveServiceHelper.update(new DynamicObject[] { invdbParam });
				getView().updateView();
			}
		}
	}

	public void setFilter(SetFilterEvent e) {
		// With a usetype, only records of that usetype are listed; without one, the list is not
		// narrowed.
		Object useType = getView().getFormShowParameter().getCustomParams().get("usetype");
		if(useType != null){
			List<QFilter> filters = e.getQFilters();
			filters.add(new QFilter("usetype", "=", useType));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Only the newinvmap operation starts creating a record.
		if("newinvmap".equals(e.getOperateKey())){
			handleNew();
		}
	}

	private void handleNew() {
		Object useType = getView().getFormShowParameter().getCustomParams().get("usetype");
		// Without a usetype, a modal picker asks for the mapping type, and its answer comes back
		// through closedCallBack under action id invquerymaptype.
		if(useType == null){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("im_invmappingtype");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
	        parameter.setCloseCallBack(new CloseCallBack(this, "invquerymaptype"));
	        getView().showForm(parameter);
		}else{
			showAddInvqueryConfForm(useType, null);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		// Only a non-empty returned string goes on to open the creation form, using that string as
		// the usetype.
		if("invquerymaptype".equals(e.getActionId()) && StringUtil.isNotEmpty((String) returnData)){
			showAddInvqueryConfForm(returnData, null);
		}
	}

	/**
	 * Opens im_invqueryconf in a new main tab and passes usetype on; "B" also gets its own
	 * caption.
	 */
	private void showAddInvqueryConfForm(Object useType, ListSelectedRow row) {
		BaseShowParameter param = new BaseShowParameter();
		if(row != null){
			// A selected row opens that record for editing; otherwise a new record is created.
			param.setPkId(row.getPrimaryKeyValue());
		}
		param.setFormId("im_invqueryconf");
		param.setBillTypeId("im_invqueryconf");
		param.setCustomParam("usetype", useType);
		param.setStatus(row != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
		if("B".equals(useType)){
			param.setCaption(ResManager.loadKDString("匹配库存配置", "SBS-D-018630",	"scmc-im-formplugin", new Object[0]));
		}
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String name = args.getFieldName();
		switch (name) {
		case "number":
			BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
			ListSelectedRow row = event.getCurrentRow();
			Object useType = getView().getFormShowParameter().getCustomParams().get("usetype");
			// For "B", the number link opens the record here and cancels the default link handling
			// before super runs; other usetypes keep the default behaviour.
			if("B".equals(useType)){
				showAddInvqueryConfForm(useType, row);
				args.setCancel(true);
			}			
			break;		
		default:
			break;
		}
		super.billListHyperLinkClick(args);
	}
}
