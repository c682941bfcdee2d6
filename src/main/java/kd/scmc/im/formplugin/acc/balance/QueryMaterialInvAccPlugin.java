/*
 * Backs an inventory-balance lookup page that a bill opens: it lists balance rows, narrows them by
 * header fields and auxiliary-property rows, and returns the chosen balance ids to the parent
 * view. preOpenForm checks org permissions first. afterCreateNewData then turns the caller's
 * "param" (field values, settings, extra filters) into the first list filter. Each later field
 * change rebuilds the filter in queryInventory through getQFilter, executePlugin and the warehouse
 * and auxiliary conditions. The page cache carries state between requests: the last filter, the
 * caller's field keys, bill type, warehouse key and plugin name, plus, in order-return mode, the
 * previous page selection and the ids mirrored in the "selectedentity" entry. A custom list data
 * provider overwrites available and locked quantities on each loaded page with reserve-based
 * values, and btnok sends ids back through returnData.
 */
package kd.scmc.im.formplugin.acc.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.AuxPtyValueTypeEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.plugin.operation.IQueryMaterialFilterPlugin;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.JSONUtils;
import kd.scmc.im.business.helper.AuxptyFilterHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.datactrl.DataCtrlSchemeResultHandle;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;
import kd.scmc.im.business.helper.invquery.DefaultInvQueryExpand;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.im.utils.FormUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.sdk.scmc.im.extpoint.IInvQueryExpand;

/**
 * One instance serves as the F7, list-row-click and row-selection listener, so the handlers below
 * all share this page's model, view and page cache.
 */
public class QueryMaterialInvAccPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ListRowClickListener, SelectRowsEventListener  {
	
	private final String IMAPP_ID = "=9Q86DR2P+Q";
	
	/**
	 * Auxiliary-entry fields; a change to any of them re-runs queryInventory at the end of
	 * propertyChanged.
	 */
	protected static final List<String> AUXPTYPROPERTYLIST = Arrays.asList("auxproperty", "auxdetailbasebd", "auxdetailbasebdid",
			"auxdetailbd", "auxdetailtxt");
	
	/**
	 * Header quantity fields; getQFilter skips them, so quantity values named in the caller's
	 * field list never turn into equality conditions.
	 */
	protected static final List<String> QTYLIST = Arrays.asList("avbqty_h", "qty_h", 
			"baseqty_h", "lockbaseqty_h", "avbbaseqty_h", "lockqty_h", "qty2nd_h", 
			"lockqty2nd_h", "avbqty2nd_h");
	
	/**
	 * Multi-select header fields; initControl writes a caller value into them as a one-element
	 * array rather than as a plain value.
	 */
	protected static final List<String>  MULTI_VALUE_FIELDS = Arrays.asList( "material_h", "invtype_h","invstatus_h");
	
	private static Log logger = LogFactory.getLog(QueryMaterialInvAccPlugin.class);
	
	// 选择返回数据的最大行数
	private static Integer MAX_SIZE = 2000;
	
	/**
	 * Installs the list filter listener and the quantity-adjusting data provider before the list
	 * loads, then points the list at the balance table from InvAccConst.getBalTb(), the same table
	 * returnData checks selected ids against.
	 */
	@Override
	public void initialize() {

		super.initialize();
		addExecutionListDataProvider();
		String balTb = InvAccConst.getBalTb();
		BillList billList = (BillList) this.getControl("billlistap");
		billList.setBillFormId(balTb);
	}
	
	/**
	 * 获取列表列信息（优先取页面缓存）
	 */
	private List<Map<String, String>> getColumnsFromCache(){
		IPageCache pageCache = this.getPageCache();
		// Metadata is read only on the first call per page; later calls, such as each selection
		// change in buildSelectEntryData, deserialize the JSON copy kept under "listcolumns".
		// Without a page cache the metadata is read every time.
		if (pageCache != null) {
			String lisColumns = pageCache.get("listcolumns");
			if (StringUtils.isEmpty(lisColumns)) {
				pageCache.put("listcolumns",SerializationUtils.toJsonString(getListColumns()));
			}
			return SerializationUtils.fromJsonString(pageCache.get("listcolumns"), List.class);
		}
		return getListColumns();
	}
	
	/**
	 * Reads the runtime form metadata of im_materialinvacc, takes its list grid by the fixed item
	 * key, and keeps only list-column items as maps of "key" (list field id) and "name" (localized
	 * caption); buildSelectEntryData uses "key" to find the matching "_s" entry field.
	 */
	private List<Map<String, String>> getListColumns() {
		FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("im_materialinvacc", MetaCategory.Form), MetaCategory.Form);
		ListGridViewAp billList = (ListGridViewAp)formMeta.getItem("KniUYz0J8g");
		List<ControlAp<?>> items = billList.getItems();
		List<Map<String, String>> columns = new ArrayList<>();
		for (ControlAp<?> item : items) {
			if (item instanceof ListColumnAp) {
				ListColumnAp listColumnAp = (ListColumnAp) item;
				Map<String, String> columnInfo = new HashMap<>();
				columnInfo.put("key", listColumnAp.getListFieldId());
				columnInfo.put("name", listColumnAp.getName().getLocaleValue());
				columns.add(columnInfo);
			}	
		}
		return columns;
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		
		super.preOpenForm(e);
		FormShowParameter showParameter = (FormShowParameter)e.getSource();
		String formid = showParameter.getFormId();
		
		//在IDE设计器中打开时取消
        if ("ide_formdesigner".equals(showParameter.getParentFormId())) {
                e.setCancel(true);
                e.setCancelMessage(CommonUtils
                                .getCodeErrorMessage(new InvBillErrorCode().getIDEDESIGNER_OPEN_INVACCQUERY()));
                return;
        }
        
