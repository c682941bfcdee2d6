/*
 * Edit-form plugin for an inventory inspection bill. It keeps each entry row's warehouse,
 * location, owner, quantity and inspection-org fields consistent as the user edits or adds rows.
 * Changes to pending, source or qualified warehouse and location fields fill in the qualified
 * warehouse and location, and quantity changes recompute the qualified, unqualified, recheck and
 * inbound quantities. Which fields are visible or editable depends on the inventory scheme's
 * isoutupdate flag, the biz type number and the KC0003 setting in sbs_intersystemcallconf. After
 * three named operations succeed, it sends the bill to an external biz service and shows the JSON
 * result in a modal message form or a new-tab result page; both callbacks share the id
 * "bar_inspectionrelease". Row deletion is refused on bills from three upstream entities when it
 * would remove the last row matched to an upstream entry.
 */
package kd.scmc.im.formplugin.inspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.consts.InvInspectBillConst;
import kd.scmc.im.formplugin.ImBillEditPlugin;
import kd.scmc.im.utils.FormUtils;

/**
 * 检验单编辑插件
 *
 */
public class InvInspectBillEditPlugin extends ImBillEditPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Registers F7 listeners on the six warehouse and location lookups so that beforeF7Select
		// runs for each of them.
		super.registerListener(e);
		FormUtils.addF7Listener(this,new String[]{"outwarehouse","outlocation",
				"qualifiedwarehouse","unqualifiedwarehouse","qualifiedlocation","unqualifiedlocation"});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		// The cast assumes every lookup handled here opens as a list.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		ImBillEditHelper helper = new ImBillEditHelper(this.getView());
		// The current billentry row tells the location lookups which row's warehouse to filter by.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		switch (key) {
		case "outwarehouse":
		case "qualifiedwarehouse":
		case "unqualifiedwarehouse":
			//仓库
			helper.warehouseSelect(e, showParameter,this.getModel());
			break;
		// Each location lookup passes the warehouse field that pairs with it in the same row:
		// outlocation with outwarehouse, qualifiedlocation with qualifiedwarehouse,
		// unqualifiedlocation with unqualifiedwarehouse.
		case "outlocation":
			//库位
			helper.locationSelect(e, showParameter,this.getModel(), rowIndex, "outwarehouse");
			break;
		case "qualifiedlocation":
			//库位
			helper.locationSelect(e, showParameter,this.getModel(), rowIndex, "qualifiedwarehouse");
			break;
		case "unqualifiedlocation":
			//库位
			helper.locationSelect(e, showParameter,this.getModel(), rowIndex, "unqualifiedwarehouse");
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change in the set supplies the row index, and every case below acts on
		// that single row.
		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
		case "outwarehouse":
			// 待检仓库变更
			changeOutWarehouse(valueSet, "outlocation");
			//合格仓库
			setWareHouseToQualWareHouse(this.getModel().getEntryRowEntity("billentry", rowIndex), rowIndex, "outwarehouse", "outlocation");
			break;
		case "outlocation":
			// 待检区库位变更
			changeOutLocation(rowIndex);
			break;
		case "warehouse":
			// 仓库变更
			changeWarehouse(rowIndex);
			break;
		case "location":
			// 库位变更
			changeLocation(rowIndex);
			break;
		case "invscheme":
			// 方案变更
			handleOutWarehouseVisible();
			break;
		case "entryreqorg":
			changeEntryReqOrg((DynamicObject) valueSet[0].getNewValue(), rowIndex);
			break;
		case "qualifiedwarehouse":
			// 合格仓库变更
			changeOutWarehouse(valueSet, "qualifiedlocation");
			break;
		case "unqualifiedwarehouse":
			// 不合格仓库变更
			changeOutWarehouse(valueSet, "unqualifiedlocation");
			break;
		// Unit, quantity and qualified quantity changes all go through the same recalculation, and
		// propName tells it which field to revert if a limit is broken.
		case "unit":
		case "qty":
		case "qualifiedqty":
			calculateQty(valueSet[0], rowIndex, propName);
			break;
		}
	}

	/**
	 * Recomputes the dependent quantities of one row from its qty, qualifiedqty, unit and base
	 * unit. For example, qty 10 and qualifiedqty 7 give 3 for unqualifiedqty, checkagainqty and
	 * unqualremaininvqty, and 7 for qualremaininvqty, while the four inbound quantities go back to
	 * zero. Each base quantity is the matching quantity converted into the base unit through
	 * getDesQtyConv.
	 */
	private void calculateQty(ChangeData changeData, int rowIndex, String propName) {
		Object bizType = this.getModel().getValue("biztype");
		// The cast and the getString call assume biztype is already set on the bill.
		String number = ((DynamicObject) bizType).getString("number");
		boolean salOrInspect = "210".equals(number) || "430".equals(number);
		// 判断系统级参数配置
		boolean enableImQmc = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
		// A negative quantity is set to zero and the method stops, so the dependent quantities are
		// not recomputed in this call.
		if ("qty".equals(propName) && BigDecimal.ZERO.compareTo((BigDecimal) changeData.getNewValue()) > 0) {
			DataChangeHelper.setValue(this.getView().getModel(), propName, BigDecimal.ZERO, rowIndex,
					true);
			return;
		}
		// 未启用 且 是销售或生产检验 则进行以下操作
		if (!enableImQmc && salOrInspect) {
			IDataModel model = getModel();
			DynamicObject billEntry = model.getEntryRowEntity("billentry", rowIndex);
			BigDecimal qty = billEntry.getBigDecimal("qty");
			BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
			BigDecimal qualifiedQty = billEntry.getBigDecimal("qualifiedqty");
			DynamicObject baseUnit = billEntry.getDynamicObject("baseunit");
			DynamicObject unit = billEntry.getDynamicObject("unit");
			DynamicObject material = billEntry.getDynamicObject("material");
			// The qualified quantity is converted to base units and checked against the row's
			// stored baseqty. For example, a qualified base quantity of 12 against a baseqty of 10
			// is rejected.
			BigDecimal qualifiedBaseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qualifiedQty, baseUnit);
			IFormView view = getView();
			if (qualifiedBaseQty.compareTo(baseQty) > 0) {
				String msg = ResManager.loadKDString("物料明细第{0}行：合格基本数量不能大于基本数量。",
						"InvInspectBillEditPlugin_4", "scmc-im-formplugin", rowIndex + 1);
				getView().showErrorNotification(msg);
				// setValue inside beginInit/endInit does not raise change events, which is why
				// each write is followed by an explicit updateView.
				model.beginInit();
				// Only a qualifiedqty or qty change is reverted to its old value; a unit change
				// that breaks the limit shows the error and leaves the values as they are.
				if ("qualifiedqty".equals(propName)) {
					BigDecimal qualifiedQtyOld = (BigDecimal) changeData.getOldValue();
					model.setValue("qualifiedqty", qualifiedQtyOld, rowIndex);
					view.updateView("qualifiedqty", rowIndex);
				} else if ("qty".equals(propName)) {
					BigDecimal qtyOld = (BigDecimal) changeData.getOldValue();
					model.setValue("qty", qtyOld, rowIndex);
					view.updateView("qty", rowIndex);
				}
				model.endInit();
				return;
			}

			model.beginInit();
			// 更新其他字段的值
			BigDecimal subNum = qty.subtract(qualifiedQty);
			BigDecimal unqualifiedBaseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, subNum, baseUnit);
			// 不合格数量 = 数量 - 合格数量
			model.setValue("unqualifiedqty", subNum, rowIndex);
			view.updateView("unqualifiedqty", rowIndex);

			// 不合格基本数量 = 数量*单位换算率
			model.setValue("unqualifiedbaseqty", unqualifiedBaseQty, rowIndex);
			view.updateView("unqualifiedbaseqty", rowIndex);

			// 合格基本数量 = 数量*单位换算率
			model.setValue("qualifiedbaseqty", qualifiedBaseQty, rowIndex);
			view.updateView("qualifiedbaseqty", rowIndex);

			// 复检数量
			model.setValue("checkagainqty", subNum, rowIndex);
			view.updateView("checkagainqty", rowIndex);

			// 复检基本数量
			model.setValue("checkagainbaseqty", unqualifiedBaseQty, rowIndex);
			view.updateView("checkagainbaseqty", rowIndex);

			model.setValue("qualremaininvqty", qualifiedQty, rowIndex);
			view.updateView("qualremaininvqty", rowIndex);

			// 合格剩余入库基本数量
			model.setValue("qualremaininvbaseqty", qualifiedBaseQty, rowIndex);
			view.updateView("qualremaininvbaseqty", rowIndex);

			model.setValue("unqualremaininvqty", subNum, rowIndex);
			view.updateView("unqualremaininvqty", rowIndex);

			// 不合格剩余入库基本数量
			model.setValue("unqualremaininvbaseqty", unqualifiedBaseQty, rowIndex);
			view.updateView("unqualremaininvbaseqty", rowIndex);

			// The inbound quantities are reset to zero each time, so any earlier inbound figures
			// on the row are replaced.
			model.setValue("qualifiedinvqty", BigDecimal.ZERO, rowIndex);
			view.updateView("qualifiedinvqty", rowIndex);

			// 合格仓入库基本数量
			model.setValue("qualifiedinvbaseqty", BigDecimal.ZERO, rowIndex);
			view.updateView("qualifiedinvbaseqty", rowIndex);

			model.setValue("unqualifiedinvqty", BigDecimal.ZERO, rowIndex);
			view.updateView("unqualifiedinvqty", rowIndex);

			// 不合格仓入库基本数量
			model.setValue("unqualifiedinvbaseqty", BigDecimal.ZERO, rowIndex);
			view.updateView("unqualifiedinvbaseqty", rowIndex);

			model.endInit();

		}
	}


	/**
	 * For each owner type equal to "bos_org", the owner is reset to the scheme service's default
	 * for the row; then the inspection org is recalculated from the bill-level org.
	 */
	private void changeEntryReqOrg(DynamicObject newValue, int rowIndex) {
		IDataModel model = getModel();
		String inOwnerType = (String) model.getValue("ownertype", rowIndex);
		if ("bos_org".equals(inOwnerType)) {
			Object defalutOwner = getInvSchemeService().getDefalutOwner(inOwnerType, rowIndex);
			model.setValue("owner", defalutOwner, rowIndex);
		}
		String outOwnerType = (String) model.getValue("outownertype", rowIndex);
		if ("bos_org".equals(outOwnerType)) {
			Object defaultOutOwner = getInvSchemeService().getDefalutOutOwner(outOwnerType, rowIndex);
			model.setValue("outowner", defaultOutOwner, rowIndex);
		}
		DynamicObject org = (DynamicObject) model.getValue("org");
		this.setInspectOrg(org, rowIndex);
	}

	/**
	 * Runs when the inventory scheme changes. The isoutupdate flag shows the pending warehouse and
	 * location and hides generatelot, or the reverse. When the flag is false, outwarehouse and
	 * outlocation are cleared on every row.
	 */
	private void handleOutWarehouseVisible() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (scheme == null) {
			return;
		}
		boolean isOutUpdate = scheme.getBoolean("isoutupdate");
		// 待检仓库可见
		this.getView().setVisible(isOutUpdate, "outwarehouse", "outlocation");
		// 出库仓关联生成批号
		this.getView().setVisible(!isOutUpdate, "generatelot");
		if (!isOutUpdate) {
			DynamicObjectCollection entryEntityList = getModel().getEntryEntity("billentry");
			for (int i = 0; i < entryEntityList.size(); i++) {
				this.getModel().setValue("outwarehouse", null, i);
				this.getModel().setValue("outlocation", null, i);
			}
		}
	}

	/**
	 * Applies to biz type "430" and to the material purchase and material sale sets; for these,
	 * the qualified location may follow the pending location.
	 */
	private void changeOutLocation(int rowIndex) {
		// 生产检验、物料采购、物料销售：合格仓库与待检仓库相同且合格库位为空时，合格库位 默认等于 待检库位
		// 适用单据类型编码
		HashSet<String> bizTypes = new HashSet<>(8);
		// 生产检验单
		bizTypes.add("430");
		// 物料采购
		bizTypes.addAll(InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET);
		// 物料销售
		bizTypes.addAll(InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET);
		boolean isSet = isSetLocation(bizTypes);
		setQualifiedLocation("outwarehouse", "outlocation", rowIndex, isSet);
	}

	/**
	 * Only bills whose biz type is in the material sale return set copy the row's warehouse and
	 * location into empty qualified fields.
	 */
	private void changeWarehouse(int rowIndex) {
		DynamicObject bizType = getBill().getDynamicObject("biztype");
		// 如果单据类型没填，则返回
		if (bizType == null) {
			return;
		}
		String number = bizType.getString("number");
		// 如果不是物料销售退货，则返回
		if (!InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(number)) {
			return;
		}
		setWareHouseToQualWareHouse(this.getModel().getEntryRowEntity("billentry", rowIndex), rowIndex,
				"warehouse","location");
	}

	/**
	 * For sale return biz types, the qualified location may follow the row's location when the
	 * qualified warehouse equals its warehouse.
	 */
	private void changeLocation(int rowIndex) {
		// 物料销售退货单：合格仓库与仓库相同且合格库位为空时，合格库位 默认等于 库位
		// 适用单据类型编码
		HashSet<String> bizTypes = new HashSet<>(4);
		// 物料销售退货
		bizTypes.addAll(InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET);
		boolean isSet = isSetLocation(bizTypes);
		setQualifiedLocation("warehouse", "location", rowIndex, isSet);
	}

	/**
	 * Returns true only when the bill has a biz type and its number is in numSet.
	 */
	private boolean isSetLocation(HashSet<String> numSet) {
		DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
		if (bizType == null) {
			return false;
		}
		String number = bizType.getString("number");
		if (numSet.contains(number)) {
			return true;
		}
		return false;
	}

	/*
	仓库key：     来源仓库字段
	库位key：     来源库位字段
	rowIndex：行索引
	isSet：       是否设置合格库位
	 */
	private void setQualifiedLocation(String wh, String l, int rowIndex, boolean isSet) {
		if (!isSet) {
			return;
		}
		DynamicObject qualifiedWareHouse;
		DynamicObject qualifiedLocation;
		DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
		DynamicObject wareHouse = entry.getDynamicObject(wh);
		if (wareHouse == null) {
			return;
		}
		qualifiedWareHouse = entry.getDynamicObject("qualifiedwarehouse");
		qualifiedLocation = entry.getDynamicObject("qualifiedlocation");
		if (qualifiedWareHouse != null && qualifiedLocation == null) {
			if (wareHouse.getPkValue().equals(qualifiedWareHouse.getPkValue())) {
				// 设置库位
				DynamicObject location = entry.getDynamicObject(l);
				this.getModel().setValue("qualifiedlocation", location, rowIndex);
			}
		}
	}

	/**
	 * 处理界面可见性 合格仓库、合格库位，一直可见； 有待检仓库时，待检仓库、待检库位可见，待检仓库关联生成批号不可见； 没有待检仓库时，待检仓库、待检库位不可见，待检仓库关联生成批号可见；
	 */
	@Override
	protected void handleVisible() {
		// Returns before the biz-type quantity visibility is applied when no inventory scheme is
		// set.
		super.handleVisible();
		DynamicObject invScheme = (DynamicObject) this.getModel().getValue("invscheme");
		if (invScheme == null) {
			return;
		}
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		this.getView().setVisible(!isOutUpdate, new String[]{"generatelot"});
		this.getView().setVisible(isOutUpdate, new String[]{"outwarehouse", "outlocation"});
		handleQtyVisibleByBizType();
	}

	/**
	 * Sets the must-input flag on each listed field control, skipping keys whose control is not a
	 * FieldEdit on the view.
	 */
	private void setMustInput(IFormView view, boolean isMustInput, String... keys) {
		for (String key : keys) {
			FieldEdit control = (FieldEdit) view.getControl(key);
			if (control != null) {
				control.setMustInput(isMustInput);
			}
		}
	}

	/**
	 * 根据单据类型 处理字段可见性
	 * 1.复检数量  复检基本数量 单据类型是物料销售显示
	 * 2.合格入库基本数量  合格入库数量  不合格入库基本数量  不合格入库数量 单据类型为生产检验单或物料销售 显示
	 * 3.合格剩余入库基本数量  合格剩余入库数量  不合格剩余入库基本数量  不合格剩余入库数量 单据类型为生产检验单或物料销售 显示
	 */
	private void handleQtyVisibleByBizType() {
		// Assumes biztype is set. Recheck quantities are shown only for material sale types;
		// inbound and remaining inbound quantities are shown for "430" or material sale.
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		String number = bizType.getString("number");
		boolean visibleQty = false;
		//物料销售
		boolean isMatSale = InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(number);
		//生产检验单、物料销售
		if ("430".equals(number) || isMatSale) {
			visibleQty = true;
		}
		this.getView().setVisible(isMatSale, new String[]{"checkagainbaseqty", "checkagainqty",
				"checkagainbaseqty","checkagainqty"});
		this.getView().setVisible(visibleQty, new String[]{"qualifiedinvbaseqty", "qualifiedinvqty",
				"unqualifiedinvbaseqty", "unqualifiedinvqty", "qualremaininvbaseqty", "qualremaininvqty",
				"unqualremaininvbaseqty", "unqualremaininvqty"});
	}

	/**
	 * When data is bound, each row's empty qualified warehouse and location are filled in.
	 * Purchase and sale types copy from the pending pair, and sale return types copy from the
	 * warehouse and location pair. Purchase and sale are tested first, so a number in both groups
	 * uses the pending pair.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject invInspect = (DynamicObject) this.getModel().getDataEntity();
		DynamicObject bizType = invInspect.getDynamicObject("biztype");
		if (bizType == null) {
			return;
		}
		String number = bizType.getString("number");
		DynamicObjectCollection billEntry = invInspect.getDynamicObjectCollection("billentry");
		for (int i = 0; i < billEntry.size(); i++) {
			DynamicObject entry = (DynamicObject) billEntry.get(i);
			// 物料采购、物料销售
			if (InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET.contains(number) || InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(number)) {
				setWareHouseToQualWareHouse(entry, i, "outwarehouse", "outlocation");
			} else if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(number)) {
				// 物料销售退货
				setWareHouseToQualWareHouse(entry, i, "warehouse", "location");
			}
		}
	}

	/**
	 * Copies the source warehouse only when it is set and the qualified warehouse is empty. The
	 * location is copied only inside that branch, so a row that already has a qualified warehouse
	 * keeps its qualified location as well.
	 */
	private void setWareHouseToQualWareHouse(DynamicObject entry, Integer i, String wareHouse,String location) {
		DynamicObject wareHouseObj;
		DynamicObject qualifiedWareHouse;
		DynamicObject qualifiedLocation;
		wareHouseObj = entry.getDynamicObject(wareHouse);
		qualifiedWareHouse = entry.getDynamicObject("qualifiedwarehouse");
		if (wareHouseObj != null && qualifiedWareHouse == null) {
			this.getModel().setValue("qualifiedwarehouse", wareHouseObj, i);
			DynamicObject locationObj = entry.getDynamicObject(location);
			qualifiedLocation = entry.getDynamicObject("qualifiedlocation");
			if (locationObj != null && qualifiedLocation == null) {
				this.getModel().setValue("qualifiedlocation", locationObj, i);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Entry request orgs are filled in before the parent's new-data handling. Inspection orgs
		// are set after it, so they read the org values left by the parent.
		initEntryReqOrg();
		super.afterCreateNewData(e);
		initInspectOrg();
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// For each added row, each of the three location fields is enabled or disabled according
		// to its paired warehouse. If KC0003 is enabled, qualifiedqty is locked on that row.
		super.afterAddRow(e);
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		boolean enableImQmc =
				SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
		for (RowDataEntity row : rowDataEntities) {
			int insertRow = row.getRowIndex();
			// 更新库位可录性
			ImBillEditHelper helper = new ImBillEditHelper(this.getView());
			helper.updateEnableLocation("outlocation", (DynamicObject) this.getModel().getValue("outwarehouse", insertRow),
					insertRow);
			helper.updateEnableLocation("qualifiedlocation", (DynamicObject) this.getModel().getValue("qualifiedwarehouse", insertRow),
					insertRow);
			helper.updateEnableLocation("unqualifiedlocation", (DynamicObject) this.getModel().getValue("unqualifiedwarehouse",
					insertRow), insertRow);
			// 启用系统级参数时，合格数量不可录
			if(enableImQmc){
				this.getView().setEnable(Boolean.FALSE, insertRow, "qualifiedqty");
			}
		}
		// Both initialisers loop over all rows, not just the added ones, so every row's insporg is
		// recalculated after each add.
		initEntryReqOrg();
		initInspectOrg();
	}

	/**
	 * Only for biz type "430", each row with an empty entryreqorg gets the bill org, and its
	 * owners and inspection org are then refreshed.
	 */
	private void initEntryReqOrg() {
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType == null) {
			return;
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		String number = bizType.getString("number");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = (DynamicObject) entryEntity.get(i);
			DynamicObject entryReqOrg = entry.getDynamicObject("entryreqorg");
			// 生产检验单
			if ("430".equals(number) && entryReqOrg == null) {
				this.getModel().setValue("entryreqorg", org, i);
				changeEntryReqOrg(org, i);
			}
		}
	}

	@Override
	protected void setEnable4IsDraw(boolean isDraw) {
		super.setEnable4IsDraw(isDraw);
		Object invscheme = this.getModel().getValue("invscheme");
		if (invscheme == null) {
			return;
		}
		String number = ((DynamicObject) invscheme).getString("number");
		if ("410".equals(number)) {
			this.getView().setEnable(!isDraw, "invscheme");
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		Object bizType = this.getModel().getValue("biztype");
		String number = ((DynamicObject) bizType).getString("number");
		IFormView view = this.getView();
		List<RowDataEntity> entities = e.getRows();
		ImBillEditHelper helper = new ImBillEditHelper(view);
		boolean enableImQmc =
				SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003");
		// 销售或生产检验
		boolean salOrInspect = "210".equals(number) || "430".equals(number);
		RowDataEntity rowDataEntity;
		for (int i = 0; i < entities.size(); i++) {
			rowDataEntity = entities.get(i);
			DynamicObject entry = rowDataEntity.getDataEntity();
			int rowIndex = rowDataEntity.getRowIndex();
			// 更新库位可录性
			helper.updateEnableLocation("outlocation", entry.getDynamicObject("outwarehouse"), rowIndex);
			helper.updateEnableLocation("qualifiedlocation", entry.getDynamicObject("qualifiedwarehouse"), rowIndex);
			helper.updateEnableLocation("unqualifiedlocation", entry.getDynamicObject("unqualifiedwarehouse"), rowIndex);
			if (InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET.contains(number)) {
				view.setEnable(Boolean.FALSE, rowIndex, "owner", "outowner");
			}
			// qualifiedqty is locked by default and unlocked again only when KC0003 is disabled
			// and the biz type is "210" or "430".
			view.setEnable(Boolean.FALSE, rowIndex, "qualifiedqty");
			// 未启用系统级参数 且 单据类型为生产检验或销售
			if (!enableImQmc && salOrInspect) {
				view.setEnable(Boolean.TRUE, rowIndex, "qualifiedqty");
			}
		}
		// 未启用系统级参数时隐藏 剩余待检验数量，剩余待检验基本数量，累计检验数量，累计检验基本数量
		if (!enableImQmc) {
			view.setVisible(Boolean.FALSE, "leftinspqty", "leftinspbaseqty", "totalinspqty",
					"totalinspbaseqty");
			if (salOrInspect) {
				//可见 合格、不合格、复检及入库相关数量
				view.setVisible(Boolean.TRUE, "qualifiedqty", "qualifiedbaseqty",
						"unqualifiedqty", "unqualifiedbaseqty",
						"checkagainqty", "checkagainbaseqty",
						"qualifiedinvqty", "qualifiedinvbaseqty","unqualifiedinvqty", "unqualifiedinvbaseqty",
						"qualremaininvqty", "qualremaininvbaseqty", "unqualremaininvqty", "unqualremaininvbaseqty");
			}
		}
	}

	/**
	 * 确认对话框回调
	 */
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent e) {
		// For the "bar_inspectionrelease" confirm box, the custom value holds the service message
		// and is passed to the result page.
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		String message = e.getCustomVaule();
		if ("bar_inspectionrelease".equals(callBackId)) {
			judgeToSuccessPage(message);
		}
	}

	/**
	 * 子界面关闭回调：联动推送消息界面返回的消息打开结果界面，未返回则不打开
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Opens the result page only if the message form returned data; the data is turned into
		// text with String.valueOf.
		if ("bar_inspectionrelease".equals(e.getActionId()) && e.getReturnData() != null) {
			judgeToSuccessPage(String.valueOf(e.getReturnData()));
		}
	}

	/**
	 * 操作后执行的逻辑
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// Only the three listed operations trigger the push, and only when their operation result
		// is successful.
		switch (operateKey) {
			case "inspectionrelease":
			case "waitauditadjustbill":
			case "customer_return":
				if (!e.getOperationResult().isSuccess()) {
					return;
				}
				handleUnionPush(operateKey);
				break;
		}
	}

	/**
	 * 处理联动推送
	 */
	private void handleUnionPush(String operateKey) {
		if ("inspectionrelease".equals(operateKey) ||
				"waitauditadjustbill".equals(operateKey) ||
				"customer_return".equals(operateKey)) {
			String entityId = this.getView().getEntityId();
			List<Long> ids = new ArrayList<>();
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// Only the current bill's id is sent, together with the view's entity id and the
			// operation key.
			ids.add(dataEntity.getLong("id"));
			// The service reply is read as JSON with a "fail" array of message strings and a
			// "success" array.
			String message = (String) DispatchServiceHelper.invokeBizService("mpscmm", "msisv",
					"IsvIntegrationService", "process", new Object[]{ids, entityId, operateKey});
			JSONObject param = JSON.parseObject(message);
			JSONArray failArray = param.getJSONArray("fail");
			JSONArray successArray = param.getJSONArray("success");
			// Any failure opens a modal message form with the non-empty failure lines joined by
			// newlines. btnMsg is "1" when nothing succeeded and "2" when some rows succeeded too,
			// for example 2 failures and 1 success gives "2".
			if (CollectionUtils.isNotEmpty(failArray)) {
				StringBuilder failSb = new StringBuilder();
				for (int i = 0; i < failArray.size(); i++) {
					String failStr = failArray.getString(i);
					if (StringUtils.isNotEmpty(failStr)) {
						failSb.append(failStr).append("\n");
					}
				}
				String btnMsg = "1";
				if (CollectionUtils.isNotEmpty(successArray)) {
					btnMsg = "2";
				}
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("im_union_push_msg");
				formShowParameter.getCustomParams().put("messageDetail", failSb.toString());
				formShowParameter.getCustomParams().put("btnMsg", btnMsg);
				formShowParameter.getCustomParams().put("message", message);
				// Closing the message form returns through closedCallBack with this id, which
				// then opens the target page with the message it returns.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_inspectionrelease"));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			} else {
				// With no failures, an empty success list shows only a notification, while a
				// non-empty one opens the result page straight away.
				if (CollectionUtils.isEmpty(successArray)) {
					String msg = ResManager.loadKDString("操作成功。", "InvInspectBillEditPlugin_1",
							"scmc-im-formplugin");
					this.getView().showSuccessNotification(msg);
				} else {
					judgeToSuccessPage(message);
				}
			}
		}
	}

	/**
	 * Opens im_union_push_target in a new main tab and passes it the raw service message.
	 */
	private void judgeToSuccessPage(String message) {

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("im_union_push_target");
		showParameter.setCustomParam("message", message);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * 上游为 im_purreceivebill、sm_delivernotice、sm_returnapply 的检验单，不允许删除与上游分录匹配的最后一行分录。
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// 删除行的行索引
		int[] rowIndexs = e.getRowIndexs();
		// The upstream entity is read from the first row only, and the check covers the whole
		// bill.
		DynamicObjectCollection entryList = getModel().getEntryEntity("billentry");
		if (entryList.isEmpty()) {
			return;
		}
		DynamicObject firstEntry = entryList.get(0);
		// 上游单据
		String srcBillEntity = firstEntry.getString("srcbillentity");
		// 判断上游单据
		Set<Long> oldIdSet = new HashSet<>();
		// oldIdSet collects the distinct non-zero upstream entry ids of all rows.
		if ("im_purreceivebill".equals(srcBillEntity) || "sm_delivernotice".equals(srcBillEntity)
				|| "sm_returnapply".equals(srcBillEntity)) {
			for (DynamicObject entry : entryList) {
				// 获取分录内的上游分录ID
				long srcEntryId = entry.getLong("inspectdemandbillentryid");
				if (srcEntryId != 0) {
					oldIdSet.add(srcEntryId);
				}
			}
			// 删除行的行索引的集合
			Set<Integer> indexSet = new HashSet<>(rowIndexs.length);
			// Row indexes start at zero and seq starts at one, so each index is shifted by one to
			// match seq.
			for (int index : rowIndexs) {
				indexSet.add(index + 1);
			}
			// 集合用来标记删除后剩余行的上游分录ID
			Set<Long> lastIdSet = new HashSet<>();
			for (DynamicObject entry : entryList) {
				// 获取分录内的行号
				int seq = entry.getInt("seq");
				// 判断行号是否存在于删除行集合中
				if (!indexSet.contains(seq)) {
					// 获取分录内的上游分录ID
					long srcEntryId = entry.getLong("inspectdemandbillentryid");
					if (srcEntryId != 0) {
						lastIdSet.add(srcEntryId);
					}
				}
			}
			// The two sets differ in size exactly when some upstream id appears only on deleted
			// rows. For example, rows with seq 1–3 and ids A, A, B: deleting index 2 leaves {A}
			// against {A, B} and is refused, while deleting index 1 leaves {A, B} and is allowed.
			if (oldIdSet.size() != lastIdSet.size()) {
				StringBuilder msg = new StringBuilder();
				for (int index : rowIndexs) {
					// 获取分录内的上游分录ID
					long srcEntryId = (long) getModel().getValue("inspectdemandbillentryid", index);
					if (!lastIdSet.contains(srcEntryId)) {
						// 获取分录内的上游分录行号
						long srcEntrySeq = (long) getModel().getValue("srcbillentryseq", index);
						msg.append(ResManager.loadKDString("第{0}行分录与上游第{1}行分录匹配，不允许删行。",
								"InvInspectBillEditPlugin_3", "scmc-im-formplugin", index + 1, srcEntrySeq))
								.append("\n");
					}
				}
				// 提示不允许删行并取消删除
				getView().showErrorNotification(msg.toString());
				e.setCancel(true);
			}
		}
	}

	/**
	 * Recalculates insporg for every row, using the bill org as the fallback.
	 */
	private void initInspectOrg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			setInspectOrg(org, i);
		}
	}

	/**
	 * insporg is cleared first, so a row with neither an entry request org nor a bill org ends up
	 * empty. The default delegated org of the entry request org is used first; otherwise the bill
	 * org is used if it passes the function check for "06".
	 */
	private void setInspectOrg(DynamicObject org, int i) {
		this.getModel().setValue("insporg", null, i);
		DynamicObject entry = this.getModel().getEntryRowEntity("billentry", i);
		DynamicObject entryReqOrg = entry.getDynamicObject("entryreqorg");
		if (entryReqOrg == null && org == null) {
			return;
		}
		Long defaultToOrgId = null;
		if (entryReqOrg != null) {
			defaultToOrgId = getDefaultToOrg((Long) entryReqOrg.getPkValue());
		}
		if (defaultToOrgId != null) {
			this.getModel().setValue("insporg", defaultToOrgId, i);
		} else {
			// 组织的组织形态 是否支持 检验
			if (org != null && OrgUnitServiceHelper.checkOrgFunction((Long) org.getPkValue(), "06")) {
				this.getModel().setValue("insporg", org.getPkValue(), i);
			}
		}
	}

	/**
	 * Returns the orgId of the first relation entry flagged isDefault, turning a non-Long id into
	 * Long through its text form; returns null when no entry qualifies.
	 */
	private Long getDefaultToOrg(Long entryReqOrg) {
		Map<String, Object> delegation = getDelegationOrgList(entryReqOrg);
		List<Map<String, Object>> detailList = (List<Map<String, Object>>) delegation.get("data");
		for (Map<String, Object> detailMap : detailList) {
			Boolean isDefault = (Boolean) detailMap.get("isDefault");
			Object orgId = detailMap.get("orgId");
			if (isDefault && orgId != null) {
				return orgId instanceof Long ? (Long) orgId : Long.valueOf(orgId.toString());
			}
		}
		return null;
	}

	/**
	 * Queries org relations for orgId with view type "06" in the "toorg" direction;
	 * getDefaultToOrg reads the "data" list of the result.
	 */
	private Map<String, Object> getDelegationOrgList(Long orgId) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setToViewType("06");
		param.setDirectViewType("toorg");
		
		return OrgUnitServiceHelper.getOrgRelation(param);
	}
	
	
}
