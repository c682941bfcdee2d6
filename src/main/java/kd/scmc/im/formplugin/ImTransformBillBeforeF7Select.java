/*
 * Restricts the pick lists (F7 selectors) that a transform bill's fields open, so each list offers
 * only values that suit the current organization, entry row and related fields. The form's own
 * plugin builds one instance around its view and passes each BeforeF7SelectEvent to
 * beforeF7Select. That method reads the field key and dispatches to a per-field helper, which
 * either writes a QFilter into the event's ListShowParameter or cancels the event with a tip.
 * Fields on the before-transform rows use the current "billentry" row, while their "1"-suffixed
 * twins use the current "afterentity" row. Operator and operator-group filters share the org-group
 * lookups near the end, which always use the inventory operator-group type.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.AppParameterHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.InvBillHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialWhRelationHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.OperatorGroupHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state beyond the view, so each dispatch rereads the model and current rows at the
 * moment a selector opens.
 */
public class ImTransformBillBeforeF7Select {
	private IFormView view = null;

	private IDataModel getModel() {
		return this.getView().getModel();
	}

	private IFormView getView() {
		return this.view;
	}

	/**
	 * The view must be non-null, since every helper reaches the model through it.
	 */
	public ImTransformBillBeforeF7Select(IFormView view) {
		this.view = view;
	}

