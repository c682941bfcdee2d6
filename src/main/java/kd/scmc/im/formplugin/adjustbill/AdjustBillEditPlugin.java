/*
 * Drives the edit form of an inventory adjustment bill, where each before row in billentry owns
 * after rows in afterentity whose field keys are the before keys plus a suffix. When an after row
 * is added, the business type decides which before-row values are copied into it and which of its
 * fields are locked. Edits to a before row are then pushed into its after rows. Changing the
 * material clears the row's after rows, and changing the business type rebuilds the entry. A
 * toolbar item generates lot numbers through a remote service and then saves lot master data. Many
 * model reads depend on which billentry row is current, and value writes are wrapped in
 * beginInit/endInit so they raise no change events.
 */
package kd.scmc.im.formplugin.adjustbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.AdjustBizTypeHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.consts.AdjustBillConst;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整单编辑插件
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AdjustBillEditPlugin extends ImTransformBillEditPlugin {

	// Before-row fields that every new before row after the first copies from row 0 in
	// copyFirstEntry.
	private static String[] beforeFields = { "warehouse", "location", "invstatus", "invtype", "owner", "ownertype",
			"keeper", "keepertype" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers these controls so their clicks reach itemClick, including the lot-number
		// generation item.
		addItemClickListeners("advcontoolbarap1");// 底部新增工具栏
		addItemClickListeners("lot1");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {// 增加验证
		super.beforeDoOperation(args);
		String opKey = FormUtils.getOpKey(args);
		// Only this operation key is checked; it is cancelled when the current before row has no
		// material, or when the business type allows a single after row and one already exists.
		if ("newaferentry".equals(opKey)) {
			IDataModel model = this.getModel();
			// The current billentry row is the before row that the new after row would be added
			// under.
			int parentindex = model.getEntryCurrentRowIndex("billentry");
			Object material = model.getValue("material", parentindex);// 转换前物料
			if (material == null) {// 如果转换前没有选择物料时，提示选择转换前物料
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请先选择转换前物料。",
						"AdjustBillEditPlugin_7", "scmc-im-formplugin", new Object[0]));// 请先选择转换前物料。
				return;
			} else {
				int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");// 获取分录当前选中的行
				this.getModel().setEntryCurrentRowIndex("billentry", entryCurrentRowIndex);

				// 验证具体的业务类型不支持多条后分录的
				DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
				Object bizTypeId = bizType == null ? null : bizType.getPkValue();
				// These five business types allow at most one after row, so any existing after
				// row, for example a count of 1, cancels the add and shows a tip.
				if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)
						|| AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)
						|| AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)
						|| AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)
						|| AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
					int entryRowCount = this.getModel().getEntryRowCount("afterentity");
					if (entryRowCount > 0) {// 分录明细大于0 行不允许新增了
						this.getView().showTipNotification(ResManager.loadKDString("当前业务类型，转换后分录不允许有多条。",
								"AdjustBillEditPlugin_0", "scmc-im-formplugin", new Object[0]));
						args.setCancel(true);
					}
				}
			}

		}
	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		final IDataModel model = this.getView().getModel();
		switch (itemKey) {
		// Lot numbers are generated first so that saveLotMainFileInfo works on the numbers just
		// written into lotnumber1.
		case "scmcgenlotnum":
			getLotCode(model);
			// 批号主档信息
			saveLotMainFileInfo(itemKey, model);
			break;
		default:
			break;
		}

	}

	/**
	 * 生成批号
	 * 
	 * @param model
	 */
	private void getLotCode(final IDataModel model) {
		// Tells the lot-code service which entry, material field and lot field to read and fill.
		final Map<String, String> param = new HashMap<>(16);
		param.put("entryfield", "afterentity");
		param.put("material", "material1");
		param.put("lotmap", "lotnumber1");

		final DynamicObject dataEntity = model.getDataEntity(true);
		// 获取转换后分录
		final DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");
		// Throwing stops the click handling, so saveLotMainFileInfo is not reached when there are
		// no after rows.
		if (entryEntity == null || entryEntity.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请添加转换后物料明细数据。", "DisassembleBillEdit_4",
					"scmc-im-formplugin", new Object[0]));
		}
		// Takes the seq of the before row that owns the first after row; it is sent one higher, so
		// parent seq 2 is sent as "3".
		final int selectIndex = (int) ((DynamicObject) ((DynamicObject) entryEntity.get(0)).getParent()).get("seq");
		// 判断分录中是否需要批号
		boolean flag = false;
		// One qualifying row is enough to call the service; if no row needs a lot number the
		// method returns without any remote call.
		if (dataEntity != null) {
			for (DynamicObject row : entryEntity) {
				String lotnum = row.getString("lotnumber1");
				// Only a row whose material uses lots and whose lot number is null or blank
				// triggers generation.
				if (row.getBoolean("material1.enablelot") && (lotnum == null || StringUtils.isEmpty(lotnum.trim()))) {
					flag = true;
					break;
				}
			}
		}
		if (!flag) {
			return;
		}
		param.put("seq", String.valueOf(selectIndex + 1));
		// The service returns a map keyed by the 1-based seq of after rows, each value being
		// either a lot number or a message prefixed with "ERROR"; seq 3 is written to row index 2.
		final Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
				"LotCodeRuleService", "getLotCode", new Object[] { dataEntity, entryEntity, param });
		// 批号
		final String lotKey = "lotnumber1";
		final StringBuilder sb = new StringBuilder();
		// Writes between beginInit and endInit fire no change events, so only the rows that
		// actually received a lot number are refreshed by hand afterwards.
		getView().getModel().beginInit();
		List<Integer> rowIndexes = new ArrayList<>();
		for (final Map.Entry<Integer, String> entry : map.entrySet()) {
			final Integer seq = entry.getKey();
			final String msg = entry.getValue();
			// Error texts are stripped of their prefix and gathered one per line, then shown
			// together in a single message after all rows are handled.
			if (msg.startsWith("ERROR")) {
				sb.append(msg.substring("ERROR".length())).append('\n');
			} else {
				// 回写生成的批号
				getView().getModel().setValue(lotKey, msg, seq - 1);
				rowIndexes.add(seq - 1);
			}
		}
		getView().getModel().endInit();
		// 更新视图
		rowIndexes.forEach(rowIndex -> getView().updateView(lotKey, rowIndex));

		// 批号生成异常提示
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("生成批号异常", "AdjustBillEditPlugin_6", "scmc-im-formplugin",
					new Object[0]), sb.toString(), MessageTypes.Commit);
		}
	}

	/**
	 * 保存批号主档数据
	 * 
	 * @param itemKey
	 * @param model
	 */
	private void saveLotMainFileInfo(final String itemKey, final IDataModel model) {
		// 批次字段绝对路径名
		String lotidField = "billentry.afterentity.lot1";
		// 批次编码字段名
		String lotnumber = "lotnumber1";
		final DynamicObject bill = model.getDataEntity();
		final DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");

		// An empty after entry throws the same message as getLotCode; otherwise the helper
		// receives the full path of the lot field and the lot number key.
		if (entryEntity.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请添加转换后物料明细数据。", "DisassembleBillEdit_4",
					"scmc-im-formplugin", new Object[0]));
		}
		LotMainFileHelper.handleLotMainFileNumber(this.getView(), bill, entryEntity, itemKey, lotidField, lotnumber);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		int rowIndex;
		// Every before row gets its keeper editability set; then, if a before row is current
		// (index -1 means none), its after rows get their locks and material defaults.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billentry");
		for (int i = 0; i < entryEntity.size(); i++) {// 设置保管者是否可以录入
			setKeeperEnable(i);
		}
		rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		if (rowIndex != -1) {
			subBillEntryUI(rowIndex);
		}
	}

	/**
	 * 初始化新增行
	 * 
	 * @param rowIndex
	 */
	@Override
	protected void initNewBeforeEntry(final int rowIndex) {
		super.initNewBeforeEntry(rowIndex);
		// Rows after the first inherit the before fields from row 0, and only the first row gets a
		// keeper default; keeper and location editability are set for every new row.
		if (rowIndex != 0) {// 复制第一行的一些字段信息
			copyFirstEntry(rowIndex);
		} else {// 设置保管者默认值
			setKeeperDefaltValue(rowIndex);
		}
		// 设置保管者是否可以录入
		setKeeperEnable(rowIndex);

		// Location is editable only when the row's warehouse opens locations; a missing warehouse
		// disables it.
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", rowIndex);
		boolean isopenlocation = warehouse == null ? false : warehouse.getBoolean("isopenlocation");
		this.getView().setEnable(isopenlocation, rowIndex, new String[] { "location" });
	}

	/**
	 * 复制第一行的前分录字段信息到其他行上
	 * 
	 * @param rowIndex
	 */
	private void copyFirstEntry(final int rowIndex) {
		IDataModel model = this.getModel();
		for (String field : beforeFields) {
			// Reads row 0 at the moment of the call, so if row 0 is still blank the new row
			// receives nulls.
			this.setValue(field, model.getValue(field, 0), rowIndex, false);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {// 新增分录行
		super.afterAddRow(e);
		// Only new after rows get defaults, and their parent is taken to be the current billentry
		// row.
		String name = e.getEntryProp().getName();
		switch (name) {
		case "afterentity":// 后分录
			final RowDataEntity[] rows = e.getRowDataEntities();// 新增分录时需要给默认值
			int i = this.getModel().getEntryCurrentRowIndex("billentry");// 获取选择的行
			for (final RowDataEntity row : rows) {
				addAfterRow(i, row);
			}
			break;
		}
	}

	/**
	 * 增加后分录
	 * 
	 * @param rowIndex
	 * @param row
	 */
	private void addAfterRow(final int rowIndex, final RowDataEntity row) {
		// Copying happens before the material defaults and field locks are applied to the same sub
		// row.
		final int subRow = row.getRowIndex();
		copyBeforeRow(rowIndex, subRow);
		setSubRowAfterAddRow(rowIndex, subRow);
	}

	/**
	 * 增加分录的时候需要锁住字段
	 * 
	 * @param rowIndex
	 * @param subRow
	 */
	private void setSubRowAfterAddRow(final int rowIndex, final int subRow) {
		// 根据物料给转换后字段设置默认值
		setSubEntryByMaterial(subRow, rowIndex);
		// 设置分录行控件的视图
		setSubRowViewAfterAddRow(rowIndex, subRow);
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		super.entryGridBindData(e);
		// On grid binding, defaults and locks are reapplied to every after row of each selected
		// before row; with nothing selected, row 0 is used.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
		// 获取选中的单据行索引
		int[] rows = entryGrid.getSelectRows();
		// 如果没有选中的行，则默认选择该单据体分录的第一行。
		if (rows.length == 0) {
			rows = new int[] { 0 };
		}
		for (int i : rows) {
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) this.getModel().getValue("afterentity", i);
			if (subEntrys != null) {
				for (int n = 0; n < subEntrys.size(); n++) {
					setSubRowAfterAddRow(i, n);
				}
			}
		}
	}

	/**
	 * 设置后分录字段视图功能
	 * 
	 * @param rowIndex
	 * @param subRow
	 */
	private void setSubRowViewAfterAddRow(final int rowIndex, final int subRow) {
		// The lock list depends on the business type (null id when none is set) and is suffixed so
		// that it addresses after-row fields. Then location1 is enabled or disabled from the after
		// row's warehouse; with no warehouse it is left unchanged.
		final DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		List<String> fieldArray = AdjustBizTypeHelper.getNeedLockFields(bizTypeId);
		// toArray fills a new array, so the in-place suffixing in addSubKey leaves the helper's
		// list untouched.
		String[] fields = fieldArray.toArray(new String[0]);
		// 给所有字段增加subkey
		addSubKey(fields);
		// 给字段加锁
		lockEntryFields(subRow, fields);

		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse1", subRow, rowIndex);
		if (warehouse == null) {
			return;
		}
		boolean isopenlocation = warehouse.getBoolean("isopenlocation");
		if (isopenlocation) {
			this.getView().setEnable(true, subRow, "location1");
		} else {
			this.getView().setEnable(false, subRow, "location1");
		}
	}

	/**
	 * 设置后分录字段视图功能
	 * 
	 * @param rowIndex
	 * @param subRowIndex
	 */
	private void setSubRowViewByEntryClick(final int rowIndex, final int subRowIndex) {
		final DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		List<String> fieldArray = AdjustBizTypeHelper.getNeedLockFields(bizTypeId);
		String[] fields = fieldArray.toArray(new String[0]);
		// 给所有字段增加subkey
		addSubKey(fields);
		// 给字段加锁
		lockEntryFields(subRowIndex, fields);

		// 根据物料给转换后字段设置默认值
		DynamicObject material = (DynamicObject) this.getModel().getValue("material1", subRowIndex);
		if (material != null) {
			final DynamicObject masterMaterial = material.getDynamicObject("masterid");
			setSubEntryByMaterial(material, masterMaterial, subRowIndex);
		}
	}

	/**
	 * 给子key增加subkey
	 * 
	 * @param lockFields
	 */
	private void addSubKey(final String[] lockFields) {
		// Mutates the array in place, so each caller must pass a fresh array; a second call would
		// append the suffix twice.
		for (int i = 0; i < lockFields.length; i++) {
			lockFields[i] = lockFields[i] + subSuffix;
		}
	}

	/**
	 * 给字段加锁
	 * 
	 * @param row
	 * @param lockFields
	 */
	private void lockEntryFields(final int row, final String[] lockFields) {
		// An empty lock list skips the setEnable call entirely.
		if (lockFields.length > 0) {
			getView().setEnable(false, row, lockFields);
		}
	}

	private void copyBeforeRow(final int resRow, final int disRow) {
		final DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		if (!AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
		}

		// A before field is copied only if it is in this business-type list, is declared on the
		// billentry entity type, and is not id or invaccid; it is written to its key plus
		// subSuffix in after row disRow.
		final List<String> needCopyFields = AdjustBizTypeHelper.getNeedCopyFields(bizTypeId);
		// 选中当前行
		final AbstractGrid grid = (AbstractGrid) this.getView().getControl("billentry");
		// Selects the source before row in the grid before its values are read.
		grid.selectRows(resRow);

		final Map<String, EntityType> entityTypes = this.getModel().getDataEntityType().getAllEntities();
		final EntityType entityType = entityTypes.get("billentry");
		final Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
		// These keys are never copied, even when the business-type list names them.
		String[] notCopyFields = { "id", "invaccid" };
		List<String> notCopyArrays = Arrays.asList(notCopyFields);
		for (final Map.Entry<String, IDataEntityProperty> field : fieldMap.entrySet()) {
			String beforeKey = field.getKey();
			if (!needCopyFields.contains(beforeKey)) {
				continue;
			}
			if (notCopyArrays.contains(beforeKey)) {
				continue;
			}
			final Object beforeValue = this.getModel().getValue(beforeKey, resRow);
			setValue(beforeKey + subSuffix, beforeValue, disRow, false);

		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		super.entryRowClick(evt);
		final int rowIndex = evt.getRow();
		// A negative row index from the click is ignored.
		if (rowIndex >= 0) {
			subBillEntryUI(rowIndex);
		}
	}

	private void subBillEntryUI(int row) {
		final IDataModel model = this.getModel();
		// Making the row current lets after-entry reads that pass only a sub row index resolve
		// under it; every after row then gets its locks and material defaults.
		model.setEntryCurrentRowIndex("billentry", row);
		// 更新后分录的视图
		final SubEntryGrid subEntry = (SubEntryGrid) this.getControl("afterentity");
		if (subEntry != null) {
			int entryRowCount = getModel().getEntryRowCount("afterentity");
			for (int i = 0; i < entryRowCount; i++) {
				setSubRowViewByEntryClick(row, i);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// An explicit FALSE flag from DataChangeHelper skips all handling here; a null or TRUE
		// flag lets it continue.
		Boolean triggerChangeEventLocal = ((Boolean) DataChangeHelper.triggerChangeEventLocal.get());
		if (triggerChangeEventLocal != null) {
			if (triggerChangeEventLocal == false) {
				return;
			}
		}
		String propName = e.getProperty().getName();

		final ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry's row and parent row are used for everything that follows.
		int row = valueSet[0].getRowIndex();
		int parentRowIndex = valueSet[0].getParentRowIndex();
		// The material change clears the row's after rows before the inherited handling and before
		// the isChanged check.
		if ("material".equals(propName)) {
			changeMaterial(row);
		}
		super.propertyChanged(e);
		if (!isChanged(e)) {
			return;
		}
		// A business type change rebuilds the entry, and a change of after warehouse clears and
		// re-enables the location.
		switch (propName) {
		case "biztype":// 业务类型
			changeBizType();
			break;
		case "warehouse1":
			changeAfterWarehouse(valueSet);
			break;
		}

		final DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		// 同步数据到转换后分录
		List<String> fields = getNeedSyncFields();
		if (fields.contains(propName)) {
			// 需要将修改后的字段值复制到转换后分录字段
			copyFieldToAfterEntry(propName, row);
			// 针对所有者类型修改时候需要给所有者下面字段赋值
			if ("ownertype".equals(propName)) {
				this.copyFieldToAfterEntry("owner", row);
			} else if ("keepertype".equals(propName)) {
				this.copyFieldToAfterEntry("keeper", row);
			} else if ("lot".equals(propName)) {
				this.copyFieldToAfterEntry("lotnumber", row);
				// After a lot change, the current before row's after rows get their locks and
				// material defaults reapplied.
				this.subBillEntryUI(this.getModel().getEntryCurrentRowIndex("billentry"));
			} else if ("lotnumber".equals(propName)) {
				this.copyFieldToAfterEntry("lot", row);
			} else if ("unit".equals(propName) || "qty".equals(propName) || "qtyunit2nd".equals(propName)) {
				this.dealQtyFieldToAfterEntry(propName, row);
			}
		} else if (propName.equals("qty") && AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
			// 暂时处理单位调整取数量时候需要赋值给转换后的数量
			this.copyFieldToAfterEntry("baseqty", row);
		}

		// Under unit adjustment, any change to qty or baseqty on either side recomputes qty1 of
		// every after row from baseqty1 and the unit rate, using the change's parent row index,
		// and then refreshes qty1 and qtyunit2nd1.
		if (("baseqty1".equals(propName) || "qty1".equals(propName) || "baseqty".equals(propName)
				|| "qty".equals(propName)) && AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
			IDataModel model = getModel();
			// The loop bound is the after-row count of the current billentry row.
			int size = this.getModel().getEntryRowCount("afterentity");
			Object newValue = model.getValue(propName, row);
			propName = propName + this.subSuffix;
			// 当前选中行
			for (int i = 0; i < size; i++) {
				// 更新后分录数量
				calQtyByAfterBaseQty(i, model, parentRowIndex);
				// 辅助属性 数量辅单位更新
				setAfterAuxBizQtyAndUnit(model, i, parentRowIndex, propName, newValue);
				// 刷新视图
				getView().updateView("qtyunit2nd1", i, parentRowIndex);
				getView().updateView("qty1", i, parentRowIndex);
			}
		}
	}

	/**
	 * 转换后仓库变动之后联动更改仓位字段的值
	 * 
	 * @param valueSet
	 */
	private void changeAfterWarehouse(final ChangeData[] valueSet) {
		// For each changed row with a different value, location1 is cleared and then enabled
		// according to the new warehouse.
		for (int i = 0; i < valueSet.length; i++) {
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			// 相同的值 不修改
			if (newValue == oldValue) {
				continue;
			}

			int rowindex = valueSet[i].getRowIndex();
			getModel().setValue("location1", null, rowindex);
			// 根据仓库的是否开启仓位，设置仓位是否可以修改
			final DynamicObject warehouse = (DynamicObject) newValue;
			setAfterLocationEnable(rowindex, warehouse);
		}
	}

	/**
	 * 根据仓库的是否开启仓位，设置仓位是否可以修改
	 * 
	 * @param rowIndex
	 * @param warehouse
	 */
	private void setAfterLocationEnable(final int rowIndex, final DynamicObject warehouse) {
		// A null warehouse leaves location1 disabled.
		if (warehouse != null) {
			boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
			if (isOpenLocation) {
				this.getView().setEnable(true, rowIndex, "location1");
			} else {
				this.getView().setEnable(false, rowIndex, "location1");
			}
		} else {
			this.getView().setEnable(false, rowIndex, "location1");
		}
	}

	/**
	 * 处理后分录数量字段变动
	 * 
	 * @param propName
	 * @param row
	 */
	private void dealQtyFieldToAfterEntry(String propName, int row) {
		// Pushes the before row's new value, under the suffixed key, into every after row of that
		// before row, including the auxiliary quantity and unit. The view is refreshed only when
		// that row is the current billentry row.
		IDataModel model = getModel();
		Object newValue = model.getValue(propName, row);
		propName = propName + this.subSuffix;
		DynamicObjectCollection afterEntry = (DynamicObjectCollection) model.getValue("afterentity", row);
		// A before row with no after rows has nothing to update.
		if (afterEntry == null || afterEntry.size() == 0) {
			return;
		}
		int size = afterEntry.size();
		int nowRow = this.getModel().getEntryCurrentRowIndex("billentry");
		for (int i = 0; i < size; i++) {
			// 更新后分录数量
			setAfterBizQtyAndUnit(model, i, row, propName, newValue);
			// 辅助属性 数量辅单位更新
			setAfterAuxBizQtyAndUnit(model, i, row, propName, newValue);
			// 同步更新视图
			if (nowRow == row) {
				BillViewHelper.updateViewRow(this.getView(), i, nowRow, "afterentity");
			}
		}
	}

	/**
	 * 物料字段变动事件
	 * 
	 * @param row
	 */
	private void changeMaterial(int row) {
		// 当前分录行选中一下，否则不能删除后分录数据
		this.getModel().setEntryCurrentRowIndex("billentry", row);
		// Clears the after rows of the row just made current; for example, changing the material
		// on row 2 drops all of row 2's after rows.
		this.getModel().deleteEntryData("afterentity");
	}

	@Override
	protected void changeQty1OrUnit1(String propName, Object newValue, int rowIndex, int parentRowIndex) {
		IDataModel bill = getModel();
		final DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		// For a unit1 change under unit adjustment, qty1 is recomputed from baseqty1 instead of
		// using the inherited handling.
		if ("unit1".equals(propName) && AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
			this.calQtyByAfterBaseQty(rowIndex, bill, parentRowIndex);

		} else {
			super.changeQty1OrUnit1(propName, newValue, rowIndex, parentRowIndex);
		}
	}

	/**
	 * 根据基本单位以及转换后的单位来获取转换率
	 * 
	 * @param rowIndex
	 * @param bill
	 * @param row
	 */
	private void calQtyByAfterBaseQty(int rowIndex, IDataModel bill, int row) {
		// Computes qty1 as baseqty1 divided by the unit rate, rounded to the unit's precision with
		// the rounding mode from its precisionaccount. For example, baseqty1 12 with a rate of 6
		// and precision 0 gives 2. If any input is missing, or baseqty1 or the rate is zero, qty
		// stays null and the null is still written to qty1.
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit1", rowIndex, row);
		DynamicObject unit = (DynamicObject) bill.getValue("unit1", rowIndex, row);
		DynamicObject materialInv = (DynamicObject) bill.getValue("material1", rowIndex, row);
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInv);
		BigDecimal baseQty = (BigDecimal) bill.getValue("baseqty1", rowIndex, row);
		BigDecimal unitRate = null;
		if (material != null && baseUnit != null && unit != null) {
			unitRate = getUnitRateConv((Long) material.getPkValue(), (Long) unit.getPkValue(),
					(Long) baseUnit.getPkValue());
		}
		BigDecimal qty = null;
		if (unitRate != null && baseQty != null && baseQty.compareTo(BigDecimal.ZERO) != 0
				&& unitRate.compareTo(BigDecimal.ZERO) != 0) {
			qty = baseQty.divide(unitRate, unit.getInt("precision"),
					PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
		}
		// beginInit keeps this write from triggering another quantity change event.
		bill.beginInit();
		bill.setValue("qty1", qty, rowIndex, row);
		bill.endInit();
	}

	private List<String> getNeedSyncFields() {
		final DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		Object bizTypeId = bizType == null ? null : bizType.getPkValue();
		// The helper receives a null id when no business type is set.
		List<String> fieldArray = AdjustBizTypeHelper.getNeedSyncFields(bizTypeId);
		return fieldArray;
	}

	/**
	 * 复制字段到转换后分录行上
	 * 
	 * @param propName
	 * @param row
	 */
	private void copyFieldToAfterEntry(final String propName, final int row) {
		// Copies one before-row field into every after row of that row by setting the entity
		// objects directly inside beginInit, so no change events fire. Every collected key is then
		// refreshed for each after row.
		final IDataModel model = this.getModel();
		model.beginInit();
		final DynamicObject rowEntity = model.getEntryRowEntity("billentry", row);
		final DynamicObjectCollection entries = rowEntity.getDynamicObjectCollection("afterentity");
		// This method forms the after key with a literal "1" rather than with subSuffix.
		String subkey = propName + "1";
		final Set<String> updateViewKeyes = new HashSet<>();
		updateViewKeyes.add(subkey);
		// 项目需要特殊处理，变更项目前后都需要更新
		if ("project".equals(propName)) {
			updateViewKeyes.add("projectname1");
		}
		final DynamicObject material = rowEntity.getDynamicObject("material");
		boolean isOnShelf = false;
		Date produceDate = null;
		Date expireDate = null;
		if (material != null) {
			// True when the material uses shelf-life management and producedate changed, or
			// whenever expirydate changed; in that case both dates are copied as a pair and both
			// date views are refreshed.
			isOnShelf = material.getBoolean("enableshelflifemgr") && "producedate".equals(propName)
					|| "expirydate".equals(propName);
			// 保质期联动赋值
			if (isOnShelf) {
				produceDate = rowEntity.getDate("producedate");
				expireDate = rowEntity.getDate("expirydate");
				updateViewKeyes.add("producedate1");
				updateViewKeyes.add("expirydate1");
			}
		}
		final Object value = rowEntity.get(propName);
		for (int i = 0; i < entries.size(); i++) {
			// Warehouse and location values go only to after rows whose warehouse1 is still empty,
			// so a warehouse already chosen on an after row is kept.
			if ("warehouse".equals(propName) || "location".equals(propName)) {
				if (((DynamicObject) entries.get(i)).get("warehouse1") == null) {
					((DynamicObject) entries.get(i)).set(subkey, value);
					// 根据仓库的是否开启仓位，设置仓位是否可以修改
					setAfterLocationEnable(i, (DynamicObject) value);
				}
			} else {
				if (isOnShelf) {
					final DynamicObject entry = (DynamicObject) entries.get(i);
					entry.set("producedate1", produceDate);
					entry.set("expirydate1", expireDate);
				} else {
					((DynamicObject) entries.get(i)).set(subkey, value);
				}
			}
		}
		model.endInit();
		final DynamicObjectCollection subEntrys = (DynamicObjectCollection) model
				.getValue("afterentity", row);
		final int entryRowCount = subEntrys.size();
		// 同步更新视图
		for (int i = 0; i < entryRowCount; i++) {
			for (String updateViewKey : updateViewKeyes) {
				this.getView().updateView(updateViewKey, i, row);
			}
		}
	}

	/**
	 * 由于先根据物料带出辅助属性的值，如果业务类型改变并且还是可编辑的会出现值变动触发长度的问题.\<br>
	 * 因为辅助属性根据业务类型而定。
	 */
	private void changeBizType() {
		// Copy, lock and sync lists all depend on the business type, so every before row, together
		// with its after rows, is cleared and one blank row is added.
		this.getModel().deleteEntryData("billentry");// 清空前分录数据
		this.getModel().createNewEntryRow("billentry");// 新增一行
	}

	private void setKeeperDefaltValue(int row) {
		IDataModel model = this.getModel();
		String type = (String) model.getValue("keepertype", row);
		if (StringUtils.isEmpty(type)) {// 保管者类型为空不初始化
			return;
		}
		// For a business organization, keeper is set to the bill's org id, or null when there is
		// no org; supplier and customer keepers, and any other type, are left empty.
		switch (type) {
		case "bos_org":// 业务组织
			DynamicObject org = (DynamicObject) model.getValue("org");
			this.setValue("keeper", org == null ? org : org.getPkValue(), row, false);
			break;
		case "bd_supplier":
		case "bd_customer":
			break;
		}
	}

	private void setKeeperEnable(int row) {
		IDataModel model = this.getModel();
		String type = (String) model.getValue("keepertype", row);
		if (StringUtils.isEmpty(type)) {// 保管者类型为空不初始化
			return;
		}
		// Keeper is locked when it is filled from the organization and editable for supplier and
		// customer; other types leave it unchanged.
		switch (type) {
		case "bos_org":// 业务组织
			this.getView().setEnable(false, row, new String[] { "keeper" });
			break;
		case "bd_supplier":
			this.getView().setEnable(true, row, new String[] { "keeper" });
			break;
		case "bd_customer":
			this.getView().setEnable(true, row, new String[] { "keeper" });
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		final String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		getModel();
		// Both the before and after material pickers are filtered by the bill's business type.
		switch (fieldKey) {
		case "material":// 前物料
		case "material1":// 后物料
			beforeMaterialSelect(e);
			break;
		}
	}

	/**
	 * 选择物料
	 * 
	 * @param e
	 */
	private void beforeMaterialSelect(final BeforeF7SelectEvent e) {
		final IDataModel model = (IDataModel) this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 根据单据的业务类型过滤
		DynamicObject biztype = model.getDataEntity().getDynamicObject("biztype");
		if (biztype == null) {
			return;
		}
		Object bizType = biztype.getPkValue();
		// Serial adjustment lists only serial-enabled materials and lot adjustment only
		// lot-enabled ones; other business types, or no business type at all, add no filter.
		if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizType)) {
			showParameter.getListFilterParameter().setFilter(new QFilter("enableserial", "=", Boolean.TRUE));
		}
		if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizType)) {
			showParameter.getListFilterParameter().setFilter(new QFilter("enablelot", "=", Boolean.TRUE));
		}
	}

	public ArrayList<Object> getOwnerList() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		ArrayList<Object> array = new ArrayList<>();
		// With no org the list is empty; otherwise it holds the org's owners followed by the
		// company id returned for the org, which is appended even when that map has no id entry.
		if (org != null) {
			Long orgId = (Long) org.getPkValue();
			// 组织所有者
			ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
			array.addAll(ownerArray);
			// 货主默认带出结算组织
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			Object settleOrgId = null;
			if (companyByOrg != null) {
				settleOrgId = companyByOrg.get("id");
				array.add(settleOrgId);
			}
		}
		return array;
	}
}