		// Opening is refused when the user has no org with permission for this form and app, and
		// again when none of those orgs has inventory started; each case sets a coded error
		// message and stops.
		List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(formid, showParameter.getAppId());
		if (permissionOrgs.isEmpty()) {
			e.setCancel(true);
			e.setCancelMessage(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_USE_INVORG()));
			return;
		}
		
		List<Map<String, String>> orgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(permissionOrgs);
		if (orgs == null || orgs.isEmpty()) {
			e.setCancel(true);
			e.setCancelMessage(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ENABLED_INV()));
			return;
		}
		// The remaining org ids are stored as a JSON list in the custom param
		// "HasPermissionAndStartedInvOrg", which the org_h F7 filter and setWarehouseFilter read
		// back later.
		List<Long> idList = new ArrayList<>(orgs.size());
		for (Map<String, String> org : orgs) {
			Long orgId = Long.valueOf(org.get("id"));
			idList.add(orgId);
		}
		showParameter.getCustomParams().put("HasPermissionAndStartedInvOrg", SerializationUtils.toJsonString(idList));
	}
		
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Click listeners cover the confirm button and the fields that open pop-ups (auxiliary
		// base data, lot number, typed auxiliary text); the F7 listeners let beforeF7Select narrow
		// the choices, and each is added only when its control exists.
		addClickListeners("btnquery", "btnok", "auxdetailbasebd", "lotnum_h", "auxdetailtxt");
		//F7事件
		FormUtils.addF7Listener(this, "auxproperty","auxdetailbd");
		
		OrgEdit orgEdit = (OrgEdit) getView().getControl("org_h");
		if (orgEdit != null) {
			orgEdit.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit warehouseEdit = (BasedataEdit) getView().getControl("warehouse_h");
		if (warehouseEdit != null) {
			warehouseEdit.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit locationEdit = (BasedataEdit) getView().getControl("location_h");
		if (locationEdit != null) {
			locationEdit.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit unit = (BasedataEdit) getView().getControl("unit_h");
		if (unit != null) {
			unit.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit owner = (BasedataEdit) getView().getControl("owner_h");
		if(owner != null){
			owner.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit keeper = (BasedataEdit) getView().getControl("keeper_h");
		if(keeper != null){
			keeper.addBeforeF7SelectListener(this);
		}
		// Row clicks and select-all both rebuild the selected entry through buildSelectEntryData,
		// which does nothing unless order-return mode is on.
		BillList billList = (BillList) this.getControl("billlistap");
		billList.addListRowClickListener(this);
		billList.addListRowSelectAllListeners(evt->{
			this.buildSelectEntryData();
		});
		
		// The request query string tells a user's clear click apart from a clear caused by paging.
		// In the second case only "preselectrows" is reset, so the next buildSelectEntryData finds
		// no previous selection to remove and "selectedentity" keeps its rows.
		billList.addClearSelectionListener(evt -> {
			if (RequestContext.get().getQueryString().contains("clearSelection")) { // 直接点击清空按钮触发
				this.buildSelectEntryData();
			} else { // 翻页等情况下分录和列表的清空，不改变保存的选择数据
				this.getPageCache().put("preselectrows", SerializationUtils.toJsonString(new HashSet<>()));
			}
		});
		billList.addItemClickListener(this);
		//恢复上次保存的过滤条件
		String lastQFilterStr = getPageCache().get("lastQFilter");
		if(lastQFilterStr != null && !lastQFilterStr.isEmpty()) {
			QFilter lastQFilter = QFilter.fromSerializedString(lastQFilterStr);
			billList.getFilterParameter().setQFilters(Collections.singletonList(lastQFilter));
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}
	

	/**
	 * Opens the shared multi-line text form modally with the current lot text and a 2000-character
	 * limit; the callback action "lotnum_h" routes the result to lotHCallBack, which turns lines
	 * into a comma list.
	 */
	private void lotHClick() {
		// 打开多文本框
		FormShowParameter parameter = new FormShowParameter();
		Object lotValue = this.getModel().getValue("lotnum_h");
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("params", lotValue);
		parameter.setCustomParam("maxlength", 2000);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("im_multitext");
		parameter.setCaption(ResManager.loadKDString("批号","QueryMaterialInvAccPlugin_7","scmc-im-formplugin",new Object[0]));
		parameter.setCloseCallBack(new CloseCallBack(this, "lotnum_h"));
		this.getView().showForm(parameter);
	}
	
	/**
	 * Uses the first selected row of "auxentry" and opens the text pop-up only when that row's
	 * auxiliary property is of the hand-input value type; any other or blank type leaves the click
	 * with no effect.
	 */
	private void auxDetailTxtClick() {
		
		EntryGrid entryGrid = this.getView().getControl("auxentry");
		int[] selectRows = entryGrid.getSelectRows(); // 默认选中行的下标从0开始
		DynamicObject value = (DynamicObject) this.getModel().getValue("auxproperty", selectRows[0]);
		String valueType = value.getString("valuetype");
		if (valueType == null || StringUtils.isEmpty(valueType) || !AuxPtyValueTypeEnum.BYHANDINPUT.getValue().equals(valueType)) {
			return;
		}
		// 打开多文本框
		FormShowParameter parameter = new FormShowParameter();
		Object auxDetailValue = this.getModel().getValue("auxdetailtxt", selectRows[0]);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCaption(ResManager.loadKDString("辅助属性值","QueryMaterialInvAccPlugin_6","scmc-im-formplugin",new Object[0]));
		parameter.setCustomParam("params", auxDetailValue);
		parameter.setCustomParam("maxlength", 2000);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("im_multitext");
		parameter.setCloseCallBack(new CloseCallBack(this,"auxdetailtxt"));
		this.getView().showForm(parameter);
	}
	
	/**
	 * F7事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		IDataModel bill = this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Dispatches on the field being chosen: org, location, warehouse, owner, keeper and unit
		// narrow the pop-up through its ListShowParameter, the two auxiliary fields hand off to
		// AuxptyFilterHelper, and any other field leaves the pop-up unchanged.
		switch (fieldKey) {
			// 库存组织过滤
		case "org_h":
			// Org choices are limited to the ids saved by preOpenForm, so only permitted orgs with
			// inventory started can be picked.
			String pkSet = (String)this.getView().getFormShowParameter().getCustomParams().get("HasPermissionAndStartedInvOrg");
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet, List.class)));
			break;
		case "location_h":
			setLocationFilter(e, bill, showParameter);
			break;
		case "warehouse_h":
			setWarehouseFilter(e, showParameter);
			break;
		case "owner_h":
			setOwnerFilter(e, bill, showParameter);
			break;
		case "keeper_h":
			setKeeperFilter(e, bill, showParameter);
			break;
		case "unit_h":
			setUnitFilter(bill, showParameter);
			break;
		case "auxproperty":
			AuxptyFilterHelper.beforeAuxProperty(showParameter);
			break;
		case "auxdetailbd":
			AuxptyFilterHelper.beforeAuxpropertydetail(showParameter,getView());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the single material mirrored in material_h1, which materialChange fills only when
	 * exactly one material is chosen, and limits units to those BaseDataServiceHelper lists for
	 * that material and its base unit, using 0 as the base-unit id when the material has none.
	 * With no single material the pop-up is not filtered.
	 */
	private void setUnitFilter(IDataModel bill, ListShowParameter showParameter) {
		DynamicObject material = (DynamicObject) bill.getValue("material_h1");
		if(null != material){
			Long materialId = (Long) material.getPkValue();
			DynamicObject baseUnit = material.getDynamicObject("baseunit");
			Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
			List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialId, srcmuId, "1");
			QFilter qFilter = new QFilter("id", "in", unitIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * 字段改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change record is read, so the new value, old value and row index all come
		// from it.
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		// Setting a field to the same non-null value is ignored; a change from null to null still
		// carries on and re-queries.
		if (null != newValue && newValue.equals(oldValue)) {
			return;
		}
		int rowIndex = valueSet[0].getRowIndex();
		String propName = e.getProperty().getName();
		switch (propName) {
		case "material_h":
			this.materialChange(newValue);
			break;
		case "producedate_h":// 生产日期
		case "expirydate_h":// 有效期
			this.dateChange(propName, newValue);
			break;
		case "warehouse_h":
			this.getModel().setValue("location_h", null);
			break;
		case "auxproperty":
			AuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, this.getView());
			break;
		case "auxdetailbasebd":
			this.getModel().setValue("auxdetailbasebdid", "", rowIndex);
			break;	
		case "orderreturn":
			// Turning order-return mode on shows the advanced panel and empties the list
			// selection, both selection caches and the "selectedentity" entry, so the entry and
			// the caches start in step from nothing.
			Boolean orderReturn = (Boolean) this.getModel().getValue("orderreturn");
			this.getView().setVisible(orderReturn, "advconap");
			if(orderReturn) {
				// 清空当前列表的已选择数据，同时清空分录
				BillList billList = (BillList) this.getControl("billlistap");
				billList.clearSelection();
				this.getPageCache().put("preselectrows", SerializationUtils.toJsonString(new HashSet<>()));
				this.getModel().deleteEntryData("selectedentity");
				this.getPageCache().put("selectedrows", SerializationUtils.toJsonString(new HashSet<>()));
			}
			break;
		// Both check boxes are saved per user as they change, and userParamDeal loads them back
		// the next time the page opens with a "param".
		case "defaultquery":
			Boolean defaultQuery = (Boolean)this.getModel().getValue("defaultquery");
			this.saveUserParamSetting(propName, defaultQuery);
			break;
		case "querynotzero":
			Boolean queryNotZero = (Boolean)this.getModel().getValue("querynotzero");
			this.saveUserParamSetting(propName, queryNotZero);
			break;
		default:
			break;
		}
		// The list is re-queried for auxiliary-entry fields and for every other field except
		// material_h1, the "_s" fields of the selected entry and the order-return box; so the two
		// user-setting boxes also refresh the list.
		if (AUXPTYPROPERTYLIST.contains(propName)) {
			this.queryInventory();
		}else if (!propName.equals("material_h1") && !propName.endsWith("_s") && !"orderreturn".equals(propName)) {
			this.queryInventory();
		}
	}
	
	/**
	 * Loads the im_userparam record for the current user and the given type, creates one when none
	 * exists, stores "1" for true and "0" for false, then saves it.
	 */
	private void saveUserParamSetting(String propName, Boolean paramValue) {
		// 保存当前用户的用户参数：“默认加载库存账”和“是否查询数量为0的库存账”
		long userId = RequestContext.get().getCurrUserId();
		DynamicObject paramObj = BusinessDataServiceHelper.loadSingle("im_userparam", "user,type,value",
				new QFilter[]{new QFilter("type","=",propName).and("user","=",userId)});
		MainEntityType imUserParam = (MainEntityType)EntityMetadataCache.getDataEntityType("im_userparam");
		if(paramObj == null) {
			paramObj = new DynamicObject(imUserParam);
			paramObj.set("user", userId);
			paramObj.set("type", propName);
		}
		paramObj.set("value", paramValue ? "1" : "0");
		SaveServiceHelper.save(imUserParam, new Object[] {paramObj});
	}

	
	/**
	 * Keeps the two dates ordered: a production date becomes the earliest selectable expiry date,
	 * and an expiry date becomes the latest selectable production date. Clearing either one resets
	 * the bound on the other to 1900-01-01 or 2999-12-31.
	 */
	private void dateChange(String propName, Object newValue) {
		if ("producedate_h".equals(propName)) {
			DateEdit dateEdit = (DateEdit) this.getView().getControl("expirydate_h");
			if (newValue == null) {
				dateEdit.setMinDate(DateUtils.getDateBySpecifyValue(1900, 1, 1));
			} else {
				dateEdit.setMinDate((Date) newValue);
			}
		} else if ("expirydate_h".equals(propName)) {
			DateEdit dateEdit = (DateEdit) this.getView().getControl("producedate_h");
			if (newValue == null) {
				dateEdit.setMaxDate(DateUtils.getDateBySpecifyValue(2999, 12, 31));
			} else {
				dateEdit.setMaxDate((Date) newValue);
			}
		}
	}
	
	
	/**
	 * setUnitFilter and setAuxptyEnable read material_h1, so unit and auxiliary property hinge on
	 * one chosen material. With more than one material, material_h1, auxpty_h and unit_h are
	 * cleared and the last two disabled; with exactly one, its base data is mirrored into
	 * material_h1, unit is enabled and auxpty_h follows the material's isuseauxpty flag; with
	 * none, material_h1 is cleared, unit enabled and auxpty_h disabled. A value that is not a
	 * collection just enables both fields.
	 */
	private void materialChange(Object newValue) {
		IFormView view = getView();
		IDataModel model = this.getModel();
		if (!(newValue instanceof DynamicObjectCollection)) {
			view.setEnable(true, "auxpty_h", "unit_h");
			return;
		}
		DynamicObjectCollection materialList = (DynamicObjectCollection) newValue;
		if (materialList.size() > 1) {
			model.setValue("material_h1", null);
			model.setValue("auxpty_h", null);
			model.setValue("unit_h", null);
			view.setEnable(false, "auxpty_h", "unit_h");
		} else if (materialList.size() == 1) {
			DynamicObject baseData = ((DynamicObject) materialList.get(0)).getDynamicObject("fbasedataid");
			model.setValue("material_h1", baseData);
			view.setEnable(true, "unit_h");
			view.setEnable(baseData.getBoolean("isuseauxpty"), "auxpty_h");
		} else {
			model.setValue("material_h1", null);
			view.setEnable(true, "unit_h");
			view.setEnable(false, "auxpty_h");
		}
	}
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		//设置辅助属性枚举是否可编辑
		AuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
		// Without a "param" custom parameter the page opens with no caller-driven filter, only the
		// auxiliary entry state set above.
		JSONObject param = (JSONObject)this.getView().getFormShowParameter().getCustomParam("param");
		if(param == null){
			return;
		}
		this.dealBtn(param);
		// A cached kitResult makes btnok show that text instead of returning data; billType,
		// together with billWHKey below, drives warehouse isolation in getWarehouseIds.
		String kitResult = param.getString("kitResult");
		String billType = param.getString("billType");
		this.getPageCache().put("kitResult", kitResult);
		this.getPageCache().put("billType", billType);
		JSONArray allFieldKey = new JSONArray();

		JSONObject mapparam = param.getJSONObject("mapparam");
		if(mapparam == null){
			return;
		}
		JSONArray fieldDatas = mapparam.getJSONArray("fielddata");
		if(fieldDatas == null){
			return;
		}
		// Each caller field's metadata key is collected into "allfieldkey", the list getQFilter
		// later turns into conditions; the entry whose key is "warehouse" also records the
		// caller's own warehouse field key as "billWHKey".
		int size = fieldDatas.size();
		for (int i = 0; i < size; i++) {
			JSONObject fieldData = fieldDatas.getJSONObject(i);
			String metaKey = fieldData.getString("metadatakey");
			allFieldKey.add(metaKey);
			if("warehouse".equals(metaKey)){
				String billWHKey = fieldData.getString("currentmetadatakey");
				this.getPageCache().put("billWHKey", billWHKey);
			}
		}
		this.getPageCache().put("allfieldkey", allFieldKey.toJSONString());
		List<Long> warehouseIds  = null;
		// The base filter keeps rows where the base, main or second quantity is non-zero.
		QFilter qFilter = new QFilter("baseqty", "<>", 0);
		qFilter.or(new QFilter("qty", "<>", 0));
		qFilter.or(new QFilter("qty2nd", "<>", 0));
		JSONObject field = param.getJSONObject("qfilterfield");
		// Caller values first set owner and keeper types, then fill header fields and add equality
		// conditions; initControl also returns the isolation warehouse ids used just below.
		if(field != null && field.size() > 0){//需要过滤的数据
			qFilter = this.dealKeeperOwner(field, qFilter);
			Map<String, Object> resultMap = this.initControl(param,qFilter);
			qFilter = (QFilter)resultMap.get("qFilter");
			warehouseIds = (List)resultMap.get("warehouseIds");
		}
		// addWarehouseFilter adds the isolation range only when no warehouse condition exists yet,
		// so a caller-chosen warehouse is not widened.
		qFilter = addWarehouseFilter(warehouseIds, qFilter);
		boolean containOrgFilter = containOrgFilter(qFilter);
		IFormView view = this.getView();
		IFormView parentView =view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		String formId = parentView.getEntityId();
		// 从调拨申请单打开且未包含组织过滤时，按有权限的组织过滤
		if(formId.equals("im_transapply")) {
			if (!containOrgFilter) {
			     Object[] hasPermission = NewInvOrgHelper.getHasPermission(formId, this.getView().getFormShowParameter().getAppId());
			      qFilter.and("org","in",hasPermission);
			  }
		}
		// 设置拼接表达式
		String expandQFilterStr = param.getString("expandQFilter");
		// The serialized extra filter from the caller is also cached so queryInventory can add it
		// again on each re-query.
		if (expandQFilterStr != null) {
			QFilter expandQFilter = QFilter.fromSerializedString(expandQFilterStr);
			qFilter.and(expandQFilter);
			getPageCache().put("expandQFilter", expandQFilterStr);
		}
		
		// The plugin class name from the caller's settings is cached for queryInventory;
		// executePlugin ANDs in extension-point filters and may then pass the whole filter to that
		// plugin, whose result is used from here on.
		String pluginName = param.getJSONObject("mapparam").getJSONObject("settingparam")
				   .getString("filterpluginname");
		// 设置拼接表达式-插件
		getPageCache().put("filterpluginName", pluginName);
		QFilter filter2 = executePlugin(pluginName, qFilter);
		
		BillList billList = (BillList) this.getControl("billlistap");
		billList.getFilterParameter().setQFilters(Collections.singletonList(filter2));
		// userParamDeal has to run before the two check boxes are read below, because it loads the
		// saved per-user values into them.
		userParamDeal();
		Boolean value = (Boolean)this.getModel().getValue("defaultquery");
		Boolean queryNotZero = (Boolean)this.getModel().getValue("querynotzero");
		// With default loading off, the condition 1 <> 1, which no row meets, is added so the list
		// starts empty until a field change re-queries.
		if(!value) {
			filter2.and(new QFilter("1","<>",1));
		}
		// With this box on, a row stays only if some quantity minus its locked amount is non-zero;
		// base 10 with 10 locked and main and second both 0 drops the row.
		if (queryNotZero) {
			filter2.and(new QFilter("baseqty-lockbaseqty","<>",0,true)
					.or(new QFilter("qty-lockqty","<>",0,true))
					.or(new QFilter("qty2nd-lockqty2nd","<>",0,true)));
		}
		// 保存初始过滤条件，用于翻页等操作
		this.putLastFilterCache(filter2);
	}
	//处理用户参数：默认加载库存账，是否查询数量为0的库存账
	private void userParamDeal() {
		// Sets each check box to true only when the stored value is exactly "1".
		long userid = RequestContext.get().getCurrUserId();
		String defaultQuery = this.getUserParamByUserAndType(userid,"defaultquery");
		this.getModel().setValue("defaultquery", "1".equals(defaultQuery));
		String queryNotZero = this.getUserParamByUserAndType(userid,"querynotzero");
		this.getModel().setValue("querynotzero", "1".equals(queryNotZero));
	}
	
	/**
	 * Without a stored record the default depends on type: "querynotzero" falls back to "0" (off)
	 * and any other type, such as "defaultquery", to "1" (on). A user with no saved settings sees
	 * the list loaded at once, rows with zero available included.
	 */
	private String getUserParamByUserAndType(long userid,String type) {
		DynamicObject obj =
		QueryServiceHelper.queryOne("im_userparam","type,value",new QFilter[] {
				new QFilter("user","=",userid).and("type", "=", type)
			});
		String value=null;
		if("querynotzero".equals(type)) {
			value = obj == null ? "0" : obj.getString("value");
		} else {
			value = obj == null ? "1" : obj.getString("value");
		}
		return value;
	}
	
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		//设置辅助属性枚举是否可编辑
		AuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
	}
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		
		FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Before "deleteselectentry" removes the chosen "selectedentity" rows, their id_s values
        // are taken out of the "selectedrows" cache; this has to happen while the rows can still
        // be read, so the cache matches the entry afterwards.
        if ("deleteselectentry".equals(operateKey)) {
        	EntryGrid entryGrid = this.getControl("selectedentity");
    		int[] rowIndexs = entryGrid.getSelectRows();
    		Set<String> selectIds = new HashSet<>();
    	    String selectRowStr = this.getPageCache().get("selectedrows");
    		if (!StringUtils.isEmpty(selectRowStr)) { 
    			selectIds = SerializationUtils.fromJsonString(selectRowStr, Set.class);
    		}
    		for (int rowIndex : rowIndexs) {
    			String invId = this.getModel().getValue("id_s", rowIndex).toString();
    			selectIds.remove(invId);
            }
    		this.getPageCache().put("selectedrows", SerializationUtils.toJsonString(selectIds));
            
        }
	}
	
	/**
	 * Removing an auxiliary-property row drops its condition, so the list is re-queried; deletions
	 * in other entries do not re-query.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entryName = e.getEntryProp().getName();
		if (entryName.equals("auxentry")) {
			queryInventory();
		}
	}
	
	/**
	 * First asks every extension registered at "SCMC_IM_INVQUERY_FILTERANDRETURN"
	 * (DefaultInvQueryExpand being the default) for filters built from this view and ANDs each
	 * non-null one onto the current filter.
	 */
	private QFilter executePlugin(String pluginName,QFilter currentFilter) {
		QFilter qFilter = currentFilter;
		PluginProxy<IInvQueryExpand> pluginProxy = PluginProxy.create(new DefaultInvQueryExpand(), IInvQueryExpand.class,"SCMC_IM_INVQUERY_FILTERANDRETURN");
		List<QFilter> expandFilters = pluginProxy
				.callAfter(expand -> expand.getExpandFilterFromQueryView(this.getView()));
		if (expandFilters != null && !expandFilters.isEmpty()) {
			for (QFilter expandFilter : expandFilters) {
				if (expandFilter != null) {
					qFilter = qFilter.and(expandFilter);
				}
			}
		}
		if(StringUtils.isEmpty(pluginName)) {
			return qFilter;
		}
		try {
			// A named plugin class is created by reflection, and its getExpandFilter result
			// replaces the combined filter; a class that is missing or cannot be created becomes a
			// KDBizException naming the class and the interface it must implement.
			Class<?> pluginClass = Class.forName(pluginName);
			IQueryMaterialFilterPlugin getFilterPlugin = (IQueryMaterialFilterPlugin)pluginClass.newInstance();
			return  getFilterPlugin.getExpandFilter(this.getView(), qFilter);
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e2) {
			throw new KDBizException(String.format(ResManager.loadKDString("插件“%1$s”不存在或者该插件没有实现接口“%2$s”,请检查元数据库存查询配置。","QueryMaterialInvAccPlugin_5","scmc-im-formplugin",new Object[0]), pluginName,
					IQueryMaterialFilterPlugin.class.getCanonicalName()));
		}
	}
	
	/**
	 * For owner type and keeper type alike, a caller value is copied into the header field and,
	 * when not blank, added as an equality condition; a missing key sets the header field to
	 * "bos_org". setOwnerFilter and setKeeperFilter later read that header value to decide whether
	 * the F7 gets an org function id.
	 */
	private QFilter dealKeeperOwner(JSONObject field,QFilter qFilter) {
		Set<String> keySet = field.keySet();
		String ownerTypeKey = this.dealKey("ownertype");
		if(keySet.contains("ownertype")){
			Object ownerTypeValue = field.get("ownertype");
			this.getModel().setValue(ownerTypeKey, ownerTypeValue);
			if(StringUtils.isNotBlank(ownerTypeValue)) {
				qFilter = qFilter == null ? new QFilter("ownertype", "=", ownerTypeValue)
						: qFilter.and(new QFilter("ownertype", "=", ownerTypeValue));
			}
		} else {
			this.getModel().setValue(ownerTypeKey, "bos_org");
		}
		String keeperTypeKey = this.dealKey("keepertype");
		if(keySet.contains("keepertype")){
			Object keeperTypeValue = field.get("keepertype");
			this.getModel().setValue(keeperTypeKey, keeperTypeValue);
			if(StringUtils.isNotBlank(keeperTypeValue)) {
				qFilter = qFilter == null ? new QFilter("keepertype", "=", keeperTypeValue)
						: qFilter.and(new QFilter("keepertype", "=", keeperTypeValue));
			
			}
		}else {
			this.getModel().setValue(keeperTypeKey, "bos_org");
		}
		return qFilter;
	}
	
	private Map<String, Object> initControl(JSONObject param,QFilter qFilter){
		JSONObject field = param.getJSONObject("qfilterfield");
		Set<Map.Entry<String, Object>> fieldEntries = field.entrySet();
		IFormView view = this.getView();
		IFormView parentView =view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		// The parent's current rows in "billentry" decide below whether caller values may fill the
		// header; isolation ids start as an empty list.
		int[] currRows = BillViewHelper.getCurrentRowIndexs(parentView, "billentry");//当前行
		List<Long> warehouseIds = new ArrayList<>(16);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(Map.Entry<String, Object> fieldMap:fieldEntries) {
			String key = fieldMap.getKey();
			// Each caller key maps to its header field, e.g. "org" to "org_h"; the field is made
			// visible before the check that skips keys without such a control.
			String headKey = this.dealKey(key);
			// 先把所有字段都设为可见
			this.getView().setVisible(Boolean.TRUE, headKey);
			if(this.getControl(headKey) == null) {
				continue;
			}
			// 辅助属性：绑定辅助属性分录并按其取值过滤
			if("auxpty".equals(key)) {
				Object auxptyId = fieldMap.getValue(); 
				if(null != auxptyId) {
					AuxptyFilterHelper.bindAuxptyEntryById(auxptyId,this.getModel(),this.getView());
					List<Object> ids = AuxptyFilterHelper.getAuxptyIds(this.getModel());
					if(ids != null && !ids.isEmpty()) {
						qFilter = qFilter.and(new QFilter(key, "in", ids)); 
					} 
					continue;
				}
			}
			// Owner and keeper types were already handled by dealKeeperOwner.
			if(key.equals("ownertype") || key.equals("keepertype") ) {
				continue;
			}
			Object value = null;
			// Dates arrive as "yyyy-MM-dd HH:mm:ss" text; one that fails to parse is logged and
			// left null, so it sets no value and adds no condition.
			if(key.equals("expirydate") || key.equals("producedate")) {
				try {
					Object fieldValue = fieldMap.getValue();
					if (fieldValue != null) {
						value = dateFormat.parse((String)fieldValue);
					}
				} catch (ParseException e) {
					logger.warn("库存查询日期转换异常：", e);
				}
			} else {
				value = fieldMap.getValue();
			}
			if("material".equals(key) && param.getBoolean("isDraw")) {
				this.getView().setEnable(false, headKey);
			}
			// The org is written, locked and, when present, added as a condition whatever the
			// caller's row count.
			if("org".equals(key)) {
				this.getView().setEnable(false, headKey);
				this.getModel().setValue(headKey, value);
				if(null != value) {
					qFilter = qFilter == null ? new QFilter(key, "=", value)
							: qFilter.and(new QFilter(key, "=", value));
				}
				continue;
			}
			// Other fields are filled and filtered only when the parent reports at most one
			// current row; with several rows, or a null row array, they stay empty and add no
			// condition.
			if(currRows != null && currRows.length <= 1) {
				// 仓库不在隔离范围内时清空仓库
				if("warehouse_h".equals(headKey)) {
					warehouseIds = this.getWarehouseIds(null);
					if(warehouseIds != null && !warehouseIds.contains(value)) {
						this.getModel().setValue(headKey, null);
						continue;
					}
				}
				if(StringUtils.isNotBlank(value)) {
					// Multi-select fields take the value as a one-element array, and a material is
					// also mirrored into material_h1 for the unit and auxiliary-property logic.
					if (MULTI_VALUE_FIELDS.contains(headKey)) {
						Object[] valueArr = {value};
						this.getModel().setValue(headKey, valueArr);
						if("material_h".equals(headKey)) {
							this.getModel().setValue("material_h1", valueArr[0]);
						}
					}else {
						this.getModel().setValue(headKey, value);
					}
					qFilter = qFilter == null ? new QFilter(key, "=", value)
							: qFilter.and(new QFilter(key, "=", value));
				}
			}
		}
		// The result pairs the combined filter with the isolation ids, which stay an empty list
		// when no warehouse key was handled and may be null when there is no limit;
		// addWarehouseFilter ignores both cases.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("qFilter", qFilter);
		resultMap.put("warehouseIds", warehouseIds);
		return resultMap;
	}
	
	/**
	 * Reports whether any nested condition is on the "org" property; afterCreateNewData uses it to
	 * decide whether transfer applications still need the permitted-org limit.
	 */
	private boolean containOrgFilter(QFilter qFilter) {
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		  for (QFilter.QFilterNest qFilterNest : nests) {
		      String property = qFilterNest.getFilter().getProperty();
              if(property.equals("org")) {
			      return true;
              }
	      }
		  return false;
	}
	
	/**
	 * With a non-empty id list, a null filter becomes "warehouse in ids"; otherwise the condition
	 * is ANDed only if no nested condition already names "warehouse". A null or empty list returns
	 * the filter unchanged.
	 */
	private QFilter addWarehouseFilter(List<Long> warehouseIds, QFilter qFilter) {
		if (warehouseIds != null && !warehouseIds.isEmpty()) {
			if(qFilter == null) {
				qFilter = new QFilter("warehouse", "in", warehouseIds);
			} else {
				boolean hasWarehouseFilter = false;
				List<QFilter.QFilterNest> nests = qFilter.getNests(false);
				for (QFilter.QFilterNest nest : nests) {
					String property = nest.getFilter().getProperty();
					if ("warehouse".equals(property)) {
						hasWarehouseFilter = true;
						break;
					}
				}
				if (!hasWarehouseFilter) {
					qFilter = qFilter.and("warehouse", "in", warehouseIds);
				}
			}
		}
		return qFilter;
	}
	
	/**
	 * Returns the warehouses the current user may use under warehouse isolation for the given
	 * orgs, or for the header org when orgIds is null. It returns null, meaning no limit, when
	 * there is no header org, no cached bill type, or the isolation helper finds no warehouses;
	 * callers add a warehouse condition only for a non-null list.
	 */
	private List<Long> getWarehouseIds(List<Long> orgIds) {
		if (orgIds == null) {
			Object org = this.getModel().getValue("org_h");
			if (org == null) {
				return null;
			}
			Long orgId = ((DynamicObject) org).getLong("id");
			orgIds = Collections.singletonList(orgId);
		}
		String billType = this.getPageCache().get("billType");
		String billWHKey = this.getPageCache().get("billWHKey");
		if(StringUtils.isBlank(billType)) {
			return null;
		}
		Set<Long> warehouseIds = InvBizDataCtrlHelper
				.buildLimitHelper(new DataCtrlSchemeResultHandle[] { new WarehouseIsolateResultHandle() })
				.getDataByUser(orgIds, billType, billWHKey);
		if (warehouseIds.isEmpty()) {
			return null;
		}
		return new ArrayList<>(warehouseIds);
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The confirm button is hidden when the parent's status is "D"; the auxiliary field is
		// then enabled to match the single material, and the advanced panel follows the
		// order-return box as propertyChanged does.
		this.checkParentModelStatus();
		setAuxptyEnable();
		
		// 根据orderreturn复选框的值，显示/隐藏advconap
		Boolean orderReturn = (Boolean) this.getModel().getValue("orderreturn");
		this.getView().setVisible(orderReturn, "advconap");
	}

	/**
	 * Enables auxpty_h only when material_h1 holds a material flagged isuseauxpty; a missing
	 * material disables it.
	 */
	private void setAuxptyEnable() {
		IFormView view = this.getView();
		Object value = view.getModel().getValue("material_h1");
		if (value instanceof DynamicObject) {
			DynamicObject material = (DynamicObject)value;
			view.setEnable(material.getBoolean("isuseauxpty"),"auxpty_h");
		} else {
			view.setEnable(false,"auxpty_h");
		}
	}

	@Override
	public void click(EventObject e) {
		Control c = (Control) e.getSource();
		String key = c.getKey();
		if (StringUtils.isNotBlank(key)) {
			if ("btnok".equals(key)) {
				// A cached kitResult blocks returning: it is shown as a tip and returnData is not
				// called.
				String kitResult = this.getPageCache().get("kitResult");
				if (StringUtils.isNotBlank(kitResult)) {
					this.getView().showTipNotification(kitResult);
					return;
				}
				this.returnData();
			}else if("auxdetailbasebd".equals(key)) {
				// The clicked row index is cached under "clickIndex" because closedCallBack reads
				// it back to know which auxiliary row receives the chosen base data.
				EntryGrid entryGrid = this.getView().getControl("auxentry");
				int[] selectRows = entryGrid.getSelectRows(); //默认选中行的下标从0开始
				this.getPageCache().put("clickIndex", String.valueOf(selectRows[0]));
				AuxptyFilterHelper.showAuxBaseForm(key, selectRows[0], this.getView(), this.getModel(), this);
			}else if("lotnum_h".equals(key)) {
				this.lotHClick();
			} else if ("auxdetailtxt".equals(key)) {
				this.auxDetailTxtClick();
			}
		}
	}
	
	/**
	 * Routes pop-up results by the action id each CloseCallBack was given: auxiliary base data
	 * uses the cached click row, the two text pop-ups go to their own handlers, and any other id
	 * is ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		switch(actionId) {
			case "auxdetailbasebd":
				String clickIndex = this.getPageCache().get("clickIndex");
				AuxptyFilterHelper.handleClosedCallBack(returnDataObj, this.getModel(), clickIndex);
				break;
			case "lotnum_h":
				this.lotHCallBack(closedCallBackEvent);
				break;
			case "auxdetailtxt":
				this.auxDetailTxtCallBack(closedCallBackEvent);
				break;
			default:
				break;
		}
	}
		
	/**
	 * Only a Map result whose operateType is "btnok" is applied; its line breaks become commas,
	 * e.g. "red\nblue" becomes "red,blue", written to the auxiliary row selected when the callback
	 * runs.
	 */
	private void auxDetailTxtCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnDataObj = closedCallBackEvent.getReturnData();
		EntryGrid entryGrid = this.getView().getControl("auxentry");
		int[] selectRows = entryGrid.getSelectRows(); //默认选中行的下标从0开始
		if(returnDataObj instanceof Map) {
			Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
			String value = String.valueOf(returnData.get("content"));
			String operateType = String.valueOf(returnData.get("operateType"));
			if ("btnok".equals(operateType)) {
				value = value.replace("\n", ",");
				this.getModel().setValue("auxdetailtxt", value,selectRows[0]);
			}
		}
	}
	
	/**
	 * Same rule for lot numbers: "L01\nL02" becomes "L01,L02", the comma list getQFilter later
	 * splits back into an "in" condition.
	 */
	private void lotHCallBack(ClosedCallBackEvent evt) {
		Object returnDataObj = evt.getReturnData();
		if(returnDataObj instanceof Map) {
			Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
			String value = String.valueOf(returnData.get("content"));
			String operateType = String.valueOf(returnData.get("operateType"));
			if ("btnok".equals(operateType)) {
				value = value.replace("\n", ",");
				this.getModel().setValue("lotnum_h", value);
			}
		}
	}
	
	private void returnData() {
		List<Long> selectIds = new ArrayList<>();
		// Without order-return mode the ids are the list's current selection; with it they are the
		// id_s values collected in "selectedentity", which can span several pages.
		Boolean orderReturn = (Boolean)this.getModel().getValue("orderreturn");
		if(!orderReturn) {
			// 取选中的列表行数据
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			List<Long> ids = Arrays.stream(primaryKeyValues).map(value -> (Long)value).collect(Collectors.toList());
			selectIds.addAll(ids);
		} else {
			DynamicObjectCollection entries = this.getModel().getEntryEntity("selectedentity");
			for (DynamicObject entry: entries) {
				selectIds.add(entry.getLong("id_s"));
			}
		}
		// 校验数据行数 
		if (selectIds.size() > MAX_SIZE) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("选择的数据的行数，超过最大行数（%1$s）限制，请重新选择数据。","QueryMaterialInvAccPlugin_1","bos-ext-scmc", new Object[0]), MAX_SIZE));
			return;
		}
		if(selectIds.size() > 0) {
			// 验证选取的主键在库存账中存在
			QFilter filter = new QFilter("id", "in", selectIds);
			DynamicObjectCollection invAccColl = QueryServiceHelper.query(InvAccConst.getBalTb(), "id",
					filter.toArray());
			List<Long> invAccIds = null;
			if (invAccColl != null && !invAccColl.isEmpty()) {
				 invAccIds = invAccColl.stream()
	                   .map(invAcc -> invAcc.getLong("id"))
	                   .collect(Collectors.toList());
			}
			if (invAccIds == null || invAccIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("选中的数据有误，请刷新再试。","QueryMaterialInvAccPlugin_0","scmc-im-formplugin",new Object[0]));
				return;
			}
			// 去除在库存账中查不到的主键
			Iterator<Long> iterator = selectIds.iterator();
			while (iterator.hasNext()) {
				Long id = iterator.next();
				if (!invAccIds.contains(id)){
					iterator.remove();
				}
			}
			// The reply carries the caller's "mapparam" with isDraw added. A returntype of "null"
			// sends null, "single" sends only the first remaining id, "multi" sends all of them,
			// and any other value sends the map without "data"; the page then closes.
			JSONObject returnData = new JSONObject();
			JSONObject param = (JSONObject)this.getView().getFormShowParameter().getCustomParam("param");
			Map<String, Object> mapParam = (Map<String, Object>)param.get("mapparam");
			mapParam.put("isDraw", param.getBoolean("isDraw"));
			returnData.put("mapparam", mapParam); 
			Map<String, Object> settingParam = (Map<String, Object>)mapParam.get("settingparam");
			String returnType = (String)settingParam.get("returntype");
			if ("null".equals(returnType)) {
				returnData = null;
			} else if ("single".equals(returnType)) {
				returnData.put("data", new Long[]{selectIds.get(0)});
			} else if ("multi".equals(returnType)) {
				returnData.put("data", selectIds.toArray(new Long[0]));
			}
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","QueryMaterialInvAccPlugin_1","scmc-im-formplugin",new Object[0]));
		}
	}
	
	/**
	 * 查询库存 
	 */
	private void queryInventory() {
		// Clearing "preselectrows" makes the next selection change treat every current list
		// selection as new rather than as a removal from the old page.
		this.getPageCache().put("preselectrows", SerializationUtils.toJsonString(new HashSet<>()));
		// The filter is rebuilt from header values, then the cached caller filter and the
		// extension and plugin filters are added in the same order afterCreateNewData uses.
		QFilter qFilter = getQFilter();
		String expandQFilterStr = getPageCache().get("expandQFilter");
		if (expandQFilterStr != null) {
			QFilter expandQFilter = QFilter.fromSerializedString(expandQFilterStr);
			qFilter.and(expandQFilter);
		}
		
		String pluginName = getPageCache().get("filterpluginName");
		QFilter filter = executePlugin(pluginName, qFilter);
		
		BillList billList = (BillList) this.getControl("billlistap");
		
		//未选仓库时按仓库隔离范围过滤
		if (this.getModel().getValue("warehouse_h") == null) {
			List<Long> warehouseIds = this.getWarehouseIds(null);
			if (warehouseIds != null) {
				filter = filter.and("warehouse", "in", warehouseIds);
			}
		}
		//获取辅助属性
		List<QFilter> auxptyFilterList = AuxptyFilterHelper.getAuxptyFilter(null, this.getModel());
		
		// A null list from AuxptyFilterHelper replaces the whole filter with a condition no row
		// meets, so the list shows nothing; an empty list adds no condition.
		if (null == auxptyFilterList) {
			//辅助属性类型:值不在范围内  没有值，不显示数据
			filter = new QFilter("'1'","!=","1");
		}else if (!auxptyFilterList.isEmpty()) {
			for (QFilter auxptyFilter : auxptyFilterList) {
				filter = filter.and(auxptyFilter);
			}
		}
		// The filter replaces the list's filters, is saved so registerListener can restore it on
		// later requests, and then the list reloads.
		billList.getFilterParameter().setQFilters(Collections.singletonList(filter));
		// 保存过滤条件
		this.putLastFilterCache(filter);
		billList.refresh();
	}
	
	/**
	 * 得到要查询的条件
	 * @return qFilter 查询条件
	 */
	private QFilter getQFilter() {
		
		IDataModel model = this.getModel();
		// "allfieldkey" holds the caller's field keys saved by afterCreateNewData; without it only
		// the non-zero base filter is returned.
		JSONArray fieldKey = (JSONArray)JSONArray.parseArray(this.getPageCache().get("allfieldkey"));
		QFilter qFilter = new QFilter("baseqty", "<>", 0);
		qFilter.or(new QFilter("qty", "<>", 0));
		qFilter.or(new QFilter("qty2nd", "<>", 0));
		if(fieldKey == null) {
			return qFilter;
		}
		int count = fieldKey.size();
		for (int i = 0; i < count; i++) {
			String key = fieldKey.getString(i);
			String headKey = this.dealKey(key);
			// Quantity fields and keys with no header property are skipped, so only caller fields
			// the form shows can add conditions.
			if(QTYLIST.contains(headKey)) {
				continue;
			}
			IDataEntityProperty property = model.getProperty(headKey);
			// 只对表单中存在的字段生成过滤条件
			if(null == property) {
				continue;
			}
			Object value = model.getValue(headKey);
			List<Object> valueList = new ArrayList<>(16);
			// Base data whose id is 0 counts as empty, and a multi-select with no valid ids is
			// skipped.
			if(value instanceof DynamicObject) {
				Object id = ((DynamicObject)value).get("id");
				if(id instanceof Long && id.equals(0L)) {
					continue;
				}
				valueList.add(id);
			} else if(value instanceof DynamicObjectCollection) {
				valueList = getMultiValueIdList(value);
				if (valueList.isEmpty()) {
					continue;
				}
			} else if("lotnum_h".equals(headKey)) {
				if (StringUtils.isEmpty((String) value)) {
					continue;
				}
				String[] lotArr = ((String) value).split(",");
				List<String> lotList = Arrays.stream(lotArr).map(lot -> lot.trim())
						.filter(lot -> !StringUtils.isEmpty(lot)).collect(Collectors.toList());
				valueList.addAll(lotList);
			} else {
				valueList.add(value);
			}
			// One value gives "key = value" and several give "key in (...)", using the caller's
			// field name, not the header key; lots [A1, B2] yield lotnum in [A1, B2].
			if(StringUtils.isNotBlank(value) && !valueList.isEmpty()) {
				boolean isList = false;
				if(valueList.size() > 1) {
					isList =true;
				}
				if(qFilter == null) {
					qFilter = new QFilter(key, isList ? "in" : "=", isList ? valueList : valueList.get(0));
				} else {
					qFilter = qFilter.and(key, isList ? "in" : "=", isList ? valueList : valueList.get(0));
				}
			}
		}
		// As in afterCreateNewData, this box keeps only rows where some quantity minus its locked
		// amount is non-zero.
		Boolean queryNotZero = (Boolean)this.getModel().getValue("querynotzero");
		if (queryNotZero) {
			qFilter.and(new QFilter("baseqty-lockbaseqty","<>",0,true)
					.or(new QFilter("qty-lockqty","<>",0,true))
					.or(new QFilter("qty2nd-lockqty2nd","<>",0,true)));
		}
		return qFilter;
	}
	
	/**
	 * 获取多选基础资料的id
	 */
	private List<Object> getMultiValueIdList(Object value) {
		
		// Each multi-select row holds its base data under "fbasedataid"; rows without it, and ids
		// that are not a Long or equal 0, are skipped, so an all-empty selection yields an empty
		// list that getQFilter skips.
		DynamicObjectCollection materialList = (DynamicObjectCollection) value;
		List<Object> materialIdList = new ArrayList<>(materialList.size());
		for (DynamicObject material : materialList) {
			DynamicObject baseData = material.getDynamicObject("fbasedataid");
			if (baseData == null) {
				continue;
			}
			Object materialId = baseData.get("id");
			if(materialId instanceof Long && !materialId.equals(0L)) {
				materialIdList.add(materialId);
			}
		}
		return materialIdList;
	}
	

	/**
	 * 转换为表头字段标识
	 */
	private String dealKey(String key) {
		
		// "warehouse" becomes "warehouse_h"; initControl, getQFilter and dealKeeperOwner all
		// depend on header fields following this naming.
		String headKey =key + "_h";
		return headKey;
	}
	
	// 只取"_h"前面的字符串
	private String subDealKey(String key) {
		
		return key.substring(0, key.indexOf("_h"));
	}
	
	
	
	
	protected void setLocationFilter(final BeforeF7SelectEvent e, IDataModel bill, ListShowParameter showParameter) {
		
		// A location needs a warehouse: with none chosen a tip is shown and the pop-up cancelled,
		// otherwise WarehouseHelper builds the location filter for that warehouse.
		DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse_h");
		if (warehouse == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择仓库信息。","QueryMaterialInvAccPlugin_4","scmc-im-formplugin",new Object[0]));
			e.setCancel(true);
		} else {
			QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter1);
		}
	}
	
	protected void setWarehouseFilter(final BeforeF7SelectEvent e, ListShowParameter showParameter) {
		
		// The org comes from org_h, or else from the permitted-org list saved by preOpenForm; orgs
		// are then split into those under warehouse isolation and those not.
		DynamicObject org = (DynamicObject) getModel().getValue("org_h");
		List<Object> orgIds =  new ArrayList<>();
		if(org == null) {
			String pkSet = (String) this.getView().getFormShowParameter().getCustomParams()
					.get("HasPermissionAndStartedInvOrg");
			orgIds = pkSet == null || pkSet.isEmpty() ? orgIds : (List<Object>) SerializationUtils.fromJsonString(pkSet, List.class);
		} else {
			orgIds.add(org.getPkValue());
		}
		List<Long> isolateOrgList = new ArrayList<>(orgIds.size());
		List<Long> notIsolateOrgList = new ArrayList<>(orgIds.size());
		WareHouseIsolateHelper.buildIsolateList(getLongOrgIds(orgIds),isolateOrgList, notIsolateOrgList);
		// The choice is the union of allowed warehouses for isolated orgs and all warehouses for
		// the rest; with org A isolated to [W1] and org B not isolated, the list is W1 plus every
		// warehouse of B.
		List<Long> wareHouseIds = new ArrayList<>(16);
		//仓库隔离
		if(!isolateOrgList.isEmpty() ) {
			//获取仓库隔离的仓库列表
			List<Long> wareHIds= this.getWarehouseIds(isolateOrgList);
			if(wareHIds != null) {
				wareHouseIds.addAll(wareHIds);
			}
		}
		if(!notIsolateOrgList.isEmpty()) {
			//获取全部的仓库列表
			wareHouseIds.addAll(WarehouseHelper.getAllWarehouse(new ArrayList<>(notIsolateOrgList)));
		}
		// If the split yields no orgs at all, or the union is empty, every warehouse of the orgs
		// is offered instead.
		if(isolateOrgList.isEmpty() && notIsolateOrgList.isEmpty()) {
			//获取全部的仓库列表
			wareHouseIds = WarehouseHelper.getAllWarehouse(orgIds);
		}
		List<QFilter> filterList = new ArrayList<>(1);
		if (wareHouseIds.isEmpty()) {
			wareHouseIds = WarehouseHelper.getAllWarehouse(orgIds);
		}
		filterList.add(new QFilter("id","in", wareHouseIds));
		showParameter.getListFilterParameter().setQFilters(filterList);
	}
	
	/**
	 * Integer ids, which a deserialized JSON list can hold, are converted to Long; any other id is
	 * cast to Long.
	 */
	private List<Long> getLongOrgIds(List<Object> orgIds){
		List<Long> LongOrgIds = new ArrayList<Long>(orgIds.size());
		if(orgIds.isEmpty()) {
			return LongOrgIds;
		}
		for (Object orgId : orgIds) {
			if(orgId instanceof Integer) {
				LongOrgIds.add(Long.parseLong(orgId.toString()));
			} else {
				LongOrgIds.add((Long)orgId);
			}
		}
		return LongOrgIds;
	}
	
	private void setKeeperFilter(BeforeF7SelectEvent e, IDataModel bill, ListShowParameter showParameter) {
		// The org function id is passed only when the keeper type is "bos_org"; other keeper types
		// leave the pop-up unfiltered.
		String keeperType = (String) bill.getValue("keepertype_h");
		if("bos_org".equals(keeperType)) {
			showParameter.setCustomParam("orgFuncId", "05");
		}
	}
	
	private void setOwnerFilter(BeforeF7SelectEvent e, IDataModel bill, ListShowParameter showParameter) {
		// The org function id is passed only when the owner type is "bos_org"; other owner types
		// leave the pop-up unfiltered.
		String ownerType = (String) bill.getValue("ownertype_h");
		if("bos_org".equals(ownerType)) {
			showParameter.setCustomParam("orgFuncId", "10");
		}
	}


	private void addExecutionListDataProvider() {
		BillList list = (BillList) this.getView().getControl("billlistap");
		// Without the list control neither listener is installed.
		if (list == null) {
			return;
		}
		// 增加过滤条件
		list.addSetFilterListener(new SetFilterListener() {
			
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				// On every list filter pass the auxiliary conditions are added; a null result adds
				// a condition no row meets, so the list is empty.
				List<QFilter> auxptyFilterList = AuxptyFilterHelper.getAuxptyFilter(null, QueryMaterialInvAccPlugin.this.getModel());
				if (null == auxptyFilterList) {
					//辅助属性类型:值不在范围内  没有值，不显示数据
					setFilterEvent.getQFilters().add(new QFilter("'1'","!=","1"));
				}else if (!auxptyFilterList.isEmpty()) {
					for (QFilter auxptyFilter : auxptyFilterList) {
						setFilterEvent.getQFilters().add(auxptyFilter);
					}
				}
			}
		});
		list.addCreateListDataProviderListener(new CreateListDataProviderListener() {

			@Override
			public void createListDataProvider(BeforeCreateListDataProviderArgs e) {

				e.setListDataProvider(new ListDataProvider(){

					@Override
					public DynamicObjectCollection getData(int start, int limit) {
						// After the normal page load, the page's ids go to ReserveHelper, and each
						// returned row overwrites the matching list row's available quantities
						// (from avbbqty, avbbaseqty, avbbtndqty) and locked quantities (from
						// reserveqty, reservebaseqty, reserveunit2ndqty). Rows the reserve query
						// does not return keep their stored values.
						DynamicObjectCollection cols = super.getData(start, limit);
						// 按预留数据更新可用量和锁定量
						Set<Long> invIds = new HashSet<>();
						for (DynamicObject col : cols) {
							invIds.add(col.getLong("id"));
						}
						QFilter filter = new QFilter("id", "in", invIds);
						DataSet invaccAvbbaseqty = ReserveHelper.getInvaccAvbbaseqty(filter.toArray());
						//判断当前列表是否存在对应的字段
						DataEntityPropertyCollection properties = cols !=null && !cols.isEmpty() ? cols.getDynamicObjectType().getProperties():null;
						
						while (invaccAvbbaseqty.hasNext()) {
							Row row = invaccAvbbaseqty.next();
							for (DynamicObject co : cols) {
								if (co.get("id").equals(row.get("id"))) {
									setListField(properties, co, "avbqty", row.get("avbbqty"));
									setListField(properties, co, "avbbaseqty", row.get("avbbaseqty"));
									setListField(properties, co, "avbqty2nd", row.get("avbbtndqty"));
									setListField(properties, co, "lockqty", row.get("reserveqty"));
									setListField(properties, co, "lockbaseqty", row.get("reservebaseqty"));
									setListField(properties, co, "lockqty2nd", row.get("reserveunit2ndqty"));
									break;
								}
							}
						}
						return cols;
					}
					
					
				});
				
			}
			
		});
	}
	/**
	 * 列表中存在该字段时设置字段值
	 */
	protected void setListField(DataEntityPropertyCollection properties, DynamicObject co, String listQty, Object value) {
		// Writes only when the row type has the property, so lists without that quantity column
		// are left as they are.
		if (properties.containsKey(listQty)) {
			co.set(listQty, value);
		}
		
	}
	/**
	 * 控制能否返回数据
	 * @param param
	 */
	private void dealBtn(JSONObject param){
		// Missing "mapparam" or "settingparam" leaves the confirm button as it is.
		JSONObject mapparam = param.getJSONObject("mapparam");
		if(null == mapparam) {
			return;
		}
		JSONObject settingParm = mapparam.getJSONObject("settingparam");
		if(null == settingParm) {
			return;
		}
		IFormView view = this.getView();
		IFormView parentView =view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		DynamicObject parentEntity = parentView.getModel().getDataEntity();
		String key = parentView.getModel().getDataEntityType().getName();
		// When the parent is the workbench edit list, the bill is taken from "targetBillEntity",
		// deserialized with the type named by "targetBillType", and its first object is used
		// instead of the parent's data entity.
		if("im_workbench_editlist".equalsIgnoreCase(key)) {
			String targetBillEntityStr = mapparam.getString("targetBillEntity");
			String targetBillType = mapparam.getString("targetBillType");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetBillType);
			Object[] targetBillEntity = DynamicObjectSerializeUtil.deserialize(targetBillEntityStr, dataEntityType);
			parentEntity = (DynamicObject)targetBillEntity[0];
		}
		String status = parentEntity.getString("billstatus");
		int[] currRows = BillViewHelper.getCurrentRowIndexs(parentView, "billentry");//当前行
		try {
			Map<String,String> setting = (Map<String, String>) JSONUtils.cast(settingParm.toJSONString(), Map.class);
			String returntype = setting.get("returntype");
			// The confirm button is hidden when the return type is blank or "null", when the
			// parent's current rows are null or number more than one, or when the status is null,
			// "C" or "B"; a settings parse failure also hides it and shows the error.
			boolean typeIsNull = StringUtils.isBlank(returntype) || "null".equals(returntype);
			boolean isOneRow  = null == currRows || currRows.length > 1;
			boolean isSubmitOrAudit = null == status || "C".equals(status) || "B".equals(status);
			if(typeIsNull || isOneRow || isSubmitOrAudit) {
				view.setVisible(Boolean.FALSE, "btnok");
			}
		} catch (IOException e) {
			this.getView().showErrorNotification(IMStringUtils.append(ResManager.loadKDString("解析参数时异常：","QueryMaterialInvAccPlugin_3","scmc-im-formplugin",new Object[0]) , e.getMessage()));
			view.setVisible(Boolean.FALSE, "btnok");
			logger.error(e);
		}
	}
	
	
	/**
	 * Hides the confirm button when the parent's billstatus is "D"; if reading the parent fails in
	 * any way the button is made visible instead.
	 */
	private void checkParentModelStatus() {
		try{
			IFormView view = this.getView();
			IFormView parentView =view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
			IDataModel parentModel = parentView.getModel();
			String status = (String)parentModel.getValue("billstatus");
			if("D".equals(status)) {
				this.getView().setVisible(false, "btnok");
			} 
		}catch(Exception ex) {
			this.getView().setVisible(true, "btnok");
		}
	}
	
	/**
	 * Stores the serialized filter under "lastQFilter", or an empty string for null, which
	 * registerListener treats as nothing to restore.
	 */
	private void putLastFilterCache(QFilter filter) {
		if(filter != null) {
			getPageCache().put("lastQFilter", filter.toSerializedString());
		} else {
			getPageCache().put("lastQFilter", "");
		}
	}
	
	/**
	 * When the list is non-empty and the supply-chain parameter is on, locked quantities from
	 * msmod_reserve_bal_sp are summed per inventory id, added onto the matching rows, and
	 * available quantities are recomputed as quantity minus locked.
	 */
	private void mergeReverseSp(DynamicObjectCollection cols) {
		// 合并锁库&拣配正向单据的可用量 
	  	if (cols != null && !cols.isEmpty() && SupplyChainParameterHelper.getScmParam()) {
	  		List<Long> invIdList = cols.stream().map(invAcc -> invAcc.getLong("id")).collect(Collectors.toList());
	  		QFilter spFilter = new QFilter("invid", "in", invIdList);
			
	  		DataSet spReserveDataSet = QueryServiceHelper.queryDataSet("QueryMaterialInvAccPlugin.mergeReverseSp", "msmod_reserve_bal_sp", "invid,baseqty as lockbaseqty,qty as lockqty,qty2nd as lockqty2nd",
					spFilter.toArray(), null);
			if (!spReserveDataSet.hasNext()) {
				return;
			}
			spReserveDataSet = spReserveDataSet.groupBy(new String[] { "invid" }).sum("lockbaseqty").sum("lockqty").sum("lockqty2nd").finish();
			DataEntityPropertyCollection properties = cols.getDynamicObjectType().getProperties();
			while (spReserveDataSet.hasNext()) {
				Row row = spReserveDataSet.next();
				for (DynamicObject invAcc : cols) {
					if (row.getLong("invid").equals(invAcc.getLong("id"))) {
						setMergeQty(properties, invAcc, row,"lockqty");
						setMergeQty(properties, invAcc, row,"lockbaseqty");
						setMergeQty(properties, invAcc, row,"lockqty2nd");
						//合并计算 可用数量
						setAvbMergeQty(properties, invAcc);
						break;
					}
				}
			}
		}
	}
	/**
	 * 处理合并数量
	 */
	protected void setMergeQty(DataEntityPropertyCollection properties, DynamicObject co, Row row, String qtyFiled) {
		// Nulls count as zero on both sides: a row lock of 3 plus a summed lock of 2 stores 5; a
		// field missing from the row type is not touched.
		if (properties.containsKey(qtyFiled)) {
			BigDecimal lockQty = co.getBigDecimal(qtyFiled) != null ? co.getBigDecimal(qtyFiled) : BigDecimal.ZERO;
			BigDecimal lockQtySp = row.getBigDecimal(qtyFiled) != null ? row.getBigDecimal(qtyFiled) : BigDecimal.ZERO;
			co.set(qtyFiled, lockQty.add(lockQtySp));
		}
	}
	/**
	 * 合并的可用量：数量减锁定量
	 */
	protected void setAvbMergeQty(DataEntityPropertyCollection properties, DynamicObject co) {
		// Each available field present is set to its quantity minus its locked quantity, nulls
		// counting as zero; qty 10 with lockqty 4 gives avbqty 6.
		if (properties.containsKey("avbqty")) {
			BigDecimal qty = co.getBigDecimal("qty") != null ? co.getBigDecimal("qty") : BigDecimal.ZERO;
			BigDecimal lockQty = co.getBigDecimal("lockqty") != null ? co.getBigDecimal("lockqty") : BigDecimal.ZERO;
			co.set("avbqty", qty.subtract(lockQty));
			
		}
		if (properties.containsKey("avbbaseqty")) {
			BigDecimal qty = co.getBigDecimal("baseqty") != null ? co.getBigDecimal("baseqty") : BigDecimal.ZERO;
			BigDecimal lockQty = co.getBigDecimal("lockbaseqty") != null ? co.getBigDecimal("lockbaseqty") : BigDecimal.ZERO;
			co.set("avbbaseqty", qty.subtract(lockQty));
		}
		if (properties.containsKey("avbqty2nd")) {
			BigDecimal qty = co.getBigDecimal("qty2nd") != null ? co.getBigDecimal("qty2nd") : BigDecimal.ZERO;
			BigDecimal lockQty = co.getBigDecimal("lockqty2nd") != null ? co.getBigDecimal("lockqty2nd") : BigDecimal.ZERO;
			co.set("avbqty2nd", qty.subtract(lockQty));
		}
		
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// Each row click rebuilds the selected entry; outside order-return mode this does nothing.
		this.buildSelectEntryData();
	}
	
	private void buildSelectEntryData() {
		// Only order-return mode keeps "selectedentity", an entry that gathers picks across list
		// pages.
		Boolean orderReturn = (Boolean)this.getModel().getValue("orderreturn");
		if(!orderReturn) {
			return;
		}
		// "preselectrows" is the list's selection as of the previous call; comparing it with the
		// current one gives the deselected ids (removeIds) and the newly selected ids
		// (curSelectIds). Previous {1, 2} and current {2, 3} give removeIds {1} and new {3}, and
		// {2, 3} is cached as the next previous selection.
		String preSelectRowStr = this.getPageCache().get("preselectrows");
		Set<String> preSelectIds = new HashSet<>();
		if (!StringUtils.isEmpty(preSelectRowStr)) { 
			preSelectIds = SerializationUtils.fromJsonString(preSelectRowStr, Set.class);
		}
		Set<String> removeIds = new HashSet<>(preSelectIds);
		
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Set<String> curSelectIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(id -> id.toString())
		.collect(Collectors.toSet());
		this.getPageCache().put("preselectrows", SerializationUtils.toJsonString(curSelectIds));
		removeIds.removeAll(curSelectIds); // 待移除的id
		curSelectIds.removeAll(preSelectIds);
		
		// 对应库存账的id
		String invRowStr = this.getPageCache().get("selectedrows");
		Set<String> selectedIds = new HashSet<>(); 
		if (!StringUtils.isEmpty(invRowStr)) { 
	 		selectedIds = SerializationUtils.fromJsonString(invRowStr, Set.class);
		}
	    // Deselected ids leave "selectedrows", and their "selectedentity" rows are found by id_s
	    // and deleted by index in one call.
	    selectedIds.removeAll(removeIds); // 待移除的库存账id
	    if(!removeIds.isEmpty()) {
	    	DynamicObjectCollection entries = this.getModel().getEntryEntity("selectedentity");
			List<Integer> ids = new ArrayList<>(removeIds.size()); 
			for (int i=0;i<entries.size();i++) {
				DynamicObject entry = entries.get(i);
				String invId = entry.getString("id_s");
				if (removeIds.contains(invId)){
					ids.add(i);
				}
			}
			int[] indexArr = new int[ids.size()];
			for(int i=0;i<ids.size();i++) {
				indexArr[i] = ids.get(i);
			}
	    	this.getModel().deleteEntryRows("selectedentity",indexArr);
	    }
		// Data row i is paired with formatted row i, so both must come from the same selected-row
		// query.
		QueryResult queryResult = billList.getSelectedRowDatas(new ArrayList<>(),selectedRows);
		DynamicObjectCollection selectDatas = queryResult.getCollection();
		List<FormatRowData> formatRowDatas = queryResult.getFormatRowDatas();
		List<Map<String, String>> columns = getColumnsFromCache();
		
		for (int i = 0; i < selectDatas.size(); i++) {
			DynamicObject selectedData = selectDatas.get(i);
			String invId = selectedData.getString("id");
			if(!curSelectIds.contains(invId)) {
				continue;
			}
			// A new id gets an entry row holding id_s plus each list column copied into the field
			// named by the column key with dots removed and "_s" added, e.g. "material.number" to
			// "materialnumber_s", when that field exists. Auxiliary property text is rebuilt first
			// by formatAuxProp.
			if (!selectedIds.contains(invId)) {
				int index = this.getModel().createNewEntryRow("selectedentity");
				this.getModel().setValue("id_s", invId,index);
				FormatRowData formatRowData = formatRowDatas.get(i);
				for (Map<String, String> column : columns) {
					String fieldKey = column.get("key");
					FormatFieldData formatFieldData = formatRowData.get(fieldKey);
					if("auxpty".equals(fieldKey)) {
						this.formatAuxProp(formatFieldData);
					} 
					String selectField = fieldKey.replace(".", "") + "_s";
					if(this.getModel().getProperty(selectField) != null) {
						Object value = formatFieldData.getFieldValueDesc();
						// A display value that is an array with a BigDecimal in its second slot is
						// reduced to that number before it is stored.
						if (value instanceof Object[] && ((Object[])value)[1] != null && ((Object[])value)[1] instanceof BigDecimal) {
							value = ((Object[])value)[1];
						} 
						this.getModel().setValue(selectField, value, index);
					}
				}
			}
			// The id is recorded whether or not a row was added, and the set is saved for the next
			// call and for returnData's paging-safe selection.
			selectedIds.add(invId);
		}
		this.getPageCache().put("selectedrows", SerializationUtils.toJsonString(selectedIds));
	}
	
	@SuppressWarnings("rawtypes")
	private void formatAuxProp(FormatFieldData formatFieldData) {
		// Joins the display text of each auxiliary value with ";": from each map's "alias" it
		// takes the second slot of an array with at least two items, or the text itself. [{alias:
		// [x, "Red"]}, {alias: "L"}] becomes "Red;L"; a value that is not a list leaves the
		// description unchanged.
		Object fieldValue = formatFieldData.getFieldValue();
		if (fieldValue instanceof List) {
			List fieldValueList = (List)fieldValue;
			StringBuilder valueBuilder = new StringBuilder();
			for (Object listValue : fieldValueList) {
				if (listValue instanceof Map) {
					Map fieldValueTmp = (Map)listValue;
					Object flexValueVObject = fieldValueTmp.get("alias");
					if (valueBuilder.length() > 0) {
						valueBuilder.append(";");
					}
					if (flexValueVObject instanceof Object[] && (((Object[])flexValueVObject).length) > 1) {
						valueBuilder.append(((Object[])flexValueVObject)[1]);
					} else if (flexValueVObject instanceof String) {
						valueBuilder.append(flexValueVObject);
					}
				}
			}
			formatFieldData.setFieldValueDesc(valueBuilder.toString());
		}
	}
}