	/**
	 * Entry point for every selector on the bill. Filters are written into the event's own show
	 * parameter, so they apply only to this opening of the list.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		String formid = this.getModel().getDataEntityType().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		IDataModel bill = this.getModel();
		DynamicObject org = (DynamicObject) bill.getValue("org");
		// The organization selector is handled before the org check so that a bill without an org
		// can still pick one; every later field needs the org set.
		if ("org".equals(fieldKey)) {
			beforeOrgSelectF7(formid, showParameter);
			return;
		}
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择库存组织。", "AssembBillEdit_1", "scmc-im-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// 获取当前行
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		// Both current row indices are read up front, so each case can use the before-entry row or
		// the after-entry row without reading them again.
		int subentryRowIndex = this.getModel().getEntryCurrentRowIndex("afterentity");
		switch (fieldKey) {
		// 起单类型
		case "biztype":
			beforeBiztypeSelectF7(formid, showParameter);
			break;
		case "location":
			beforeLocationSelectF7(bill, rowIndex, e, showParameter);
			break;
		case "location1":
			beforeAfterLocationSelectF7(bill, subentryRowIndex, e, showParameter);
			break;
		// 仓库
		case "warehouse":
			// Warehouse filtering follows data-control rules for the org and looks at the selected
			// before-row, keyed by the entry-qualified field path.
			DynamicObject row = (DynamicObject) bill.getEntryRowEntity("billentry", rowIndex);
			WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formid, row,
					"billentry.warehouse");
			break;
		case "unit":
			beforeUnitSelectF7(bill, rowIndex, e, showParameter);
			break;
		case "unit1":
			beforeAfterUnitSelectF7(bill, subentryRowIndex, e, showParameter);
			break;
		// Both operator fields get the same filter; only their paired group field differs.
		case "operator":
		case "outoperator":
			beforeOperatorSelectF7(bill, showParameter, org);
			break;
		// The group field is tied to its operator field, so "outoperatorgroup" reads "outoperator"
		// and "operatorgroup" reads "operator".
		case "operatorgroup":
		case "outoperatorgroup":
			// 操作员组
			beforeOperatorGroupSelectF7(bill, showParameter,
					"outoperatorgroup".equals(fieldKey) ? "outoperator" : "operator");
			break;
		case "mversion":
			// 拿到物料
			DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowIndex);
			// 判断物料是否存在未空，如果存在物料为空的情况，提示用户请先选择物料
			if (materialInvInfo == null) {
				// Unlike the org check, a missing material throws a business exception, which ends
				// the selection rather than only showing a tip.
				throw new KDBizException(ResManager.loadKDString("请先选择物料", "ImTransformBillEditPlugin_0",
						"scmc-im-formplugin", new Object[0]));
			}
			// 获取物料版本基础资料F7的条件项
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("material", "=", materialInvInfo.getLong("masterid_id")));
			// The version filter is added to the existing filter list rather than replacing it, so
			// any filters already on the list stay in force.
			break;
		// 拿到变换后的物料版本号
		case "mversion1":
			// 拿到物料
			DynamicObject afterMaterialInvInfo = (DynamicObject) bill.getValue("material1", subentryRowIndex);
			// 判断物料是否存在未空，如果存在物料为空的情况，提示用户请先选择物料
			if (afterMaterialInvInfo == null) {
				throw new KDBizException(ResManager.loadKDString("请先选择物料", "ImTransformBillEditPlugin_0",
						"scmc-im-formplugin", new Object[0]));
			}
			// 获取物料版本基础资料F7的条件项
			showParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("material", "=", afterMaterialInvInfo.getLong("masterid_id")));
			// Same rule as "mversion", but it reads "material1" from the current after-entry row.
			break;
		case "lot":
			beforeLotSelectF7(bill, rowIndex, e, fieldKey);
			break;
		// 拿到变换后的批号
		case "lot1":
			beforeAfterLotSelectF7(bill, subentryRowIndex, e, fieldKey);
			break;
		// 货主
		case "owner":
			beforeOwnerSelect(e);
			break;
		// 保管者
		case "keeper":
			beforeKeeperSelect(e);
			break;
		// 拿到变换后的仓库
		case "warehouse1":
			beforeAfterWarehouseSelect(e, formid);
			break;
		// 配置码
		case "configuredcode":
			beforeConfigCodeF7(showParameter, rowIndex, fieldKey);
			break;
		// 变换后配置码
		case "configuredcode1":
			beforeConfigCodeF7(showParameter, subentryRowIndex, fieldKey);
			break;
		// 跟踪号
		case "tracknumber":
		case "tracknumber1":
			// Both track-number fields share one filter and do not depend on any row.
			showParameter.getListFilterParameter().setFilter(InvBillHelper.getTrackNumberFilter());
			break;
		// 变换后物料
		case "material1":
			// 仓库设置引用检查
			MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, bill, "warehouse1");
			// Each material field is checked against the warehouse on its own side of the
			// transform, so "material1" is checked against "warehouse1".
			break;
		case "material":
			// 仓库设置引用检查
			MaterialWhRelationHelper.addWarehouseSetupFilter(e, showParameter, bill, "warehouse");
			break;
		default:
			break;
		}
	}

	/**
	 * 选择物料,显示配置码过滤出和物料相关的（公用物料则全部显示）
	 * 
	 * @param showParameter
	 * @param rowIndex
	 * @param field
	 */
	private void beforeConfigCodeF7(ListShowParameter showParameter, int rowIndex, String field) {
		// Picks the material on the row that matches the field: "configuredcode" reads "material"
		// and any other key reads "material1". If that material is empty, masterId stays null and
		// that null goes to the helper.
		QFilter qFilter = null;
		Object masterId = null;
		if (field.equalsIgnoreCase("configuredcode")) {
			Object value = getModel().getValue("material", rowIndex);
			if (value != null) {
				masterId = ((DynamicObject) value).get("masterid.id");
			}
		} else {
			Object value = getModel().getValue("material1", rowIndex);
			if (value != null) {
				masterId = ((DynamicObject) value).get("masterid.id");
			}
		}
		qFilter = InvBillHelper.getConfigureCodeFilter(masterId);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 选择起单类型
	 * 
	 * @param formId
	 * @param showParameter
	 */
	private void beforeBiztypeSelectF7(String formId, ListShowParameter showParameter) {
		// The business-type list depends on the bill type, so the bill type has to be chosen
		// first; otherwise an exception is thrown.
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("请录入单据类型。", "ImBillBeforeF7Select_1", "scmc-im-formplugin",
					new Object[0]));
		}
		// Only business types linked to this bill type and form are listed; the filter replaces
		// any earlier filter on the list.
		List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formId);
		QFilter qFilter = new QFilter("id", "in", bizTypeIds);
		// 将条件赋值给showParameter
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 选择库存组织
	 * 
	 * @param formId
	 * @param showParameter
	 */
	private void beforeOrgSelectF7(String formId, ListShowParameter showParameter) {
		// 取得有指定权限并且启用的组织的id数组
		Object[] orgIdList = NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formId, showParameter.getAppId());
		// 只显示orgIdList中的组织
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIdList));
	}

	/**
	 * 选择库位
	 * 
	 * @param bill
	 * @param rowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeLocationSelectF7(IDataModel bill, int rowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		// A storage location belongs to a warehouse, so with no warehouse on the row the selector
		// is cancelled and a tip is shown instead.
		DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse", rowIndex);
		if (CommonUtils.isNull(warehouse)) {
			this.getView().showTipNotification(
					CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
			e.setCancel(true);
			return;
		}
		QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
		// 将条件赋值给showParameter
		showParameter.getListFilterParameter().setFilter(qFilter1);
	}

	/**
	 * 选择单位
	 * 
	 * @param bill
	 * @param rowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeUnitSelectF7(IDataModel bill, int rowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		// The master material value may come back as an entity or as a bare id, so both forms are
		// turned into a Long. An empty base unit becomes 0, and both ids go to the helper, which
		// returns the unit ids allowed as assistant units.
		Long masterMaterialId = 0L;
		Object masterMaterial = bill.getValue("materialmasterid", rowIndex);
		if (masterMaterial instanceof DynamicObject) {
			masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
		} else {
			masterMaterialId = (Long) masterMaterial;
		}

		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
		Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", true);
		QFilter qFilter = new QFilter("id", "in", unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 选择变换后库位
	 * 
	 * @param bill
	 * @param subentryRowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeAfterLocationSelectF7(IDataModel bill, int subentryRowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		// Mirrors the location rule for the after-entry row, using "warehouse1" from that row.
		DynamicObject warehouse = (DynamicObject) bill.getValue("warehouse1", subentryRowIndex);
		if (CommonUtils.isNull(warehouse)) {
			this.getView()
					.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
			e.setCancel(true);
			return;
		}
		QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
		// 将条件赋值给showParameter
		showParameter.getListFilterParameter().setFilter(qFilter1);
	}

	/**
	 * 选择变换后分录的单位
	 * 
	 * @param bill
	 * @param subentryRowIndex
	 * @param e
	 * @param showParameter
	 */
	private void beforeAfterUnitSelectF7(IDataModel bill, int subentryRowIndex, BeforeF7SelectEvent e,
			ListShowParameter showParameter) {
		// Mirrors the unit rule for the after-entry row, reading "materialmasterid1" and
		// "baseunit1" from the current after-entry row.
		Long masterMaterialId = 0L;
		Object masterMaterial = bill.getValue("materialmasterid1", subentryRowIndex);
		if (masterMaterial instanceof DynamicObject) {
			masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
		} else {
			masterMaterialId = (Long) masterMaterial;
		}

		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit1", subentryRowIndex);
		Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
		List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", true);
		QFilter qFilter = new QFilter("id", "in", unitIds);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 选择操作员
	 * 
	 * @param bill
	 * @param showParameter
	 * @param org
	 */
	private void beforeOperatorSelectF7(IDataModel bill, ListShowParameter showParameter, DynamicObject org) {
		// The org's "foperatorgroupisolate" parameter chooses the filter. When it is Boolean true,
		// only operators in groups the current user may use are listed. In every other case,
		// including a missing or non-Boolean value, only the org's enabled groups are used. Both
		// paths also require the inventory group type and operators that are not invalid.
		long userId = UserServiceHelper.getCurrentUserId();
		String formId = this.getModel().getDataEntityType().getName();
		try {
			Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(formId, (Long) org.getPkValue(),
					"foperatorgroupisolate");
			if (operatorGroupIsolate instanceof Boolean && (Boolean) operatorGroupIsolate) {
				// In this branch the three conditions are joined with and into one filter, which
				// replaces any earlier filter.
				QFilter qFilter1 = OperatorGroupHelper.getOperatorGroupByUserForAll(userId, org);
				QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType(formId, getOrgViewType()));
				QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
				showParameter.getListFilterParameter().setFilter(qFilter2.and(qFilter3).and(qFilter1));
			} else {
				// 只能选择本组织下的操作员
				QFilter qFilter1 = new QFilter("operatorgrpid", "in", getOperatorGroupByOrg((Long) org.getPkValue()));
				// 只能选择操作员类型是仓管员的操作员
				QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType(formId, getOrgViewType()));
				// 只能选择未禁用的操作员
				QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());

				// In this branch the conditions go in as a list, which replaces the current filter
				// list.
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter1, qFilter2, qFilter3));
			}
		} catch (Exception ee) {
			// 只能选择操作员类型是仓管员的操作员
			QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType(formId, getOrgViewType()));
			// If reading the parameter or building a filter throws, the list falls back to the
			// group-type condition alone and the error is not passed on.
			showParameter.getListFilterParameter().setFilter(qFilter2);
		}
	}

	/**
	 * 选择操作员组
	 * 
	 * @param bill
	 * @param showParameter
	 * @param operatorKey
	 */
	private void beforeOperatorGroupSelectF7(IDataModel bill, ListShowParameter showParameter, String operatorKey) {
		// With no operator chosen, the list is pinned to id 0 rather than left open. Otherwise the
		// operator record is loaded to reach its person ("operatorid"), and the groups are the
		// ones that person belongs to within the org.
		DynamicObject operator = (DynamicObject) bill.getValue(operatorKey);
		if (CommonUtils.isNull(operator)) {
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
		} else {
			// 获取操作员-人员信息
			operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
			QFilter qFilter = new QFilter("id", "in",
					getOperatorGroupByUser((Long) operator.getDynamicObject("operatorid").getPkValue()));
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}

	/**
	 * 设置批号过滤条件
	 * 
	 * @param bill
	 * @param rowIndex
	 * @param e
	 * @param fieldKey
	 */
	private void beforeLotSelectF7(IDataModel bill, int rowIndex, BeforeF7SelectEvent e, String fieldKey) {
		// The whole bill and the selected before-row are passed so the lot helper can build its
		// filter from both; the field path is the entry-qualified key, e.g. "billentry.lot".
		DynamicObject dynamicObject = bill.getDataEntity();
		DynamicObject selectEntry = bill.getEntryRowEntity("billentry", rowIndex);
		String lotidField = "billentry." + fieldKey;
		LotMainFileHelper.setLotMainfFileF7Filter(e, dynamicObject, selectEntry, lotidField);
	}

	/**
	 * 设置变换后的批号过滤
	 * 
	 * @param bill
	 * @param subentryRowIndex
	 * @param e
	 * @param fieldKey
	 */
	private void beforeAfterLotSelectF7(IDataModel bill, int subentryRowIndex, BeforeF7SelectEvent e, String fieldKey) {
		DynamicObject dynamicObject = bill.getDataEntity();
		// 变换后分录的当前行
		DynamicObject selectEntry = bill.getEntryRowEntity("afterentity", subentryRowIndex);
		// The path nests the after-entry under billentry, giving "billentry.afterentity.lot1" for
		// the "lot1" key.
		String lotidField = "billentry.afterentity." + fieldKey;
		LotMainFileHelper.setLotMainfFileF7Filter(e, dynamicObject, selectEntry, lotidField);
	}

	/**
	 * The owner type on the event's row decides the filter. An organization owner is limited to
	 * the org's owners plus its settlement company. Customer and supplier owners only require an
	 * org, and f stays null for them, so null is what gets set as the filter.
	 */
	private void beforeOwnerSelect(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		int row = e.getRow();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String type = (String) model.getValue("ownertype", row);
		// 货主类型为空时不设置过滤
		if (StringUtils.isEmpty(type)) {
			return;
		}
		QFilter f = null;
		// Read once before the switch because all three owner types check it.
		DynamicObject org = (DynamicObject) model.getValue("org");
		switch (type) {
		case "bos_org":
			// 库存组织的货主+其对应的结算组织
			if (org == null) {
				this.getView().showTipNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
				e.setCancel(true);
				return;
			}
			// The id list comes from getOwnerList, which rereads the org from the model.
			f = new QFilter("id", "in", getOwnerList());
			break;
		case "bd_customer":
			if (org == null) {
				this.getView().showTipNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
				e.setCancel(true);
				return;
			}

			break;
		case "bd_supplier":
			if (org == null) {
				this.getView().showTipNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Works like the owner rule, but an organization keeper is pinned to the bill's own org. That
	 * case shows no tip when the org is missing and compares the id with null instead.
	 */
	private void beforeKeeperSelect(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		int row = e.getRow();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter f = null;
		String type = (String) model.getValue("keepertype", row);
		// 保管者类型为空时不设置过滤
		if (StringUtils.isEmpty(type)) {
			return;
		}
		DynamicObject org = (DynamicObject) model.getValue("org");
		switch (type) {
		case "bos_org":
			// 库存组织
			f = new QFilter("id", "=", org == null ? null : org.getPkValue());
			break;
		case "bd_customer":
			if (org == null) {
				this.getView().showTipNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if (org == null) {
				this.getView().showTipNotification(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * 选择变换后分录的仓库
	 * 
	 * @param e
	 * @param formId
	 */
	private void beforeAfterWarehouseSelect(BeforeF7SelectEvent e, String formId) {
		// The org is checked again here, though beforeF7Select has already done so, so this helper
		// also works on its own.
		IDataModel model = getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 获取库存组织
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			this.getView()
					.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG(), new Object[0]));
			e.setCancel(true);
			return;
		}
		// 按数据控制设置仓库过滤
		int rowIdx = model.getEntryCurrentRowIndex("afterentity");
		DynamicObject row = (DynamicObject) model.getEntryRowEntity("afterentity", rowIdx);
		WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formId, row,
				"billentry.afterentity.warehouse1");
	}

	/**
	 * Collects ids for organization owners: the org's owners followed by its settlement company.
	 * For example, owners [A, B] with company C give [A, B, C]. With no org the list is empty, and
	 * with no company map only the owners are returned.
	 */
	public ArrayList<Object> getOwnerList() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		ArrayList<Object> array = new ArrayList<Object>();
		if (!CommonUtils.isNull(org)) {
			// 库存组织的货主+其对应的结算组织
			Long orgId = (Long) org.getPkValue();
			ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);

			array.addAll(ownerArray);
			// The settlement company is looked up from the org; the "id" entry of the returned map
			// is appended even if it is null.
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			Object settleOrgId = null;
			if (companyByOrg != null) {
				settleOrgId = companyByOrg.get("id");
				array.add(settleOrgId);
			}
		}
		return array;
	}

	/**
	 * Turns each row's "location" entity into its Long id by parsing the key's text. A null or
	 * empty collection gives an empty list; a row with no location would fail on getPkValue.
	 */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
		List<Long> ids = new ArrayList<>();
		if (!CommonUtils.isNull(locationCol) && locationCol.size() != 0) {
			for (DynamicObject locDym : locationCol) {
				DynamicObject location = locDym.getDynamicObject("location");
				ids.add(Long.valueOf(location.getPkValue().toString()));
			}
			return ids;
		}
		return ids;
	}

	/**
	 * Finds the groups of one person within the bill's org. The person's operator records must
	 * have the inventory group type, must not be invalid and must belong to one of the org's
	 * enabled groups. Each matching record adds its "operatorgrpid" to the result. An empty result
	 * map gives an empty list.
	 */
	private ArrayList<Long> getOperatorGroupByUser(long userId) {
		String formId = this.getModel().getDataEntityType().getName();
		// 取得组织
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
		// When the view was opened with both "sourceformid" and "orgViewType" custom params, the
		// source form id takes the place of the bill's own entity name.
		if (customParas != null && customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
			formId = (String) customParas.get("sourceformid");
		}
		ArrayList<Long> operatorGroupList = new ArrayList<>();
		// 构造查询条件
		QFilter qFilter1 = new QFilter("operatorid", "=", userId);
		QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType(formId, getOrgViewType()));
		qFilter2.and("invalid", "=", InvalidEnum.NO.getValue());
		QFilter qFilter3 = new QFilter("operatorgrpid", "in", getOperatorGroupByOrg((Long) org.getPkValue()));
		// 获取操作员数组
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator",
				new QFilter[] { qFilter1, qFilter2, qFilter3 });
		if (CommonUtils.isNull(map)) {
			return operatorGroupList;
		} else {
			// 获取操作员数组
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			for (int i = 0; i < list.size(); i++) {
				// 获取操作员实体对象中的操作员组值，添加到操作员组数组操作
				operatorGroupList.add((Long) list.get(i).getLong("operatorgrpid"));
			}
			return operatorGroupList;
		}
	}

	/**
	 * Lists the enabled groups of the inventory type that the org may use under the base-data
	 * control filter for "bd_operatorgroup", and returns their primary keys. The same custom-param
	 * rule for the form id applies here as in getOperatorGroupByUser.
	 */
	private ArrayList<Long> getOperatorGroupByOrg(long orgId) {
		String formId = this.getModel().getDataEntityType().getName();
		Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
		if (customParas != null && customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
			formId = (String) customParas.get("sourceformid");
		}

		ArrayList<Long> operatorGroupList = new ArrayList<>();
		// 构造查询条件
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilter2 = new QFilter("operatorgrouptype", "=", getOperatorGroupType(formId, getOrgViewType()));
		qFilter2.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		// 获取操作员组数组
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilter1, qFilter2 });
		if (CommonUtils.isNull(map)) {
			return operatorGroupList;
		} else {
			// 获取操作员组数组
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			for (int i = 0; i < list.size(); i++) {
				// 获取操作员组主键，添加到操作员组数组
				operatorGroupList.add((Long) list.get(i).getPkValue());
			}
			return operatorGroupList;
		}
	}

	/**
	 * Returns a fixed code that every caller passes to getOperatorGroupType.
	 */
	private String getOrgViewType() {
		return "05";
	}

	/**
	 * 根据业务单据标识及当前组织类型，获取操作员所属操作员组类型
	 * 
	 * @param formId
	 * @param orgFunc
	 * @return
	 */
	private String getOperatorGroupType(String formId, String orgFunc) {
		// 默认返回库存组
		return OperatorGrpTypeEnum.INVENTORYGRP.getValue();
	}
}
