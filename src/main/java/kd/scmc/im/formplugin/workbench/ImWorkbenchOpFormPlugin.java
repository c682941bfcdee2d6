/*
 * Runs the action toolbar of an inventory workbench whose grid rows stand for rows of target
 * bills, which are kept serialized in the page cache. itemClick dispatches print, lot-number
 * generation, inventory query, post and add-row, and beforeBatchFillEntry limits batch fill to
 * rows whose focused cell is empty. Posting splits each cached bill in two: a new bill with the
 * selected rows, which is submitted and audited with rollback on failure, and a remainder with the
 * rest. It then writes the results back into the grid and the cache and closes the source tasks.
 * Inventory query turns one enabled im_invqueryconf rule into field mappings and filter values
 * from the selected row, then opens im_materialinvacc modally with a close callback. Lot numbers
 * come from each material's lot code rule, with serial numbers reserved in
 * bd_lotcoderule_maxserial under a distributed lock.
 */
package kd.scmc.im.formplugin.workbench;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bd.sbd.business.pojo.LotCodeRuleEntryInfo;
import kd.bd.sbd.business.pojo.LotCodeRuleInfo;
import kd.bd.sbd.enums.LotCodeFormatEnum;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.workbench.formplugin.GridCardPlugin;
import kd.scmc.im.business.workbench.InterfaceCfgField;
import kd.scmc.im.business.workbench.WorkbenchPermissionHelper;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;
import kd.scmc.im.formplugin.workbench.pojo.WorkbenchAndBillRowRel;

/**
 * Adds the operation toolbar behaviour on top of GridCardPlugin. The only field is the static
 * logger, so each action reads what it needs afresh from the model, the view and the page cache.
 * In the page cache, "interfaceCfgId" names the loaded interface configuration and
 * "tarEntityDynamic" holds the serialized target bills that post rewrites.
 */
public class ImWorkbenchOpFormPlugin extends GridCardPlugin {

	private static final Log log = LogFactory.getLog(ImWorkbenchOpFormPlugin.class);

	// 工作台操作按钮
	static final String OP_PRINT = "print";// 打印
	static final String OP_BATCH_FILL = "batchfill";// 批量填充
	static final String OP_GENERATE_LOT_NUMBER = "genlotnumber";// 生成批号
	static final String OP_SPLIT_COUNT = "splitcount";
	static final String OP_INV_QUERY = "inventoryquery";// 库存查询
	static final String OP_POST = "post";// 过账

	// 工作台按钮事件
	private static final String OP_TOOL_BAR = "optoolbarap";

	// 工作台分录按钮事件
	private static final String DELETE_ENTRY = "deleteentry";

	/**
	 * Arrives on the same "optoolbarap" toolbar that registerListener subscribes to, and itemClick
	 * routes it to doNewEntry.
	 */
	private static final String NEW_ENTRY = "newentry";

	private static final String EXIT = "exit";

	// 卡片、分录字段
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String COL_ENTRYFIELD = "entryfield";
	private static final String COL_SUBENTRYFIELD = "subentryfield";

	// 批号字段
	private static final String COL_MATERIAL = "material";
	private static final String COL_LOTMAP = "lotmap";

	// 生效
	private static final String NEWCFG_ENABLE = "1";
	// 动态对象，源字段，目标字段，QFilter，更新
	private static final String KEY_METADATAKEY = "metadatakey";
	/**
	 * Keys of the per-field maps that getMapParamFromCfg builds from rule rows. currentmetadatakey
	 * is the target bill field path, where a dot marks an entry field. metadatakey is the
	 * inventory column, qfilter says whether the value becomes a filter, and returnorder is the
	 * rank MapFieldComparator sorts by.
	 */
	private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
	private static final String KEY_QFILTER = "qfilter";
	private static final String KEY_UPDATE = "update";
	private static final String KEY_MATCH = "match";
	// 库存返回排序
	private static final String KEY_ORDER = "returnorder";
	private static final String KEY_RETURNCLNO = "returncolno";
	private static final String KEY_RETURNCL = "returncol";

	private static final String BD_MATERIAL = "bd_material";

	private static final String IM_MATERIALINVACC = "im_materialinvacc";
	/**
	 * Inventory query rules are found in this entity by target bill type (srcbillobj), operation
	 * code (operatekey) and enable flag; srcbillentry names the target bill entry the rule works
	 * on.
	 */
	private static final String INVQUERYCONF_META = "im_invqueryconf";
	private static final String CFG_SRCBILLOBJ = "srcbillobj";
	private static final String CFG_SRCBILLENTRY = "srcbillentry";
	private static final String CFG_OPERATEKEY = "operatekey";
	private static final String CFG_ENABLE = "enable";

	/**
	 * Used only when a rule's dealtype is "systemdeal": the query form is then opened with this
	 * callback class and action id.
	 */
	private static final String MATERIALINVACC_CALLBACK = "materialinvaccCallBack";
	private static final String CLASS_CALLBACK = "kd.scmc.im.formplugin.acc.balance.InventoryQueryWorkbenchCallBack";

	/**
	 * validMultiRows compares the target bill's billstatus with this value to decide whether
	 * exactly one row or at most one row must be selected.
	 */
	private static final String BILL_STATUS_A = "A";

	private static final String KEY_FIELDMUSTINPUT = "fieldmustinput";

	public static final String MUSTSELECTENTRY = "mustselectentry";// 必须选分录

	/**
	 * Key in settingparam under which getMapParamFromCfg stores the matched QFilter list. It is
	 * also the field of each filterentry row that holds the inventory filter JSON. getInvFilter
	 * removes the settingparam entry once it has combined the filters.
	 */
	public static final String INVFILTER = "invfilterjson_tag";

	public static final String IM_INV_REALBALANCE = "im_inv_realbalance";
	public static final String FILTERENTRY = "filterentry";
	public static final String PREFILTERJSON_TAG = "prefilterjson_tag";

	/**
	 * Used by getKeyMap. A mapped field path whose last part ends with "1" switches the material
	 * key from "material" to "material1", and both keys come back under MATERIALKEY and ENTRYKEY.
	 */
	public static final String SUBSUFFIX = "1";
	public static final String MATERIALKEY = "materialKey";
	public static final String ENTRYKEY = "entryKey";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 获取工作台按钮事件注册
		Toolbar opToolbar = this.getControl(OP_TOOL_BAR);
		// Without this subscription, clicks on the toolbar never reach itemClick, so none of the
		// workbench operations would run.
		opToolbar.addItemClickListener(this);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The base handler runs first, then at most one action runs per key; keys not listed fall
		// through to the empty default branch.
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case OP_PRINT:
				this.doPrint();
				break;
			case OP_GENERATE_LOT_NUMBER:
				this.doGenerateLotNumber();
				break;
			case OP_INV_QUERY:
				this.doInvQuery();
				break;
			case OP_POST:
				this.doPost();
				break;
			case NEW_ENTRY:
				this.doNewEntry();
				break;
			case OP_BATCH_FILL:
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
		// Batch fill must not overwrite values already entered. The predicate added below keeps
		// only rows whose value in the focused column is empty according to isHaveValue.
		super.beforeBatchFillEntry(e);
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity()
				.getDynamicObjectCollection(ENTRY_ENTITY);

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
		// 获取当前选中分录
		String focusField = entryGrid.getEntryState().getFocusField();

		// The new test is ANDed with the existing predicate, so a row must still pass any earlier
		// condition. The row number is resolved against the model's entryentity collection.
		// Example: with qty focused, a row holding 0 is filled and a row holding 5 keeps its
		// value.
		e.setPredicate(e.getPredicate().and(rowItem -> {
			try {
				int row = ((BeforeBatchFillEntryArgs.RowItem) rowItem).getRow();
				// 获取当前行分录信息
				DynamicObject entry = (DynamicObject) entryEntity.get(row);
				// 获取选中分录是否有值，将没值的过滤，有值的过滤掉
				Object value = entry.get(focusField);
				if (!isHaveValue(value)) { // 过滤掉有值的行
					return true;
				}
				return false;
			} catch (Exception ex) {
				log.error(ex);
				throw new KDBizException(
						ResManager.loadKDString("批量填充发生错误，请联系管理员处理。", "ImWorkbenchOpFormPlugin_16", "scmc-im-formplugin"));
			}
		}));
	}

	/**
	 * 是否有值
	 * 
	 * @param value
	 * @return
	 */
	private static boolean isHaveValue(Object value) {

		// Returns false for values that StringUtils.isBlank reports as blank, for Boolean false,
		// for a BigDecimal equal to zero in any scale (0.00 counts), for Integer 0, and for a
		// locale string whose text is blank. Any other value counts as present. Unlike
		// isNullValue, Boolean false and Integer 0 are treated as empty here.
		boolean isFalse = value instanceof Boolean && !(boolean) value;
		boolean isEmpty = StringUtils.isBlank(value)
				|| (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0)
				|| (value instanceof Integer && "0".equals(String.valueOf(value)))
				|| (value instanceof ILocaleString && (StringUtils.isBlank(value.toString())));
		if (!isFalse && !isEmpty) {
			return true;
		}
		return false;
	}

	/*
	 * 新增目标实体单据分录信息
	 */
	private void doNewEntry() {
		// The interface configuration is loaded by the id kept in the page cache. Adding rows is
		// refused when its task type is marked relation-create. Otherwise a fresh target bill of
		// the configured type is created and its rows are appended to the workbench through
		// WorkbenchServiceHelper.
		String interfaceConfId = (String) this.getPageCache().get("interfaceCfgId");
		DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(interfaceConfId,
				"im_wb_interfacecfg");
		// 判断是否关联生成
		boolean isRelationCreate = imInterfaceCfg.getBoolean("tasktype.isrelationcreate");
		if (isRelationCreate) {
			this.getView().showTipNotification(ResManager
					.loadKDString("只有任务分类“关联生成=否”才允许增行。", "ImWorkbenchOpFormPlugin_17", "scmc-im-formplugin"));
			return;
		}

		// 获取配置单目标单据实体
		String targetEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
		// 创建新单据
		DynamicObject bizObj = WorkbenchServiceHelper.newTarBill(targetEntityType, this.getView());

		WorkbenchServiceHelper.addEntryRowData(Collections.singletonList(bizObj), this.getView());
	}

	/**
	 * 过账
	 */
	private void doPost() {
		// Posting runs in order: check the selection and configuration, group the selected rows by
		// cached bill, split each bill into the selected part and the rest, and check the source
		// bills for changes. It then submits and audits the new bills, writes bill data back into
		// the grid, and finally rewrites the cache. The loading mask is shown first, so every
		// early return below hides it again.
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中。。。",
				"ImWorkbenchOpFormPlugin_37", "scmc-im-formplugin")));
		//获取选中行索引数据
		EntryGrid control = this.<EntryGrid>getControl(ENTRY_ENTITY);
		int selectRows[] = control.getSelectRows();
		if (selectRows.length <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"ImWorkbenchOpFormPlugin_35", "scmc-im-formplugin"));
			this.getView().hideLoading();
			return;
		}
		try {
			// dynamicObjectArrayList collects the new bills built from the selected rows;
			// leaveDynamicObjectArrayList collects the same bills reduced to their unselected
			// rows.
			List<DynamicObject> dynamicObjectArrayList = new ArrayList(16);
			List<DynamicObject> leaveDynamicObjectArrayList = new ArrayList(16);
			// 获取配置单目标单据实体
			String targetEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
			// 获取界面配置字段映射
			List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(this.getView());
			// The entry key of the target bill comes from the field mapping; without it the cached
			// bills cannot be split, so posting stops.
			String entryKey = WorkbenchServiceHelper.getTarBillEntryKey(fieldsMappingList);
			if (entryKey == null || "".equalsIgnoreCase(entryKey)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("操作失败，请联系管理员。", "ImWorkbenchOpFormPlugin_18", "scmc-im-formplugin"));
				this.getView().hideLoading();
				return;
			}
			// 获取模型
			IDataEntityProperty billNoProperty = this.getModel().getProperty("billno");
			// The grid must define a billno column, because it tells generated rows from pending
			// ones and receives the new bill numbers.
			if (billNoProperty == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("未在界面配置单据编号。", "ImWorkbenchOpFormPlugin_15", "scmc-im-formplugin"));
				this.getView().hideLoading();
				return;
			}
			// Keyed by the cached bill id from the billid column. The inner map goes from
			// workbench row id to the 1-based grid row as text. Example: grid rows 0 and 2 of bill
			// 101 give {101: {rowA: "1", rowB: "3"}}.
			Map<String, Map<String, String>> selectRowBillMap = new HashMap<>(16);
			// 获取执行操作按钮，选中行对应源单据信息
			List<String> mustInputList = fieldsMappingList.stream().filter(field -> field.getMustInput())
					.map(InterfaceCfgField::getInterfaceField).collect(Collectors.toList());
			// Each selected row must be pending (empty billno) and have every must-input interface
			// field filled. The first row that breaks either rule ends the post with a message
			// that covers only that row.
			for (int selectRow : selectRows) {
				// 获取单据编号
				String billNo = (String) this.getModel().getValue("billno", selectRow);
				// 已生单，重新选择
				if (billNo != null && billNo.length() > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("存在已生单的任务，请重新选择。",
							"ImWorkbenchOpFormPlugin_21", "scmc-im-formplugin"));
					this.getView().hideLoading();
					return;
				}
				// 必录字段校验
				MainEntityType dataEntityType = MetadataServiceHelper
						.getDataEntityType(this.getModel().getDataEntityType().getName());
				// Display names for the message come from the grid's own entryentity fields.
				// Emptiness follows isNullValue, so a zero quantity is reported as missing.
				EntityType entityType = (EntityType) dataEntityType.getAllEntities().get("entryentity");
				Map<String, IDataEntityProperty> fields = entityType.getFields();
				StringBuilder build = new StringBuilder();
				for (String must : mustInputList) {
					Object mustValue = this.getModel().getValue(must, selectRow);
					if (isNullValue(mustValue)) {
						IDataEntityProperty property = fields.get(must);
						build.append(String.format(
								ResManager.loadKDString("第%1$s行必录字段%2$s为空。", "ImWorkbenchOpFormPlugin_19", "scmc-im-formplugin"), selectRow + 1,
								property.getDisplayName().getLocaleValue()));
						build.append('\n');
					}
				}
				if (build.length() > 0) {
					this.getView().showTipNotification(build.toString());
					this.getView().hideLoading();
					return;
				}
				
				// 获取选中行单据ID
				String formId = (String) this.getModel().getValue("billid", selectRow);
				// 获取选中行ID
				String rowId = (String) this.getModel().getValue("rowid", selectRow);
				// 如果该单据还没有对应的选中行信息，添加
				Map<String, String> rowIdIndexMap = selectRowBillMap.get(formId);
				if (rowIdIndexMap == null) {
					rowIdIndexMap = new HashMap<>();
					selectRowBillMap.put(formId, rowIdIndexMap);
				}
				// The stored row number is 1-based so that it can replace bill row numbers in
				// error messages directly.
				rowIdIndexMap.put(rowId, (selectRow + 1) + "");
			}
			// 新单据ID对应单据行与工作台行的关系
			Map<String, WorkbenchAndBillRowRel> rowRelMap = new HashMap<>(16);
			// 选中行ID对应新单据ID
			Map<String, String> needPostRowChangeBillIdMap = new HashMap<>(16);
			// 遍历执行操作按钮，选中行
			for (Map.Entry<String, Map<String, String>> stringSetEntry : selectRowBillMap.entrySet()) {
				// One pass per source bill: its selected entries are recalculated and moved into a
				// new bill, and the rest stay behind.
				String formId = stringSetEntry.getKey();
				Map<String, String> rowIdIndexMap = stringSetEntry.getValue();
				Set<String> selectRowIdList = rowIdIndexMap.keySet();

				// The entries are taken from the cached target bill for this billid; the cache
				// holds the data, not the database.
				DynamicObject dynamicObject = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), formId);
				DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryKey);
				DynamicObjectCollection newEntry = new DynamicObjectCollection();// 选中
				DynamicObjectCollection leaveEntry = new DynamicObjectCollection();// 留下来的数据
				// One new global id per source bill, shared by all of its selected rows, so they
				// end up in a single new bill.
				long id = DB.genGlobalLongId();
				for (DynamicObject entry : entryEntity) {
					String cacheRowId = entry.getString("id");
					// 判断当前行是否被选中
					if (selectRowIdList.contains(cacheRowId)) {
						// 目标单据计算按钮
						Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(targetEntityType, entry,
								"qty");
						// AlgorithmHelper.entryCalculate recomputes the fields that depend on
						// "qty" for the target bill type. Each returned field/value pair is
						// written into the entry before it is moved, so the new bill carries
						// consistent amounts.
						if (changePropMaps != null && !changePropMaps.isEmpty()) {
							// 遍历
							for (Map.Entry<String, Object> changePropEntry : changePropMaps.entrySet()) {
								String key = changePropEntry.getKey();
								Object value = changePropEntry.getValue();
								entry.set(key, value);
							}
						}
						// 选中行信息
						newEntry.add(entry);
						// 将缓存行ID和新单据ID保存在MAP中
						needPostRowChangeBillIdMap.put(cacheRowId, String.valueOf(id));
						// rowRelMap, keyed by the new bill id, records the workbench row number of
						// each moved entry. getErrorDetail later asks it for the workbench row
						// that matches a bill row named in an error.
						String workbenchRow = rowIdIndexMap.get(cacheRowId);
						// 创建对象，将缓存ID和在单据界面中第几行的关系保存到对象中
						WorkbenchAndBillRowRel rel = rowRelMap.get(String.valueOf(id));
						if (rel == null) {
							rel = new WorkbenchAndBillRowRel();
							rowRelMap.put(String.valueOf(id), rel);
						}
						rel.setWorkBenchRowByBillRow(workbenchRow);
						continue;
					}
					// 保留行添加到临时集合中
					leaveEntry.add(entry);
				}
				// 选中的数据加入到DynamicObject中
				dynamicObject.set(entryKey, newEntry);
				// After the bill has been given only the selected entries it is cloned, and the
				// clone gets the new id, so saving it creates a separate bill instead of touching
				// the cached one.
				CloneUtils cloneUtils = new CloneUtils(true, true);
				DynamicObject next = (DynamicObject) cloneUtils.clone(dynamicObject);
				next.set("id", id);
				// The clone's entries are renumbered 1..n by seq, and their ids are set explicitly
				// to the ids of the entries at the same position before cloning. This keeps the
				// cached row ids that the grid's rowid column and needPostRowChangeBillIdMap refer
				// to.
				DynamicObjectCollection oldEntries = dynamicObject.getDynamicObjectCollection(entryKey);
				DynamicObjectCollection newEntries = next.getDynamicObjectCollection(entryKey);
				// 设置分录行号、id
				for (int i = 0; i < newEntries.size(); i++) {
					newEntries.get(i).set("seq", (i + 1));
					// 设置id和原分录行的id相同
					newEntries.get(i).set("id", oldEntries.get(i).get("id"));
				}
				// The bill is fetched again for the remainder, given only the unselected entries,
				// and listed with its cached id so flushCacheData can store it back under that id.
				dynamicObjectArrayList.add(next);
				// 获取目标单据源单据DynamicObject
				DynamicObject leaveBill = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), formId);
				// 未选中行的数据加入到临时DynamicObjectCollection中
				leaveBill.set(entryKey, leaveEntry);
				leaveDynamicObjectArrayList.add(leaveBill);
			}
			// 校验源单据发生变化
			if (srcBillHasModify(selectRows)) {
				this.getView().hideLoading();
				return;
			}
			// Reached only when no source bill changed since it was loaded. Until now only
			// in-memory objects exist, so the earlier return leaves nothing behind.
			StringBuilder errorMessage = new StringBuilder();
			OperationResult operationResult = executeDoPostOperate(dynamicObjectArrayList, rowRelMap, targetEntityType,
					errorMessage);
			// A null result means submit or audit failed, the created bills were rolled back and
			// the error was already shown. The load times of the selected rows' source bills are
			// still refreshed.
			if (operationResult == null) {
				updateBillLoadTime(selectRows);
				this.getView().hideLoading();
				return;
			}
			/*********************************************** 成功 *******************************************************/
			updateBillLoadTime(selectRows);
			// The ids returned by submit are the new bills that were also audited, because
			// executeDoPostOperate returns only when audit succeeded.
			Set<Object> ids = operationResult.getSuccessPkIds().stream().collect(Collectors.toSet());

			QFilter qFilter = new QFilter("id", "in", ids);
			// Book date and business time are read back from the saved bills so the grid can show
			// them.
			DynamicObject[] bookDateObj = BusinessDataServiceHelper.load(targetEntityType, "id, bookdate, biztime",
					qFilter.toArray());
			Map<String, Object> bookDateMap = new HashMap<>(16);
			Map<String, Object> bizDateMap = new HashMap<>(16);
			for (DynamicObject obj : bookDateObj) {
				bookDateMap.put(obj.getString("id"), obj.get("bookdate"));
				bizDateMap.put(obj.getString("id"), obj.get("biztime"));
			}
			// The grid is updated before the cache, and flushCacheData marks the bills with these
			// ids with status "C" in the cache as well.
			dealShowData(operationResult, selectRows, needPostRowChangeBillIdMap, bookDateMap, bizDateMap,
					fieldsMappingList);
			flushCacheData(leaveDynamicObjectArrayList, dynamicObjectArrayList, ids);
		} catch (Exception e) {
			// Any exception hides the mask, refreshes source load times and is rethrown as
			// KDBizException with the original message; the finally block also hides the mask on
			// the normal path.
			this.getView().hideLoading();
			updateBillLoadTime(selectRows);
			log.error("错误日志: ", e);
			throw new KDBizException(e.getMessage());
		} finally {
			this.getView().hideLoading();
		}
	}

	private OperationResult executeDoPostOperate(List<DynamicObject> dynamicObjectArrayList,
			Map<String, WorkbenchAndBillRowRel> rowRelMap, String targetEntityType, StringBuilder errorMessage) {
		// The options suppress messages and interaction, skip validation and do not start the
		// approval workflow ("WF" false). The same options go to submit and audit.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isshowmessage", "false");
		option.setVariableValue("ignoreinteraction", "true");
		option.setVariableValue("ignoreValidation", "true");
		// 是否需要无流程处理
		option.setVariableValue("WF", "false");// 不启动审批流
		// All new bills are submitted in one call. Messages from the submit result are collected
		// first, so errors from the later audit are appended after them.
		OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityType,
				dynamicObjectArrayList.toArray(new DynamicObject[dynamicObjectArrayList.size()]), option);
		fillErrorMsg(errorMessage, submitResult, rowRelMap);
		// 成功单据列表
		Set<Object> ids = submitResult.getSuccessPkIds().stream().collect(Collectors.toSet());
		// 失败回滚action参数设置
		OperateOption rollbackOption = buildRollBackOption();
		// 校验异常，回滚操作
		if (!submitResult.isSuccess()) {
			// When submit failed for any bill, the bills that did submit are unsubmitted and
			// deleted with the rollback options, so no partial post remains, and null is returned
			// after the collected message is shown.
			OperationServiceHelper.executeOperate("unsubmit", targetEntityType,
					ids.toArray(new Long[ids.size()]), rollbackOption);
			OperationServiceHelper.executeOperate("delete", targetEntityType,
					ids.toArray(new Long[ids.size()]), rollbackOption);
			this.getView().showTipNotification(errorMessage.toString());
			return null;
		}
		// Only the submitted ids are audited.
		OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
				targetEntityType, ids.toArray(new Long[ids.size()]), option);
		fillErrorMsg(errorMessage, auditResult, rowRelMap);
		// When audit failed, the audited bills are unaudited first, because they cannot be
		// unsubmitted while audited; then all submitted bills are unsubmitted and deleted.
		if (!auditResult.isSuccess()) {
			// 已审核的单据需先反审核，才能撤销提交并删除
			List<Object> auditedIds = auditResult.getSuccessPkIds();
			if (auditedIds != null && !auditedIds.isEmpty()) {
				OperationServiceHelper.executeOperate("unaudit", targetEntityType,
						auditedIds.toArray(new Object[auditedIds.size()]), rollbackOption);
			}
			OperationServiceHelper.executeOperate("unsubmit", targetEntityType,
					ids.toArray(new Long[ids.size()]), rollbackOption);
			OperationServiceHelper.executeOperate("delete", targetEntityType,
					ids.toArray(new Long[ids.size()]), rollbackOption);
			this.getView().showTipNotification(errorMessage.toString());
			return null;
		}
		// The submit result is returned, not the audit result; doPost uses its success ids and
		// bill numbers.
		return submitResult;
	}

	/**
	 * Same settings as the post options, plus "ishasright" so the rollback operations run without
	 * a permission check on the bills just created.
	 */
	private OperateOption buildRollBackOption() {
		OperateOption operateOption = OperateOption.create();
		// 设置单据校验有权限
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("ignoreValidation", "true");// 校验
		// 是否显示提示信息 必须为字符串
		operateOption.setVariableValue("isshowmessage", "false");
		operateOption.setVariableValue("ignoreinteraction", "true");
		operateOption.setVariableValue("WF", "false");// 不启动审批流
		return operateOption;
	}

	/**
	 * 过账成功后处理界面数据
	 * 
	 * @param submitResult
	 * @param selectRows
	 * @param fieldsMappingList
	 */
	private void dealShowData(OperationResult submitResult, int[] selectRows,
			Map<String, String> needPostRowChangeBillIdMap, Map<String, Object> bookDateMap,
			Map<String, Object> bizDateMap, List<InterfaceCfgField> fieldsMappingList) {
		// Bill numbers in the submit result are keyed by the Long primary key, so the string id
		// from the row map is converted before the lookup.
		Map<Object, String> billNos = submitResult.getBillNos();
		List<Map<String, String>> taskData = new ArrayList<>(16);
		String sourceEntryKey = "";
		for (int selectRow : selectRows) {
			// 工作台分录行ID
			String rowId = (String) this.getModel().getValue("rowid", selectRow);
			// The grid row id maps to the new bill id recorded in doPost; every selected row was
			// recorded there, because each belonged to a split bill.
			String billId = needPostRowChangeBillIdMap.get(rowId);
			String billNo = billNos.get(Long.valueOf(billId));
			Object bookDate = bookDateMap.get(billId);
			Object bizDate = bizDateMap.get(billId);
			// 设置单据ID、单号信息
			this.getModel().setValue("billid", billId, selectRow);
			// After billno and billid are set, the row counts as generated, so later posts and
			// lot-number runs skip it and print accepts it.
			this.getModel().setValue("billno", billNo, selectRow);
			// 设置单据状态为已审核
			this.getModel().setValue("billstatus", "C", selectRow);
			this.getModel().setValue("bookdate", bookDate, selectRow);
			this.getModel().setValue("bizdate", bizDate, selectRow);
			// 过账成功后，锁定该行状态
			List<String> fieldList = fieldsMappingList.stream().map(InterfaceCfgField::getInterfaceField)
					.collect(Collectors.toList());
			// 过账成功后，设置锁行
			this.getView().setEnable(false, selectRow, fieldList.toArray(new String[0]));
			// 设置任务为关闭
			Map<String, String> closeTaskMap = new HashMap<>(16);
			// Each closed task is identified by its source bill id and source row id; the list is
			// passed to doTaskComplete in one call.
			String sourceBillId = (String) this.getModel().getValue("sourcebillid", selectRow);
			String sourceRowId = (String) this.getModel().getValue("sourcerowid", selectRow);
			// 将源单据信息放入MAP中
			closeTaskMap.put("id", sourceBillId);
			closeTaskMap.put("rowid", sourceRowId);
			// 将源单据分录信息放入集合中
			taskData.add(closeTaskMap);
			// The source entity key is read from the header field sourcebillobj, which is the same
			// for all rows, so it is taken once, at the first selected row where it is not null.
			if ("".equalsIgnoreCase(sourceEntryKey) || sourceEntryKey.trim().length() <= 0) {
				DynamicObject sourceEntry = (DynamicObject) this.getModel()
						.getValue("sourcebillobj");
				if (sourceEntry != null) {
					sourceEntryKey = sourceEntry.getString("id");
				}
			}
		}
		// 禁用明细面板
		this.getView().setEnable(false, "detailflexpanelap");
		// 根据任务分类，关闭对应任务
		String interfaceConfId = (String) this.getPageCache().get("interfaceCfgId");
		DynamicObject imInterfaceCfg = BusinessDataServiceHelper.loadSingle(interfaceConfId,
				"im_wb_interfacecfg");
		// The task type of the loaded interface configuration selects which tasks doTaskComplete
		// closes.
		DynamicObject taskType = imInterfaceCfg.getDynamicObject("tasktype");
		WorkbenchServiceHelper.doTaskComplete(taskData, sourceEntryKey, taskType.getLong("id"));
	}

	/**
	 * 过账成功后，刷新缓存中数据
	 * 
	 * @param leaveDynamicObjectArrayList
	 * @param dynamicObjectArrayList
	 */
	private void flushCacheData(List<DynamicObject> leaveDynamicObjectArrayList,
			List<DynamicObject> dynamicObjectArrayList, Set<Object> ids) {
		// 将过账后生成的源单据和新单据，放入缓存集合
		List<DynamicObject> cacheList = new ArrayList<>(
				leaveDynamicObjectArrayList.size() + dynamicObjectArrayList.size());
		// Remainders are added before new bills. A bill whose id matches a successful post is
		// marked "C". Each bill is serialized under its own id, so a remainder replaces the old
		// cached string for its id and each new bill adds a key. The whole map is then stored back
		// under "tarEntityDynamic".
		cacheList.addAll(leaveDynamicObjectArrayList);
		cacheList.addAll(dynamicObjectArrayList);
		// 获取工作台缓存中信息
		Map<String, String> cacheMap = WorkbenchServiceHelper.getCacheDataMap(this.getView());
		for (DynamicObject tarBillData : cacheList) {
			String id = tarBillData.getString("id");
			// The id is parsed to Long because the new bill ids set in doPost are longs;
			// remainders keep their cached ids and their status is left unchanged.
			if (ids.contains(Long.parseLong(id))) {
				tarBillData.set("billstatus", "C");
			}
			String dy = DynamicObjectSerializeUtil.serialize(new Object[] { tarBillData },
					tarBillData.getDynamicObjectType());
			cacheMap.put(id, dy);
		}

		this.getView().getPageCache().put("tarEntityDynamic",
				SerializationUtils.toJsonString(cacheMap));
	}

	/**
	 * 错误提示信息处理
	 * 
	 * @param error
	 * @param operationResult
	 * @param rowRelMap
	 */
	private void fillErrorMsg(StringBuilder error, OperationResult operationResult,
			Map<String, WorkbenchAndBillRowRel> rowRelMap) {
		// Row-specific detail from getErrorDetail is preferred. The overall message of the result
		// is appended only when no detail was found, so each operation contributes one kind of
		// text.
		StringBuilder errorDetail = getErrorDetail(operationResult, rowRelMap);
		if (errorDetail.length() > 0) {
			error.append(errorDetail);
		}
		// 多语言处理
		if (errorDetail.length() == 0 && StringUtils.isNotBlank(operationResult.getMessage())) {
			error.append(operationResult.getMessage());
			log.info("日志：" + "operationResult.getMessage() " + operationResult.getMessage());
		}
	}

	/**
	 * Builds the text shown for a failed submit or audit. Messages naming a bill row have that row
	 * number swapped for the workbench row the entry came from. Example: an error on row 2 of a
	 * new bill whose second entry came from grid row 5 is shown with 5. If no message names a row,
	 * all validation messages and then all operation error messages are listed instead.
	 */
	private StringBuilder getErrorDetail(OperationResult result, Map<String, WorkbenchAndBillRowRel> relMap) {
		StringBuilder errorMessage = new StringBuilder();
		// 判断错误提示信息是否是“第.*行”格式
		String reg = ResManager.loadKDString("(?<=\u7b2c).*?(?=\u884c)", "ImWorkbenchOpFormPlugin_34",
				"scmc-im-formplugin");
		// The row pattern is loaded from resources so it can differ per language. Any "≤" in a
		// translated pattern is replaced by "<=" before compiling, so the lookbehind stays valid
		// regex syntax.
		reg = handleMultiLanguage(reg);
		Pattern pattern = Pattern.compile(reg);
		// The first run of digits inside the matched span is taken as the bill row number; a span
		// without digits skips the message.
		Pattern patternNum = Pattern.compile("(\\d+)");
		// 判断是否存在操作错误异常信息
		for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
			String message = operateInfo.getMessage();
			Matcher matcher = pattern.matcher(message);
			// Only messages that contain the row pattern are collected in this first pass; other
			// messages are dropped when at least one message matches.
			if (matcher.find()) {
				String billRowStr = matcher.group();
				Matcher matcherNum = patternNum.matcher(billRowStr);
				if (!matcherNum.find()) {
					continue;
				}
				String billRow = matcherNum.group();
				// 获取单据行对应的工作台行
				Long pkValue = (Long) operateInfo.getPkValue();
				// The primary key of the failing bill is one of the new ids assigned in doPost,
				// and it selects the row relation built for that bill.
				WorkbenchAndBillRowRel rel = relMap.get(String.valueOf(pkValue));
				String workbenchRow = rel.getWorkBenchRowByBillRow(billRow);
				if (StringUtils.isNotEmpty(workbenchRow)) {
					// replaceAll swaps every span that matches the pattern for the same workbench
					// row number. When no mapping exists, the message keeps the bill row number.
					message = matcher.replaceAll(workbenchRow);
				}
				errorMessage.append(message);
				errorMessage.append('\n');
			}
		}
		// Fallback when no message named a row: messages of every validation result are appended,
		// then those of every operation error, separated by line breaks.
		if (errorMessage.length() == 0) {
			// 校验结果
			ValidateResultCollection validateResult = result.getValidateResult();
			List<ValidateResult> validateErrors = validateResult.getValidateErrors();
			if ((validateErrors != null) && (validateErrors.size() > 0)) {
				for (int i = 0; i < validateErrors.size(); i++) {
					ValidateResult validateError = validateErrors.get(i);
					List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
					if (allErrorInfo == null || allErrorInfo.size() <= 0) {
						continue;
					}
					for (int j = 0; j < allErrorInfo.size(); j++) {
						OperateErrorInfo operateErrorInfo = allErrorInfo.get(j);
						errorMessage.append(operateErrorInfo.getMessage());
						if (i != validateErrors.size() - 1) {
							errorMessage.append('\n');
						}
					}
				}
			}
			// 操作异常结果
			List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
			if (!allErrorInfo.isEmpty()) {
				for (int i = 0; i < allErrorInfo.size(); i++) {
					OperateErrorInfo operateErrorInfo = allErrorInfo.get(i);
					errorMessage.append(operateErrorInfo.getMessage());
					if (i != allErrorInfo.size() - 1) {
						errorMessage.append('\n');
					}
				}
			}
		}
		return errorMessage;
	}

	/**
	 * Replaces every "≤" with "<="; a string without it is returned unchanged.
	 */
	private String handleMultiLanguage(String reg) {
		// 针对≤字符进行处理
		Pattern less = Pattern.compile("≤");
		Matcher lessMatch = less.matcher(reg);
		if (lessMatch.find()) {
			return lessMatch.replaceAll("<=");
		}
		return reg;
	}

	/**
	 * 库存查询
	 */
	private void doInvQuery() {
		// Works on the first selected grid row only. The query needs the upgraded query
		// configuration, an operation code on the inventoryquery button and exactly one enabled
		// rule. The rule's field mappings decide which values of the cached target bill become
		// filters for the modal im_materialinvacc form. Any exception is logged and rethrown as
		// KDBizException.
		try {
			IFormView view = this.getView();
			EntryGrid entryGrid = this.<EntryGrid>getControl(ENTRY_ENTITY);
			int rows[] = entryGrid.getSelectRows();
			if (rows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一行分录，再查询库存。", "ImWorkbenchOpFormPlugin_22", "scmc-im-formplugin"));
				return;
			}
			// 只取第一个选中行，不考虑多选
			String billId = (String) this.getModel().getValue("billid", rows[0]);
			// billid picks the cached target bill and rowid the entry inside it; both come from
			// the first selected row even when more are selected.
			String rowId = (String) this.getModel().getValue("rowid", rows[0]);
			// 获取配置单目标单据实体(界面目标单据类型)
			String targetEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());

			// Only the rule-based configuration is supported. While the "newInvqryCfg" parameter
			// is not "1", the user is asked to upgrade the configuration.
			if (!isUseNewInvQuery()) {
				this.getView().showTipNotification(ResManager
						.loadKDString("请到【供应链云】-【业务设置】-【库存配置】-【库存查询配置】列表界面，点击“升级配置”按钮。",
								"ImWorkbenchOpFormPlugin_32", "scmc-im-formplugin"));
				return;
			}

			// 按钮配置的操作代码
			String operateKey = this.getInvQueryOpKey();
			// The operation code is the one configured on the first "inventoryquery" button of the
			// interface configuration; it is part of the rule lookup.
			if (StringUtils.isBlank(operateKey)) {
				this.getView().showTipNotification(ResManager.loadKDString("未配置操作代码，请联系管理员在工作台界面配置中维护后重试。",
						"IM-D-237075", "scmc-im-formplugin"));
				return;
			}

			// 获取库存查询配置
			DynamicObject cfg = getInvQueryCfg(targetEntityType, operateKey);
			// getInvQueryCfg returns null when no enabled rule exists and throws when several do.
			if (cfg == null) {
				this.getView().showTipNotification(ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
						"ImWorkbenchOpFormPlugin_23", "scmc-im-formplugin"));
				return;
			}

			// 生成元数据key，转换为动态对象map
			Map<String, Object> mapParam = generateMetaFieldKey(targetEntityType, operateKey);
			// The operation's own parameter JSON must exist and be non-empty; its settingparam and
			// fielddata are then overwritten from the rule by getMapParamFromCfg.
			if (mapParam == null || mapParam.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
						"ImWorkbenchOpFormPlugin_23", "scmc-im-formplugin"));
				return;
			}
			String entryKey = cfg.getString(CFG_SRCBILLENTRY);
			// 获取目标单据(含有一行或多行分录)
			DynamicObject targetBilLEntity = WorkbenchServiceHelper.getEntryRowDynamicData(this.getView(), billId);
			// 获取mapParam信息，将整个分录的数据放入动态对象中，分录可以是多行
			getMapParamFromCfg(cfg, entryKey, operateKey, mapParam, targetEntityType, targetBilLEntity);

			// Stays -1 when the grid row id matches no entry of the cached bill; later steps treat
			// -1 as no selected entry and then check only header fields.
			int entityRow = -1;
			// 获取选中行行号
			DynamicObjectCollection entryEntity = targetBilLEntity.getDynamicObjectCollection(entryKey);
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = (DynamicObject) entryEntity.get(i);
				if (rowId.equalsIgnoreCase(entry.getString("id"))) {
					entityRow = i;
					break;
				}
			}
			// 是否从上游单据下推
			boolean isDraw = WorkbenchServiceHelper.isDataFromBOTP(view);
			// 未找到选中行
			if ((entityRow < 0) && (isDraw || this.getMustSelectEntry(mapParam))) {
				// A bill pushed from an upstream bill, or a rule with mustselectentry, needs a
				// matching entry row; otherwise the query can run on header values alone.
				this.getView().showTipNotification(ResManager.loadKDString("请选择单据体后，再查询库存。",
						"ImWorkbenchOpFormPlugin_24", "scmc-im-formplugin"));
				return;
			}
			// 校验必录字段
			if (!checkMustInputFields(entityRow, mapParam, targetBilLEntity, entryEntity)) {
				// checkMustInputFields has already shown its message when it returns false.
				return;
			}
			// 校验套件类型
			String kitResult = checkKitProductType(targetEntityType, entryKey, entityRow, entryEntity);
			// "false" means a kit parent row, which checkKitProductType has already reported; any
			// other non-null value is a tip passed on to the query form as kitResult.
			if ("false".equals(kitResult)) {
				return;
			}
			// param goes to the query form as the custom parameter "param": it holds the filter
			// values, mapParam, the draw flag and, when set, the extra filter and kit tip.
			JSONObject param = new JSONObject();
			// 解析
			// 处理过滤对应的值
			JSONObject fieldQFilter = getJsonObjectQFilterByBillField(mapParam, entityRow, rows, isDraw,
					targetBilLEntity);
			// 设置过滤字段信息
			param.put("qfilterfield", fieldQFilter);
			log.info("解析之后过滤字段信息:{}", fieldQFilter);
			// 目标单据行实体信息
			mapParam.put("targetBillEntity",
					DynamicObjectSerializeUtil.serialize(new Object[] { targetBilLEntity },
							targetBilLEntity.getDynamicObjectType()));
			// The serialized target bill, its type and the entry row index are added to mapParam
			// so the form can write returned inventory data back to that bill row.
			mapParam.put("targetBillType", targetEntityType);
			mapParam.put("row", entityRow);
			mapParam.put("expandUpdateFields", new ArrayList<>());// 扩展赋值初始为空
			// expandUpdateFields starts empty and may be replaced with fields from the app's
			// InvqueryService; the call also removes the QFilter list from settingparam.
			fillExpandFilterAndUpdateFields(view, param, entryKey, operateKey, entityRow, mapParam);
			// 父类参数封装好
			param.put("mapparam", mapParam);
			// 记录从上游下推标志，方便库存查询根据数量分配 是否下推单据
			param.put("isDraw", isDraw);
			if (StringUtils.isNotBlank(kitResult)) {
				param.put("kitResult", kitResult);
			}

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(IM_MATERIALINVACC);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("库存查询", "ImWorkbenchOpFormPlugin_25", "scmc-im-formplugin"));
			parameter.setCustomParam("param", param);

			// settingparam is created by getMapParamFromCfg, so it exists here. With dealtype
			// "plugindeal", the rule's pluginname and actionid become the callback; other values
			// leave the form without a callback.
			Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
			String dealType = (String) settingParam.get("dealtype");
			if ("systemdeal".equals(dealType)) {
				parameter.setCloseCallBack(new CloseCallBack(CLASS_CALLBACK, MATERIALINVACC_CALLBACK));
			} else if ("plugindeal".equals(dealType)) {
				String pluginName = (String) settingParam.get("pluginname");
				String actionId = (String) settingParam.get("actionid");
				// 回调参数设置
				parameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
			}
			view.showForm(parameter);
			// The same mapParam is handed to the parent view after the form is shown.
			view.returnDataToParent(mapParam);
		} catch (Exception e) {
			log.error("错误日志: ", e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 扩展过滤字段，扩展更新字段
	 * 
	 * @param view
	 * @param param
	 * @param entryKey
	 * @param operateKey
	 * @param row
	 * @param mapParam
	 */
	private void fillExpandFilterAndUpdateFields(IFormView view, JSONObject param, String entryKey, String operateKey,
			int row, Map<String, Object> mapParam) {
		// Extra filters and update fields come only from the InvqueryService of apps "im" and
		// "sm"; other apps get an empty update list and no extra filter. The service is called
		// with the view, entry key and row index.
		String appid = view.getModel().getDataEntityType().getAppId();
		if (!"im".equals(appid) && !"sm".equals(appid)) {
			mapParam.put("expandUpdateFields", Collections.emptyList());
			return;
		}
		QFilter expandQFilter = (QFilter) DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService",
				"getExpandFilter", new Object[] { view, entryKey, row, entryKey });

		// The rule's matched inventory filters are ANDed onto the service filter, or used alone
		// when the service returns none. The result travels as a serialized string under
		// expandQFilter.
		QFilter invFilter = getInvFilter(mapParam);
		if (invFilter != null) {
			if (expandQFilter != null) {
				expandQFilter = expandQFilter.and(invFilter);
			} else {
				expandQFilter = invFilter;
			}
		}
		if (expandQFilter != null) {
			param.put("expandQFilter", expandQFilter.toSerializedString());
		}
		List<Map<String, String>> allUpdateFields = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService(
				"scmc", appid, "InvqueryService", "getExpandUpdateFields", new Object[] { view, entryKey, row, operateKey });
		mapParam.put("expandUpdateFields", allUpdateFields);
	}

	/**
	 * Combines all matched filters with AND, for example f1 and f2 and f3. An absent or empty list
	 * gives null. The list is removed from settingparam once read, so it does not travel on inside
	 * mapParam.
	 */
	private QFilter getInvFilter(Map<String, Object> mapParam) {
		List<QFilter> invFilters = (List<QFilter>) ((Map) mapParam.get("settingparam")).get(INVFILTER);
		if (invFilters == null || invFilters.isEmpty()) {
			return null;
		}
		((Map) mapParam.get("settingparam")).remove(INVFILTER);
		QFilter resultFilter = null;
		for (QFilter invFilter : invFilters) {
			if (resultFilter == null) {
				resultFilter = invFilter;
			} else {
				resultFilter = resultFilter.and(invFilter);
			}
		}
		return resultFilter;
	}

	/**
	 * @param mapParam
	 * @param row
	 * @param rows
	 * @param isDraw
	 * @param targetDynamic 目标单据
	 */
	private JSONObject getJsonObjectQFilterByBillField(Map<String, Object> mapParam, int row, int[] rows, Boolean isDraw,
			DynamicObject targetDynamic) {

		// Returns a JSON object from inventory column key to the value that filters on it. Each
		// mapped field with qfilter set produces one entry. An empty target path gives null, a
		// dotted path reads the selected entry row, and a plain path reads the bill header.
		JSONObject fieldQFilter = new JSONObject();
		List<Map<String, Object>> fields = (List) mapParam.get("fielddata");
		// 返回的参数信息
		Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
		// When the rule names a field holding no-update settings, setNoUpdateFields fills that
		// field on every entry first, and the selected row's list then blanks the filter values of
		// the fields it names.
		String entryNoUpdateFieldkey = (String) settingParam.get("entrynoupdatefieldkey");
		if (entryNoUpdateFieldkey != null) {
			entryNoUpdateFieldkey = entryNoUpdateFieldkey.trim();
		}
		if (null != fields) {
			// Row-count validation runs once, at the first mapped entry field; header-only
			// mappings never check the selection.
			boolean validMultiRowsFlag = true;
			Map<String, String> keyMap = getKeyMap(fields);

			if (null != entryNoUpdateFieldkey && !entryNoUpdateFieldkey.isEmpty()) {
				setNoUpdateFields(targetDynamic, entryNoUpdateFieldkey, fields, keyMap);
			}

			// getKeyMap derives the entry key from the first dotted mapping; rows are read from
			// that entry of the target bill.
			String entryKey = keyMap.get(ENTRYKEY);
			DynamicObjectCollection entryEntity = targetDynamic.getDynamicObjectCollection(entryKey);
			List<String> entryNoUpdateFieldValueList = Collections.emptyList();
			if (null != entryNoUpdateFieldkey && !entryNoUpdateFieldkey.isEmpty() && (row > -1)) {
				DynamicObject entry = (DynamicObject) entryEntity.get(row);
				String entryNoUpdateFieldValue = entry.getString(entryNoUpdateFieldkey);
				entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper
						.getNoUpdateFieldsList(entryNoUpdateFieldValue);
			}
			for (Map<String, Object> field : fields) {
				// 是否是过滤字段
				boolean isQFilter = (boolean) field.get(KEY_QFILTER);
				// Each field map must carry a Boolean under qfilter, because it is unboxed
				// directly.
				if (isQFilter) {
					// 目标单据字段（含有.）
					String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
					// 新单据字段
					String metaKey = (String) field.get(KEY_METADATAKEY);
					if (StringUtils.isBlank(currentKey)) {
						fieldQFilter.put(metaKey, null);
					} else {
						// 含有.为分录字段
						if (currentKey.indexOf('.') != -1) {
							// 校验选中行数
							if (validMultiRowsFlag) {
								// validMultiRows throws KDBizException, which doInvQuery rethrows,
								// when the number of selected grid rows breaks its rules.
								validMultiRows(targetDynamic.get("billstatus"), rows, isDraw);
							}
							// Row -1 (no row selected) has no entry row.
							setQFilterByEntryField(field, fieldQFilter, currentKey, metaKey,
									row > -1 ? (DynamicObject) entryEntity.get(row) : null, entryNoUpdateFieldValueList, row,
									targetDynamic.getDataEntityType().getName());
							validMultiRowsFlag = false;
						} else {
							// Only plain (undotted) paths reach here, so the value is read from
							// the bill header; the entry row is passed as well, or null when no
							// row matched.
							setQFilterByHeadField(field, fieldQFilter, currentKey, metaKey, targetDynamic,
									row > -1 ? (DynamicObject) entryEntity.get(row) : null);
						}
					}
				}
			}
		}
		return fieldQFilter;
	}

	/**
	 * Fills the no-update field on every entry row that has a material and an empty no-update
	 * value. The values come from one call to NoUpdateInvService in "bd"/"sbd", which takes the
	 * form id, entry key and distinct material ids and returns a map from material pk to value.
	 */
	private void setNoUpdateFields(DynamicObject targetDynamic, String entryNoUpdateFieldKey,
			List<Map<String, Object>> fields, Map<String, String> keyMap) {
		String materialKey = keyMap.get(MATERIALKEY);
		String entryKey = keyMap.get(ENTRYKEY);
		String formId = targetDynamic.getDataEntityType().getName();

		DynamicObjectCollection entryEntity = targetDynamic.getDynamicObjectCollection(entryKey);
		// The no-update field of any row that has a material must hold a non-null string, because
		// isEmpty is called on it directly.
		int rowCount = entryEntity.size();

		// 获取物料集合
		HashSet<Object> materialIdSet = new HashSet<>(entryEntity.size());

		for (int i = 0; i < rowCount; i++) {
			DynamicObject entry = (DynamicObject) entryEntity.get(i);
			DynamicObject material = entry.getDynamicObject(materialKey);
			if (null != material) {
				materialIdSet.add(material.getPkValue());
			}
		}

		log.info("----------NoUpdateFieldsAnalysisHelper,materialIdSet:" + materialIdSet + ";formId:" + formId
				+ ";entryKey:" + entryKey);

		Map<Object, String> noUpdateFiledsMap = (Map<Object, String>) DispatchServiceHelper
				.invokeBizService("bd", "sbd", "NoUpdateInvService", "getNoUpdateFields",
						new Object[] { formId, entryKey, materialIdSet });

		log.info("---------------NoUpdateFieldsAnalysisHelper,noUpdateFiledsMap:" + noUpdateFiledsMap);

		for (int i = 0; i < rowCount; i++) {

			DynamicObject entry = (DynamicObject) entryEntity.get(i);

			DynamicObject material = entry.getDynamicObject(materialKey);
			if (null != material) {
				String noUpdateFieldsValue = entry.getString(entryNoUpdateFieldKey);
				// 如果存量的字段为空，使用计算字段
				if (noUpdateFieldsValue.isEmpty()) {
					// 使用配置好的字段
					String value = noUpdateFiledsMap.get(material.getPkValue());
					entry.set(entryNoUpdateFieldKey, value);
				}
			}
		}

	}

	/**
	 * Scans the field maps in order and stops at the first path with two or three dot-separated
	 * parts. The entry key is the part before the last, and the material key becomes "material1"
	 * when the last part ends with "1". Example: "billentry.material1" gives billentry and
	 * material1; a path of one part is skipped. Defaults are "material" and "billentry". Each path
	 * read before the stop must be non-null.
	 */
	public static Map<String, String> getKeyMap(List<Map<String, Object>> filedData) {
		Map<String, String> keyMap = new HashMap<>(4);
		String materialKey = COL_MATERIAL;
		String entryKey = "billentry";
		StringBuilder builder = new StringBuilder();

		for (Map<String, Object> fieldMap : filedData) {
			String currentKey = (String) fieldMap.get(KEY_CURRENTMETADATAKEY);
			String[] keys = currentKey.split("\\.");

			if (keys.length == 2) {
				// 一层
				if (keys[1].endsWith(SUBSUFFIX)) {
					builder.append(materialKey);
					builder.append(SUBSUFFIX);
				}
				entryKey = keys[0];
				break;

			} else if (keys.length == 3) {
				if (keys[2].endsWith(SUBSUFFIX)) {
					builder.append(materialKey);
					builder.append(SUBSUFFIX);
				}
				entryKey = keys[1];
				break;

			}

		}
		if (builder.length() > 0) {
			materialKey = builder.toString();
		}

		keyMap.put(MATERIALKEY, materialKey);
		keyMap.put(ENTRYKEY, entryKey);

		return keyMap;
	}

	private void setQFilterByHeadField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey,
			String metaKey, DynamicObject targetBillEntity, DynamicObject entry) {
		// 表头和单据体分开处理
		String[] split = currentKey.split("\\.");
		// A dotted key would read its second part from the entry row; otherwise the header value
		// is used. Reference values are reduced to their "id", so the filter holds an id, not an
		// object.
		Object value = null;
		if (split.length > 1) {
			// 取单据体字段专用
			currentKey = split[1];
			value = entry.get(currentKey);
		} else {
			currentKey = split[0];
			value = targetBillEntity.get(currentKey);
		}
		validOrgNull(field, metaKey, value);
		if (value instanceof DynamicObject) {
			fieldQFilter.put(metaKey, ((DynamicObject) value).get("id"));
		} else {
			fieldQFilter.put(metaKey, value);
		}
	}

	/**
	 * The filter value comes from the last path part read on the selected entry row. It is null
	 * when no row is selected or when the field appears in the row's no-update list. Example: with
	 * the list [lotnum], a mapping for billentry.lotnum sends null.
	 */
	private void setQFilterByEntryField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey,
			String metaKey, DynamicObject entry, List<String> entryNoUpdateFieldValueList, int row,
			String targetBillType) {
		String[] keys = currentKey.split("\\.");
		String key = keys[keys.length - 1];

		if ((row > -1) && (!entryNoUpdateFieldValueList.contains(key))) {
			// 从entry 中 取出来
			Object value = entry.get(key);
			validOrgNull(field, metaKey, value);
			// 获取分录字段值
			if (value instanceof DynamicObject) {
				// Reference values are reduced to a key by getDynamicObjectKey, which maps
				// non-basic material fields to their master material.
				Object pkid = getDynamicObjectKey(key, value, targetBillType);
				fieldQFilter.put(metaKey, pkid);
			} else {
				fieldQFilter.put(metaKey, value);
			}
		} else {
			fieldQFilter.put(metaKey, null);
		}
	}

	/**
	 * 获取物料和物料版本的过滤值：物料字段不是基础物料时，取其主档（masterid）的主键。
	 * 
	 * @param key
	 * @param value
	 * @param targetBillType
	 * @return
	 */
	private Object getDynamicObjectKey(String key, Object value, String targetBillType) {
		// The field is looked up by the last path part in the target bill's metadata. A
		// MaterielProp based on anything other than bd_material gives the pk of its "masterid";
		// every other reference gives its own pk.
		Object pkid = null;
		IDataEntityProperty dataEntityProperty = MetadataServiceHelper.getDataEntityType(targetBillType).getAllFields()
				.get(key);
		// 如果字段是物料字段，但不是bd_material物料，则认为该物料不是基础物料，此时需要取bd_material基础物料id
		if (dataEntityProperty instanceof MaterielProp
				&& !((MaterielProp) dataEntityProperty).getBaseEntityId().equals(BD_MATERIAL)) {
			DynamicObject material = ((DynamicObject) value).getDynamicObject("masterid");
			pkid = material.getPkValue();
		} else {
			pkid = ((DynamicObject) value).getPkValue();
		}
		return pkid;
	}

	/**
	 * Only the "org" mapping is mandatory. A null value stops the query with a message that names
	 * the source column's display text in both placeholders.
	 */
	private void validOrgNull(Map<String, Object> field, String metaKey, Object value) {
		if ("org".equals(metaKey) && value == null) {
			String orgColname = (String) field.get("currentmetadata");
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("%1$s不能为空,请先维护%2$s数据后再进行库存查询。",
									"ImWorkbenchOpFormPlugin_26", "scmc-im-formplugin"),
							orgColname, orgColname));
		}
	}

	/**
	 * 库存查询 根据源单据单据状态、选中行、是否下推进行校验：不支持批量查询
	 * 
	 * @param billStatus
	 * @param rows
	 * @param isDraw
	 */
	private void validMultiRows(Object billStatus, int[] rows, boolean isDraw) {
		// For a bill pushed from upstream with status "A", exactly one row must be selected: zero
		// and several rows get different messages. For any other bill, zero or one row is
		// accepted. Example: an unpushed bill with three rows selected is rejected, and with none
		// it passes.
		if (isDraw && BILL_STATUS_A.equals(billStatus)) {
			if (rows.length != 1) {
				if (rows.length == 0) {
					throw new KDBizException(ResManager.loadKDString("请选择一行数据。",
							"ImWorkbenchOpFormPlugin_27", "scmc-im-formplugin"));
				} else {
					throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请选择一行数据。",
							"ImWorkbenchOpFormPlugin_28", "scmc-im-formplugin"));
				}
			}
		} else {
			if (rows.length > 1) {
				throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请不选择或者选择一行数据。",
						"ImWorkbenchOpFormPlugin_29", "scmc-im-formplugin"));
			}
		}
	}

	/**
	 * 检查套件类型编码
	 * 
	 * @param targetBillType 目标单据类型
	 * @param entryKey       分录编码
	 * @param row            当前选中行
	 * @param entryEntity    分录集合
	 * @return "false" 不允许查询（提示已展示在界面），否则为返回提示信息或null
	 */
	private String checkKitProductType(String targetBillType, String entryKey, int row,
			DynamicObjectCollection entryEntity) {
		// Reads the kit type of the selected entry from kitproducttype when the entry defines it,
		// else from producttype; with no selected row the result is null. A kit parent blocks the
		// query and returns "false". A kit child on the three listed sales bills returns a tip for
		// the query form, and everything else returns null.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetBillType);
		EntityType entityType = (EntityType) dataEntityType.getAllEntities().get(entryKey);
		Map<String, IDataEntityProperty> fields = entityType.getFields();
		Set<String> filedKeys = fields.keySet();
		// 货品类型编码（套件编码和手工单据编码不同）
		Object productType = null;
		DynamicObject entry = row > -1 ? (DynamicObject) entryEntity.get(row) : null;
		if (entry != null && filedKeys.contains("kitproducttype")) {
			productType = entry.get("kitproducttype");
		} else if (entry != null && filedKeys.contains("producttype")) {
			productType = entry.get("producttype");
		}
		if ("kitparent".equals(productType)) {
			String tipMsg = ResManager.loadKDString("所选物料为套件父项，不允许库存查询。", "InventoryQuery_9",
					"bos-ext-scmc");
			this.getView().showTipNotification(tipMsg);
			return "false";
		} else if ("kitchild".equals(productType)) {
			if ("sm_salorder".equals(targetBillType) || "sm_returnapply".equals(targetBillType)
					|| "sm_delivernotice".equals(targetBillType)) {
				return ResManager.loadKDString("此单据的套件子项物料不允许库存返回。", "InventoryQuery_10",
						"bos-ext-scmc");
			}
		}
		return null;
	}

	/**
	 * 检查必录字段是否有值
	 * 
	 * @param row              单据分录选中行索引
	 * @param mapParam         静态字段
	 * @param targetBillEntity 单据
	 * @param entryEntity      分录集合
	 * @return
	 */
	private boolean checkMustInputFields(int row, Map<String, Object> mapParam, DynamicObject targetBillEntity,
			DynamicObjectCollection entryEntity) {
		// Checks mapped fields flagged fieldmustinput. Header fields are checked always, and entry
		// fields only when an entry row is selected. Emptiness follows isNullValue, so zero counts
		// as missing. Header names are listed first, then the 1-based row number with the entry
		// names, each shown by the last part of its display text.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) mapParam.get("fielddata");
		boolean isSelectRow = row > -1;
		List<String> entryNullList = new ArrayList<>();
		List<String> headNullList = new ArrayList<>();
		StringBuilder errorMsg = new StringBuilder(100);
		fields.forEach(field -> {
			if (field.get(KEY_FIELDMUSTINPUT) != null && (boolean) field.get(KEY_FIELDMUSTINPUT)) {
				String srcBillCol = (String) field.get(KEY_CURRENTMETADATAKEY);
				// 必录字段
				String srcBillVolNo = (String) field.get("currentmetadata");
				if (srcBillCol.contains(".")) {
					if (isSelectRow) {
						// 分录字段再细分，单据体和单据体1特别注意
						String property = getPure(srcBillCol);
						DynamicObject entry = (DynamicObject) entryEntity.get(row);
						Object value = entry.get(property);
						if (isNullValue(value)) {
							String fieldName = getPure(srcBillVolNo);
							entryNullList.add(fieldName);
						}
					}
				} else {
					// 表头字段
					Object value = targetBillEntity.get(srcBillCol);
					if (isNullValue(value)) {
						headNullList.add(srcBillVolNo);
					}
				}
			}
		});
		if (!headNullList.isEmpty()) {
			errorMsg.append(String.join("、", headNullList));
			errorMsg.append(ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business"));
		}
		if (!entryNullList.isEmpty()) {
			errorMsg.append(String.format(ResManager.loadKDString("第%s行", "MatchingRuleOutHandler_3", "scmc-im-business"), row + 1));
			errorMsg.append(String.join("、", entryNullList));
			errorMsg.append(ResManager.loadKDString("不能为空。", "MatchingRuleOutHandler_2", "scmc-im-business"));
		}
		if (errorMsg.length() > 0) {
			this.getView().showTipNotification(errorMsg.toString());
			return false;
		}
		return true;
	}

	/**
	 * 判断参数的值是否为空，数值为0也视为空
	 * 
	 * @param value
	 * @return
	 */
	private boolean isNullValue(Object value) {
		// Null, an empty string, a BigDecimal equal to zero in any scale, and an empty array,
		// character sequence, collection or map count as empty. Any other value, including Integer
		// 0 and Boolean false, counts as filled.
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return StringUtils.isEmpty((String) value);
		}
		if (value instanceof BigDecimal) {
			if (BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
				return true;
			}
		} else if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		} else if (value instanceof CharSequence) {
			return ((CharSequence)value).length() == 0;
		} else if (value instanceof Collection) {
			return ((Collection) value).isEmpty();
		} else if (value instanceof Map) {
			return ((Map) value).isEmpty();
		}
		return false;
	}

	/**
	 * 获取字段的最后一部分字段
	 * 
	 * @param currentValue
	 * @return
	 */
	private String getPure(String currentValue) {
		// Returns the part after the last dot; for example "billentry.material.number" gives
		// "number", and a string without a dot comes back unchanged.
		int lastIndex = currentValue.lastIndexOf('.');
		if (lastIndex != -1) {
			return currentValue.substring(lastIndex + 1);
		}
		return currentValue;
	}

	/**
	 * 获取是否必须选择分录
	 * 
	 * @param mapParam
	 * @return
	 */
	private boolean getMustSelectEntry(Map<String, Object> mapParam) {
		// settingparam must exist in mapParam. A missing flag means false, and a present flag must
		// be a Boolean, because it is unboxed directly.
		boolean mustSelectEntry = false;
		Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
		if (settingParam.get(MUSTSELECTENTRY) != null) {
			mustSelectEntry = (boolean) settingParam.get(MUSTSELECTENTRY);
		}
		return mustSelectEntry;
	}

	/**
	 * 判断分录行，是否是BOTP下推，只要有一行没下，则返回false
	 * 
	 * @param targetBillId      目标单据
	 * @param entryKey          分录Key
	 * @param targetBilLEntity  分录所属目标单据
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean isDrawByBOTP(String targetBillId, String entryKey, DynamicObject targetBilLEntity) {
		if (entryKey == null || StringUtils.isBlank(entryKey)) {
			return false;
		}
		DynamicObjectCollection entryList = targetBilLEntity.getDynamicObjectCollection(entryKey);
		if (entryList == null || entryList.size() == 0) {
			return false;
		}
		// 目标单据联查关系
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(targetBillId);
		if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
			return false;
		}
		// 获取分录绑定的关联实体
		String linkEntityKey = getEntryLinkEntityKey(targetBillId, entryKey);
		// 如果有多个关联，需要找指定分录绑定的关联
		List<LinkSetItemElement> items = linkSet.getItems();
		for (LinkSetItemElement item : items) {
			if (entryKey.equals(item.getParentEntityKey())) {
				linkEntityKey = item.getLinkEntityKey();
				break;
			}
		}
		// 判断是否有关联实体数据
		for (DynamicObject entry : entryList) {
			Object linkEntry = entry.get(linkEntityKey);
			if (linkEntry == null) {
				return false;
			}
		}
		// 判断是否有下推数据
		for (DynamicObject entry : entryList) {
			DynamicObjectCollection linkColl = entry.getDynamicObjectCollection(linkEntityKey);
			if (linkColl != null) {
				if (linkColl.size() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 目标单据，分录绑定的关联实体编号
	 * 
	 * @param billType
	 * @param entryKey
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String getEntryLinkEntityKey(String billType, String entryKey) {
		// 获取单据
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(billType);
		// 获取所有实体信息
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		// 获取关联实体
		for (EntityType entity : allEntities.values()) {
			if (entity instanceof LinkEntryType) {
				// 关联实体的父实体==实体关键字
				if (entryKey.equals(entity.getParent().getName())) {
					return entity.getName();
				}
			}
		}
		return "";
	}

	private void setOldMapParam(Map<String, Object> mapParam, String entryKey, String operateKey) {
		List<Map<String, Object>> fields = (List) mapParam.get("fielddata");

		if (fields.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询字段映射，请联系管理员处理。",
							"ImWorkbenchOpFormPlugin_30", "scmc-im-formplugin"));
		}

		for (Map<String, Object> field : fields) {
			String invAccFieldKey = (String) field.get("metadatakey");
			field.put("returnorder", getDefaultReturnOrder(invAccFieldKey));
		}
		fields.sort(new MapFieldComparator());
		entryKey = getBillEntryKeyFromMeta(fields);
		Map<String, Object> settingParam = (Map<String, Object>) mapParam.getOrDefault("settingparam",
				new HashMap(12));
		settingParam.put("entrykey", entryKey);
		settingParam.put("operatekey", operateKey);
		settingParam.put("unittran", false);
		settingParam.put("middleinsert", false);
		settingParam.put("mustselectentry", false);
	}

	/**
	 * 从字段映射里面的第一个含有“.”的字段中取出（倒二）作为单据体分录标识
	 *
	 * @param fields 字段映射集合
	 * @return
	 */
	private String getBillEntryKeyFromMeta(List<Map<String, Object>> fields) {
		if ((null == fields) || (fields.size() == 0)) {
			return null;
		}
		for (Map<String, Object> field : fields) {
			String currentKey = (String) field.get("currentmetadatakey");
			if ((currentKey != null) && (currentKey.indexOf('.') != -1)) {
				String[] keys = currentKey.split("\\.");
				String entityKey = keys[keys.length - 2];
				EntryGrid entryGrid = (EntryGrid) getView().getControl(entityKey);
				if (entryGrid != null) {
					return entityKey;
				}
			}
		}
		return null;
	}

	private Integer getDefaultReturnOrder(String key) {
		switch (key) {
		case "org":
			return 100;
		case "material":
			return 95;
		case "auxpty":
		case "warehouse":
		case "ownertype":
		case "keepertype":
		case "invtype":
		case "invstatus":
		case "baseunit":
			return 90;
		case "location":
		case "owner":
		case "keeper":
		case "lotnum":
		case "project":
		case "tracknumber":
		case "configuredcode":
		case "unit":
		case "unit2nd":
			return 85;
		case "producedate":
			return 80;
		case "expirydate":
			return 75;
		case "baseqty":
		case "avbbaseqty":
		case "lockbaseqty":
			return 20;
		case "qty":
		case "avbqty":
		case "lockqty":
			return 15;
		case "qty2nd":
		case "avbqty2nd":
		case "lockqty2nd":
			return 10;
		}
		return 0;
	}

	/**
	 * settingparam is created when absent, and its keys are overwritten with the rule's header
	 * values and matched inventory filters. fielddata is rebuilt from the rule's entry rows and
	 * sorted by MapFieldComparator, so later steps see the rule's mappings in return order.
	 */
	private void getMapParamFromCfg(DynamicObject cfg, String entryKey, String operateKey,
			Map<String, Object> mapParam, String targetEntityType, DynamicObject targetBilLEntity) {
		Map<String, Object> settingParam = (Map<String, Object>) mapParam.computeIfAbsent("settingparam",
				key -> new HashMap(12));
		settingParam.put("entrykey", entryKey);
		settingParam.put("operatekey", operateKey);
		settingParam.put("returntype", cfg.get("returntype"));
		settingParam.put("dealtype", cfg.get("dealtype"));
		settingParam.put("qtyrule", cfg.get("qtyrule"));
		settingParam.put("proqtyfield", cfg.get("proqtyfield"));
		settingParam.put("actionid", cfg.get("actionid"));
		settingParam.put("newdeal", cfg.get("newdeal"));
		settingParam.put("entrynoupdatefieldkey", cfg.get("entrynoupdatefieldkey"));
		// 新增 否则会丢失扩展插件信息
		settingParam.put("pluginname", cfg.get("pluginname"));
		settingParam.put("filterpluginname", cfg.get("filterpluginname"));
		settingParam.put("unittran", cfg.get("unittran"));
		settingParam.put("middleinsert", cfg.get("middleinsert"));
		settingParam.put("mustselectentry", cfg.get("mustselectentry"));
		// 新增库存返回筛选过滤条件
		List<QFilter> invFilters = getInvFilters(cfg, targetEntityType, targetBilLEntity);
		// Stored as QFilter objects; getInvFilter later combines them with AND and removes the
		// key.
		settingParam.put(INVFILTER, invFilters);
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
		List<Map<String, Object>> fields = (List) mapParam.computeIfAbsent("fielddata",
				key -> new ArrayList(entries.size()));
		// Any fielddata that came from the operation parameter is dropped; only the rule rows
		// remain.
		fields.clear();
		for (DynamicObject entry : entries) {
			Map<String, Object> field = new HashMap(9);
			// The 0-based row from seq is the tie-breaker when two fields share a return order.
			field.put("row", Integer.valueOf(entry.getInt("seq") - 1));
			field.put("metadatakey", entry.get("invacccol"));
			field.put("metadata", entry.get("invacccolno"));
			field.put("currentmetadatakey", entry.get("srcbillcol"));
			field.put("currentmetadata", entry.get("srcbillcolno"));
			field.put("qfilter", entry.get("qfilter"));
			field.put("update", entry.get("update"));
			field.put("match", entry.get("match"));
			field.put("returnorder", entry.get("returnorder"));
			field.put("fieldmustinput", entry.get("fieldmustinput"));
			field.put("returncolno", entry.get("returncolno"));
			field.put("returncol", entry.get("returncol"));
			fields.add(field);
		}
		// Sorting needs every row's returnorder to be an Integer, because MapFieldComparator
		// unboxes it.
		fields.sort(new MapFieldComparator());
	}

	/**
	 * Each filterentry row may carry a precondition on the target bill and an inventory filter. A
	 * row whose precondition is empty, or evaluates to true, contributes its inventory filter
	 * built against im_inv_realbalance; other rows are skipped.
	 */
	private List<QFilter> getInvFilters(DynamicObject cfg, String targetEntityType,
			DynamicObject targetBilLEntity) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetEntityType);
		MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(IM_INV_REALBALANCE);
		DynamicObjectCollection filterEntries = cfg.getDynamicObjectCollection(FILTERENTRY);
		// 命中的库存查询过滤条件
		List<QFilter> invFilters = new ArrayList();
		for (DynamicObject filterEntry : filterEntries) {
			// 反序列化用于解析
			String preFilterJson = filterEntry.getString(PREFILTERJSON_TAG);
			// 默认命中
			boolean matchPreFilter = true;
			if (StringUtils.isNotEmpty(preFilterJson)) {
				// 有设置过滤条件，判断是否满足
				FilterCondition filterCondition = (FilterCondition) SerializationUtils
						.fromJsonString(preFilterJson, FilterCondition.class);
				// 找到目标单据的实体，获取过滤字符串表达式
				FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
				// 获取表达式字符串
				String filterScript = (String) filterBuilder.buildFilterScript()[0];
				// The precondition is compiled into a formula script over the target bill's
				// fields. Its variables are filled from header values of the same names, and the
				// formula result must be a Boolean, because it is unboxed.
				if (!StringUtils.isEmpty(filterScript)) {
					String[] variables = FormulaEngine.extractVariables(filterScript);
					// 获取实体数据数据
					Map<String,Object> params = new HashMap(16);
					for (String variable : variables) {
						params.put(variable, targetBilLEntity.get((String) variable));
					}
					// 调用公式解析拉取计算结果
					matchPreFilter = (boolean) FormulaEngine.execExcelFormula(filterScript, params);
				}
			}
			if (!matchPreFilter) {
				// 没命中
				continue;
			}
			// 获取实际库存查询过滤条件
			String invFilterJson = filterEntry.getString(INVFILTER);
			// A matched row without inventory filter JSON adds nothing.
			if (StringUtils.isNotEmpty(invFilterJson)) {
				FilterCondition invFilterCondition = (FilterCondition) SerializationUtils
						.fromJsonString(invFilterJson, FilterCondition.class);
				FilterBuilder builder = new FilterBuilder(balEntityType, invFilterCondition);
				builder.buildFilter();
				invFilters.add(builder.getQFilter());
			}
		}
		return invFilters;
	}

	// 改造后库存查询获取库存查询配置的方式
	private DynamicObject getInvQueryCfg(String billType, String operateKey) {
		// Rules come from the cache, filtered by bill type, operation code and enable value "1".
		Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache(INVQUERYCONF_META,
				new QFilter(CFG_SRCBILLOBJ, "=", billType)
						.and(CFG_OPERATEKEY, "=", operateKey).and(CFG_ENABLE, "=", NEWCFG_ENABLE).toArray());
		if ((cfgs == null) || (cfgs.isEmpty())) {
			return null;
		}
		// Two enabled rules for the same bill and operation are ambiguous, so the query stops
		// instead of picking one.
		if (cfgs.size() > 1) {
			throw new KDBizException(
					ResManager.loadKDString("单据库存查询配置了多个启用规则，请禁用或者删除多余的规则。", "ImWorkbenchOpFormPlugin_31",
							"scmc-im-formplugin"));
		}
		// Exactly one rule is left here, so the first value is that rule.
		return ((DynamicObject[]) cfgs.values().toArray(new DynamicObject[0]))[0];
	}

	private boolean isUseNewInvQuery() {
		DynamicObject invDbParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
				"value", new QFilter("key", "=", "newInvqryCfg").toArray());
		// Any value other than "1", or a missing parameter row, means the upgrade has not been
		// done.
		if (invDbParam != null && NEWCFG_ENABLE.equals(invDbParam.getString("value"))) {
			return true;
		}
		return false;
	}

	private void doSplitCount(FormShowParameter showParameter) {
	}

	/**
	 * 生成批号
	 */
	private void doGenerateLotNumber() {
		// Generates lot numbers for every pending grid row, not just selected ones, using the
		// target bill's "scmcgenlotnum" operation settings. Each row is matched to a one-row clone
		// of its cached bill, and lot values are produced per row. Successful values are written
		// to the lotnumber column, and failures are gathered into one message box.
		try {
			// 获取模型
			IDataEntityProperty billNoProperty = this.getModel().getProperty("billno");
			// billno tells generated rows from pending ones; without it no row can be classified.
			if (billNoProperty == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("未在界面配置单据编号。", "ImWorkbenchOpFormPlugin_15", "scmc-im-formplugin"));
				return;
			}
			// 获取配置单目标单据实体
			String tarEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
			// 目标单据元数据信息
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tarEntityType);
			// 目标单据操作信息
			List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(tarEntityType);
			// 单据配置是否支持生成批号[scmcgenlotnum 供应链系统编码]
			Optional<Map<String, Object>> genLotNumOp = dataEntityOperate.stream()
					.filter(p -> "scmcgenlotnum".equals(p.get("type").toString())).findFirst();
			// 是否存在生成批号操作
			if (!genLotNumOp.isPresent()) {
				// A target bill type without an operation of type "scmcgenlotnum" cannot generate
				// lot numbers, and the message names its display name.
				String localeValue = MetadataServiceHelper.getDataEntityType(tarEntityType).getDisplayName()
						.getLocaleValue();
				this.getView()
						.showTipNotification(
								String.format(
										ResManager.loadKDString("%1$s，不支持生成批号。", "ImWorkbenchOpFormPlugin_33",
												"scmc-im-formplugin"),
										localeValue));
				return;
			}
			Map<String, Object> opMetaMap = genLotNumOp.get();
			Object objValue = opMetaMap.get("parameter");
			Map<String, Object> paramValue = new HashMap();
			if (objValue instanceof Map) {
				paramValue = (Map<String, Object>) objValue;
			}
			Map<String, Object> params = new HashMap<>();
			// The operation's "parameter" map holds a nested "parameter" JSON string. Its keys
			// name the entry, material and lot fields and, for sub-entries, a seq. When it is
			// absent all of these keys are null.
			if (!paramValue.isEmpty()) {
				Object paramJson = paramValue.get("parameter");
				params = (Map<String, Object>) SerializationUtils.fromJsonString((String) paramJson, Map.class);
			}
			// 生成分录key、物料key、批号key
			String entryEntityKey = (String) params.get("entryfield");
			String materialKey = (String) params.get("material");
			String lotKey = (String) params.get("lotmap");
			// 获取工作台缓存中信息[反序列化DynamicObject]
			Map<String, String> cacheDataMap = WorkbenchServiceHelper.getCacheDataMap(this.getView());
			// 为了适应生成批号组件从分录的一行的dynamic去取
			Map<String, DynamicObject> entryMap = new HashMap<>();
			// Every cached bill is deserialized with the target metadata. A value that cannot be
			// deserialized is skipped.
			for (Map.Entry<String, String> entry : cacheDataMap.entrySet()) {
				String cacheDataDyStr = entry.getValue();
				Object[] cacheData = DynamicObjectSerializeUtil.deserialize(cacheDataDyStr, dataEntityType);
				if (cacheData == null) {
					continue;
				}
				DynamicObject dynamicObject = (DynamicObject) cacheData[0];
				DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryEntityKey);
				for (DynamicObject row : entryEntity) {
					// Each entry row gets its own clone of the bill whose entry holds only that
					// row. The clone is keyed by the row id, which equals the grid's rowid, so
					// each grid row finds its bill context directly.
					CloneUtils cloneUtils = new CloneUtils(true, false);
					DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject);
					DynamicObjectCollection singleList = new kd.bos.dataentity.entity.DynamicObjectCollection();
					singleList.add(row);
					clone.set(entryEntityKey, singleList);
					entryMap.put(row.getString("id"), clone);
				}
			}
			StringBuilder sb = new StringBuilder();
			List<Long> ruleIdList = new ArrayList();
			// seq行号，生成批号
			Map<Integer, String> result = new HashMap<>();
			// 界面分录
			DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
			String targetFormId = WorkbenchServiceHelper.getTargetEntityType(this.getView());
			StringBuilder build = new StringBuilder();
			// 遍历界面所有行数据，获取缓存值，反序列化为动态对象
			for (int i = 0; i < this.getModel().getEntryEntity(ENTRY_ENTITY).size(); i++) {
				DynamicObject modelEntry = (DynamicObject) entity.get(i);
				String billNo = (String) modelEntry.get("billno");// 单据编号
				// 已生单，跳过
				if (billNo != null && billNo.length() > 0) {
					// Generated rows are reported by their 1-based row number and skipped; the
					// report is shown as a tip before the lot results.
					build.append(String.format(
							ResManager.loadKDString("第%s行任务已生单，生成批号失败。", "ImWorkbenchOpFormPlugin_14",
									"scmc-im-formplugin"),
							i + 1));
					build.append('\n');
					continue;
				}
				// Rows without a material in the grid, or whose row id has no cached clone, are
				// skipped silently.
				DynamicObject materiel = modelEntry.getDynamicObject("materiel");
				if (materiel == null) {
					log.info("日志:{}", "material == null");
					continue;
				}
				String rowId = modelEntry.getString("rowid");
				DynamicObject targetBilLEntity = entryMap.get(rowId);
				if (targetBilLEntity == null) {
					continue;
				}
				// 获取界面批号字段值
				String lotNum = modelEntry.getString("lotnumber");
				// 目标单据分录
				DynamicObjectCollection rowList = targetBilLEntity.getDynamicObjectCollection(entryEntityKey);
				DynamicObject row = (DynamicObject) rowList.get(0);
				// For im_transdirbill the material on the row is replaced by the inventory-info
				// record for the bill's org, so its lot settings are read from that record.
				if ("im_transdirbill".equals(targetFormId)) {
					DynamicObject org = targetBilLEntity.getDynamicObject("org");
					DynamicObject material = row.getDynamicObject(materialKey);
					if (null == material) {
						continue;
					}
					DynamicObject inMaterial = getInMaterial(org, material);
					if (null != inMaterial) {
						row.set(materialKey, inMaterial);
					}
				}
				DynamicObject material = row.getDynamicObject(materialKey);
				// Rows whose lot field in the cached row is already filled are left alone by the
				// inner test.
				if (row.getBoolean(materialKey + "." + "enablelot") || lotNum == null
						|| !StringUtils.isEmpty(lotNum.trim())) {
					if (material != null && !StringUtils.isNotBlank(row.getString(lotKey))) {
						// seq is set to the 1-based grid row so that result keys map back to grid
						// rows. Example: grid index 3 gets seq 4, and its lot number is written at
						// row 4 - 1 = 3.
						row.set("seq", i + 1);
						// 待处理批号字段
						ruleIdList.add(getRuleIdByMaterial(material));
						// The rule id list grows over all rows, so the cached rule load in
						// getLotCode sees every rule gathered so far. remove(0L) takes out one
						// Long zero, so a material without a rule adds nothing.
						ruleIdList.remove(0L);
						// 批号，插入生成批号至result，seq为行号从1开始，键值对插入
						Map<Integer, String> lotCodeMap = getLotCode(targetBilLEntity, ruleIdList, materialKey,
								lotKey, entryEntityKey, (String) params.get("seq"));
						// Results are merged by seq; each call returns values only for the row of
						// this clone.
						result.putAll(lotCodeMap);
					}
				}
			}
			if (build.length() > 0) {
				this.getView().showTipNotification(build.toString());
			}
			for (Map.Entry<Integer, String> row : result.entrySet()) {
				Integer num = row.getKey();
				String value = row.getValue();
				// 获取的值字符串以ERROR开头，将其放入错误信息
				if (value.startsWith("ERROR")) {
					// The "ERROR" prefix is stripped before the text is shown.
					sb.append(value.substring("ERROR".length()));
					sb.append('\n');
				}
				// 重新设置生成批号字段值：非生成失败的在此设置，失败信息在弹窗中提示
				else {
					// Keys are 1-based seq values, so the grid row index is num - 1.
					this.getView().getModel().setValue("lotnumber", value, num - 1);
				}
			}
			if (sb.length() > 0) {
				this.getView().showMessage(getMsgGenLotCodeNumExp(), sb.toString(), MessageTypes.Commit);
			}
		} catch (Exception e) {
			log.error("错误日志: ", e);
			throw new KDBizException(e.getMessage());
		}
	}

	private static String getMsgGenLotCodeNumExp() {
		return ResManager.loadKDString("生成批号异常。", "ImWorkbenchOpFormPlugin_1", "scmc-im-formplugin");
	}

	// 生成批号
	private Map<Integer, String> getLotCode(DynamicObject cloneDataEntity, List<Long> ruleIdList, String materialKey,
			String lotKey, String entryEntityKey, String seqNum) {
		// Collects, for each row with a material and an empty lot field, either its lot code rule
		// or an error. A material with lot tracking off gives no rule and the row is skipped. Rule
		// entries are then resolved into LotCodeRuleInfo, serial numbers are assigned in
		// getLotCodeNum, and error texts prefixed "ERROR" override results with the same seq.
		Map<Integer, LotCodeRuleInfo> lotCodeRuleMap = new HashMap();
		Map<Integer, DynamicObject> materialNumMap = new HashMap();
		Map<Integer, DynamicObject> lotMap = new HashMap();
		Map<Integer, String> msgMap = new HashMap();
		Map<String, List<Integer>> propSeqMap = new HashMap();

		DynamicObjectCollection entry = (DynamicObjectCollection) cloneDataEntity
				.getDynamicObjectCollection(entryEntityKey);

		Map<Object, DynamicObject> ruleMaps = BusinessDataServiceHelper.loadFromCache(ruleIdList.toArray(),
				"bd_lotcoderule");

		for (DynamicObject row : entry) {
			DynamicObject material = row.getDynamicObject(materialKey);
			// 如果没有物料信息，批号已生成，跳过当前行
			if (material != null && !StringUtils.isNotBlank(row.getString(lotKey))) {
				DynamicObject lotCodeRule = null;
				String msg = "";
				try {
					// Errors from getLotCodeRule, such as a missing or disabled rule, are kept as
					// the row's message instead of stopping the other rows.
					lotCodeRule = getLotCodeRule(material, ruleMaps, row.getInt("seq"));
					if (lotCodeRule == null) {
						// 物料未启用批号，直接跳过
						continue;
					}
				} catch (KDBizException e) {
					msg = e.getMessage();
				}
				materialNumMap.put(Integer.valueOf(row.getInt("seq")), material);
				if (StringUtils.isBlank(msg)) {
					lotMap.put(Integer.valueOf(row.getInt("seq")), lotCodeRule);
				} else {
					msgMap.put(Integer.valueOf(row.getInt("seq")), "ERROR" + msg);
				}
			}
		}
		int seq = 0;
		// When the entry key is not a property of the bill itself, the rows are treated as a
		// sub-entry. The seq passed on then comes from the operation parameter and must parse as
		// an integer.
		boolean isSubEntry = cloneDataEntity.getDataEntityType().getProperties().get(entryEntityKey) == null;
		if (isSubEntry) {
			seq = Integer.parseInt(seqNum);
		}
		// With no usable rule only the error messages are returned.
		if (lotMap.size() == 0) {
			return msgMap;
		}
		for (Map.Entry<Integer, DynamicObject> seqEntry : lotMap.entrySet()) {
			DynamicObject lotCodeRule = (DynamicObject) seqEntry.getValue();
			DynamicObjectCollection lotCodeRuleEntry = lotCodeRule.getDynamicObjectCollection("entryentity");
			Map<String, DynamicObject> ruleEntryMap = new HashMap();
			List<Object> lotItemIds = new ArrayList();
			boolean enableLotAttr = true;
			ILocaleString lotAttrName = null;
			// The first rule item with a disabled lot property clears everything gathered and ends
			// the scan. The row then gets an error naming that property instead of a lot number.
			for (DynamicObject row : lotCodeRuleEntry) {
				enableLotAttr = row.getBoolean("lotprop.enable");
				if (!enableLotAttr) {
					lotAttrName = row.getLocaleString("lotprop.name");

					lotItemIds.clear();
					ruleEntryMap.clear();

					break;
				}
				lotItemIds.add(row.get("lotprop.id"));
				ruleEntryMap.put(row.getString("lotprop.id"), row);
			}
			// For bill entries the seq used for lot values is the row's seq; for sub-entries it
			// stays the parsed parameter value.
			if (!isSubEntry) {
				seq = ((Integer) seqEntry.getKey()).intValue();
			}
			if (enableLotAttr) {
				LotCodeRuleInfo codeInfo = buildCodeInfo(seq, seqEntry.getKey(), lotItemIds, ruleEntryMap,
						cloneDataEntity, entry, materialNumMap.get(seqEntry.getKey()), isSubEntry);

				codeInfo.setRuleId(lotCodeRule.get("id"));
				codeInfo.setMatNumOnly(lotCodeRule.getBoolean("matnumonly"));
				codeInfo.setMaterialId(((DynamicObject) materialNumMap.get(seqEntry.getKey())).get("id"));
				lotCodeRuleMap.put(seqEntry.getKey(), codeInfo);
				// Only valid infos that include a serial item are grouped for serial reservation;
				// the rest get their values without a serial.
				if ((codeInfo.isRight()) && (codeInfo.isHaveSerial())) {
					// 这里存储了ruleid 、物料id、生成批号字段信息
					setSerialSize(propSeqMap, codeInfo);
				}
			} else {
				msgMap.put(seqEntry.getKey(), "ERROR" + String.format(ResManager.loadKDString(
						"第%1$s行%2$s供应链编码规则的供应链编码属性未启用。", "ImWorkbenchOpFormPlugin_2", "scmc-im-formplugin"),
						seqEntry.getKey(), lotAttrName));
			}
		}
		/**
		 * lotCodeRuleMap 中以分录行号为键，存储需要生成批号的行对应的编码规则信息；
		 * materialNumMap 中存储需要生成批号的行对应的物料。
		 */
		Map<Integer, String> result = getLotCodeNum(lotCodeRuleMap, propSeqMap);
		result.putAll(msgMap);
		return result;
	}

	/**
	 * Loads the operation metadata JSON for the form and operation key. When none exists, a
	 * minimal map with type, key and a name in the default locale is used. The nested "parameter"
	 * → "parameter" JSON string is parsed and returned, or an empty map when absent.
	 */
	private Map<String, Object> generateMetaFieldKey(String targetFormId, String operationKey) {
		MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
		String operateStr = metadataService.loadEntityOperationMeta(targetFormId, operationKey);
		Map<String, Object> opMeta;
		if (!StringUtils.isEmpty(operateStr)) {
			opMeta = (Map<String, Object>) SerializationUtils
					.fromJsonString(operateStr, Map.class);
		} else {
			opMeta = new HashMap(16);
			opMeta.put("type", operationKey);
			opMeta.put("key", operationKey);
			Map<String, Object> name = new HashMap(16);
			name.put(Locale.getDefault().toString(), operationKey);
			opMeta.put("name", name);
		}
		Object objValue = opMeta.get("parameter");
		Map<String, Object> paramValue = new HashMap();
		if (objValue instanceof Map) {
			paramValue = (Map<String, Object>) objValue;
		}
		Map<String, Object> mapParam = new HashMap<>();
		if (!paramValue.isEmpty()) {
			Object paramJson = paramValue.get("parameter");
			mapParam = (Map<String, Object>) SerializationUtils.fromJsonString((String) paramJson, Map.class);
		}
		return mapParam;
	}

	/**
	 * Serial numbers are reserved and assigned while the "bd/sbd/lotcoderule" lock is held, so
	 * concurrent runs read and raise the same max-serial records one after another. Any exception
	 * inside becomes a KDBizException, and a failure on close is added as suppressed. Afterwards
	 * each row gets its assembled lot number or "ERROR" plus its message.
	 */
	private Map<Integer, String> getLotCodeNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap,
			Map<String, List<Integer>> propSeqMap) {
		Map<Integer, String> resultMap = new HashMap();
		DLock lock = DLock.create("bd/sbd/lotcoderule");
		Throwable e = null;
		try {
			lock.lock();
			try {
				// Each group shares one rule, property value and, when matnumonly is set,
				// material, so its rows receive consecutive serials from one reservation.
				for (List<Integer> seqs : propSeqMap.values()) {
					Integer serialNum = setMaxSerialNum(lotCodeRuleMap, seqs);
					setSerialNum(lotCodeRuleMap, seqs, serialNum);
				}
			} catch (Exception e1) {
				throw new KDBizException(e1.getMessage());
			}
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (lock != null) {
				if (e != null) {
					try {
						lock.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else
					lock.close();
			}
		}
		for (Map.Entry<Integer, LotCodeRuleInfo> lotCodeRuleMapEntry : lotCodeRuleMap.entrySet()) {
			Integer seq = lotCodeRuleMapEntry.getKey();
			LotCodeRuleInfo info = lotCodeRuleMapEntry.getValue();
			if (info.isRight()) {
				resultMap.put(seq, buildLotCodeNum(info.getEntry()));
			} else {
				resultMap.put(seq, "ERROR" + info.getMsg());
			}
		}
		return resultMap;
	}

	/**
	 * Joins the non-empty item values in rule order, putting each item's own split sign in front
	 * of it except for the first. Example: A (sign "-"), an empty item, then 007 (sign "/") give
	 * "A/007".
	 */
	private String buildLotCodeNum(List<LotCodeRuleEntryInfo> entry) {
		StringBuilder sb = new StringBuilder();
		for (LotCodeRuleEntryInfo row : entry) {
			if (kd.bd.sbd.utils.StringUtils.isEmpty(row.getPropValue())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(row.getSplitsign());
			}
			sb.append(row.getPropValue());

		}

		return sb.toString();
	}

	/**
	 * Starting from the value setMaxSerialNum returned, each row adds its step and gets the result
	 * left-padded with zeros to the configured length. The padded text goes into the row's first
	 * SERIALNUM item. Example: start 4, step 1, length 3 gives "005" and "006" for two rows.
	 */
	private void setSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs, Integer serialNum) {
		LotCodeRuleInfo info = (LotCodeRuleInfo) lotCodeRuleMap.get(seqs.get(0));
		StringBuilder sbnum = new StringBuilder();
		for (int seq : seqs) {
			info = (LotCodeRuleInfo) lotCodeRuleMap.get(Integer.valueOf(seq));
			serialNum = Integer.valueOf(serialNum.intValue() + info.getStep());
			String seNum = serialNum.toString();
			sbnum.setLength(0);
			// A number longer than the length is kept whole; no digits are cut.
			for (int i = 0; i < info.getLenth() - seNum.length(); i++) {
				sbnum.append('0');
			}
			sbnum.append(seNum);
			for (LotCodeRuleEntryInfo entry : info.getEntry()) {
				if (entry.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
					entry.setPropValue(sbnum.toString());
					break;
				}
			}
		}
	}

	/**
	 * Finds the stored max-serial record for the rule, narrowed by material when matnumonly is set
	 * and by the property value when it is not empty. The record is then raised by step times the
	 * group size and saved, and the old value is returned as the starting point.
	 */
	private Integer setMaxSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs) {
		LotCodeRuleInfo info = (LotCodeRuleInfo) lotCodeRuleMap.get(seqs.get(0));
		List<QFilter> qFilters = new ArrayList();
		qFilters.add(new QFilter("lotcoderule", "=", info.getRuleId()));
		if (info.isMatNumOnly()) {
			qFilters.add(new QFilter("material", "=", info.getMaterialId()));
		}
		if (kd.bd.sbd.utils.StringUtils.isNotEmpty(info.getPropCol())) {
			qFilters.add(new QFilter("accordprop", "=", info.getPropCol()));
		}
		DynamicObject maxSerialEntity = BusinessDataServiceHelper.loadSingle("bd_lotcoderule_maxserial",
				"id,maxserial", (QFilter[]) qFilters.toArray(new QFilter[qFilters.size()]));
		Integer serialNum = Integer.valueOf(0);
		int maxSerialNum = 0;
		// Without a record the start is settingvalue minus step, so the first row receives
		// settingvalue itself. Example: settingvalue "1", step 1 and three rows give start 0, a
		// stored max of 3, and serials 1, 2, 3.
		if (maxSerialEntity == null) {
			maxSerialEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_lotcoderule_maxserial"));
			serialNum = Integer.valueOf(Integer.parseInt(info.getSettingValue().trim()) - info.getStep());
			maxSerialEntity.set("lotcoderule", info.getRuleId());
			maxSerialEntity.set("material", info.getMaterialId());
			maxSerialEntity.set("accordprop", info.getPropCol());
		} else {
			serialNum = Integer.valueOf(maxSerialEntity.getInt("maxserial"));
		}
		// With an existing max of 3, two more rows with step 1 store 5 and receive 4 and 5.
		maxSerialNum = serialNum.intValue() + info.getStep() * seqs.size();

		maxSerialEntity.set("maxserial", Integer.valueOf(maxSerialNum));
		SaveServiceHelper.save(new DynamicObject[] { maxSerialEntity });

		return serialNum;
	}

	/**
	 * The group key is the material id (only when matnumonly is set), then the property value,
	 * then the rule id. Example: rule 10 and property value "AB" without matnumonly give "AB10".
	 * Rows with the same key land in one list in the order they are added.
	 */
	private void setSerialSize(Map<String, List<Integer>> propSeqMap, LotCodeRuleInfo codeInfo) {
		String firstKey = codeInfo.isMatNumOnly() ? codeInfo.getMaterialId().toString() : "";
		String key = firstKey + codeInfo.getPropCol() + codeInfo.getRuleId();
		List<Integer> seqList = (List) propSeqMap.get(key);
		if (seqList == null) {
			seqList = new ArrayList();
			seqList.add(Integer.valueOf(codeInfo.getSeq()));
			propSeqMap.put(key, seqList);
		} else {
			seqList.add(Integer.valueOf(codeInfo.getSeq()));
		}
	}

	/**
	 * Turns each lot item of the rule, in rule order, into one LotCodeRuleEntryInfo with its final
	 * text. Text and date items read a bill field, serial items record their settings, constants
	 * use settingvalue, and seq items format the row number. Finally the values of items marked
	 * isnumaccord are joined into propCol, which decides the serial group.
	 */
	private LotCodeRuleInfo buildCodeInfo(int seq, int afterEntitySeq, List<Object> lotItemIds,
			Map<String, DynamicObject> ruleEntryMap, DynamicObject dataEntity, DynamicObjectCollection entryList,
			DynamicObject material, boolean isSubEntry) {
		LotCodeRuleInfo codeInfo = new LotCodeRuleInfo();
		String entityType = dataEntity.getDataEntityType().getName();

		Map<Object, DynamicObject> items = BusinessDataServiceHelper.loadFromCache(lotItemIds.toArray(),
				"bd_lotcodeitem");
		for (Object id : lotItemIds) {
			DynamicObject item = (DynamicObject) items.get(id);
			String type = item.getString("type");
			Object pvalue = "";
			String endValue = "";

			DynamicObject ruleRow = (DynamicObject) ruleEntryMap.get(id.toString());

			LotCodeItemTypeEnum iEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type);
			String prop;
			switch (iEnum) {
			case TXT:
			case DATE:
				boolean matchCurrentBill = false;
				DynamicObjectCollection itemEntry = item.getDynamicObjectCollection("entryentity");

				for (DynamicObject itemRow : itemEntry) {
					// The item's mapping row for this bill type gives the bill field; without a
					// matching row the value stays empty, and no error is recorded for it.
					matchCurrentBill = itemRow.getString("appbill.id").equals(entityType);
					if (!matchCurrentBill) {
						continue;
					}
					prop = itemRow.getString("billfieldid");
					try {
						pvalue = getLotPropValue(dataEntity, entryList, seq, afterEntitySeq, prop, itemRow, isSubEntry);
					} catch (KDBizException e) {
						codeInfo.setRight(false);
						codeInfo.appendMsg(e.getMessage());
					}
					break;
				}

				// An empty value becomes an empty item when isnullgenlot is set. Otherwise, when a
				// mapping for this bill exists, the info is marked wrong with a message naming the
				// material and item, and the item is left out.
				if ((pvalue == null) || (kd.bd.sbd.utils.StringUtils.isEmpty(pvalue.toString().trim()))) {
					if (item.getBoolean("isnullgenlot")) {
						endValue = "";
					} else {
						if (matchCurrentBill) {
							codeInfo.setRight(false);
							codeInfo.appendMsg(ResManager.loadKDString(
									"物料【{0}】的供应链编码规则，没有获取到【{1}】属性。", "ImWorkbenchOpFormPlugin_3",
									"scmc-im-formplugin", new Object[] { getMatName(material), item.getString("name") }));
							// 取不到属性值时不加入该编码项
							continue;
						}
					}
				}

				else if (iEnum == LotCodeItemTypeEnum.DATE) {
					// Date values are formatted with the rule row's pattern, and text values pass
					// through delUseMode for cutting or padding.
					String format = ((DynamicObject) ruleEntryMap.get(id.toString())).getString("format");
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					endValue = sdf.format(pvalue);
				} else {
					endValue = delUseMode(pvalue.toString(), ruleRow);
				}

				break;
			// SERIALNUM has no break, so it also takes settingvalue as its text until setSerialNum
			// replaces it with the padded serial.
			case SERIALNUM:
				codeInfo.setHaveSerial(true);
				codeInfo.setSettingValue(ruleRow.getString("settingvalue"));
				codeInfo.setLenth(ruleRow.getInt("length"));
				codeInfo.setStep(ruleRow.getInt("step"));
			case CONST:
				endValue = ruleRow.getString("settingvalue");
				break;
			case SEQ:
				endValue = delUseMode(String.valueOf(seq), ruleRow);
			}

			// Case conversion follows the rule row's formatvalue and is skipped for dates.
			endValue = delString2LowUp(endValue, iEnum, ruleRow.getString("formatvalue"));
			LotCodeRuleEntryInfo entryInfo = new LotCodeRuleEntryInfo(seq, ruleRow.getString("entrysplitsign"),
					iEnum, endValue, ruleRow.getBoolean("isnumaccord"));

			codeInfo.getEntry().add(entryInfo);
			// For sub-entries the info carries the entry row seq, so results map back to the row
			// even though lot values used the parameter seq.
			codeInfo.setSeq(isSubEntry ? afterEntitySeq : seq);
		}
		if (codeInfo.isRight()) {
			StringBuilder sb = new StringBuilder();
			for (LotCodeRuleEntryInfo entry : codeInfo.getEntry()) {
				if (entry.isNumAccord()) {
					sb.append(entry.getPropValue());
				}
			}
			codeInfo.setPropCol(sb.toString());
		}

		return codeInfo;
	}

	/**
	 * Inventory-info material records carry the name on their master material, so it is read
	 * through masterid.
	 */
	private String getMatName(DynamicObject material) {
		if (material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo")) {
			return material.getString("masterid.name");
		}
		return material.getString("name");
	}

	/**
	 * A format value for "LOW" lowers the text and one for "UP" raises it. An unknown or empty
	 * format, and any date item, leave the text unchanged.
	 */
	private String delString2LowUp(String endValue, LotCodeItemTypeEnum iEnum, String formatValue) {
		if (kd.bd.sbd.utils.StringUtils.isNotEmpty(formatValue)) {
			LotCodeFormatEnum key;
			switch (iEnum) {
			case DATE:
				break;
			default:
				key = LotCodeFormatEnum.getLotCodeFormatEnumByValue(formatValue);
				if (key == null) {
					break;
				}
				switch (key) {
				case LOW:
					endValue = endValue.toLowerCase();
					break;
				case UP:
					endValue = endValue.toUpperCase();
				}
			}
		}

		return endValue;
	}

	/**
	 * In CUT mode the value is fitted to the rule length. A longer value keeps its first
	 * characters when cutstyle is set and its last ones otherwise; a shorter value is padded with
	 * addchar after it when addstyle is set and before it otherwise. Example: "12345" with length
	 * 3 and no cutstyle gives "345", and "7" with addchar "0" and no addstyle gives "007". TOTAL
	 * keeps the value unchanged.
	 */
	private String delUseMode(String value, DynamicObject ruleRow) {
		String endString = "";
		String result = "";
		int ruleLength = ruleRow.getInt("length");
		switch (UseModeEnum.getUseModeEnumEnumByValue(ruleRow.getString("attusingmode"))) {
		case CUT:
			if (value.length() == ruleLength) {
				result = value;
			} else if (value.length() > ruleRow.getInt("length")) {
				if (ruleRow.getBoolean("cutstyle")) {
					result = value.substring(0, ruleLength);
				} else {
					result = value.substring(value.length() - ruleLength, value.length());
				}
			} else {
				endString = "";
				String settingvalue = ruleRow.getString("addchar");
				for (int i = 0; i < ruleLength - value.length(); i++) {
					endString = endString + settingvalue;
				}
				if (ruleRow.getBoolean("addstyle")) {
					result = value + endString;
				} else {
					result = endString + value;
				}
			}
			break;
		case TOTAL:
			result = value;
		}
		return result;
	}

	/**
	 * The item's entryentityid decides where the field is read. Empty means the bill header.
	 * "billentry" means the row whose seq equals afterEntitySeq, with "material.x" rewritten to
	 * "material.masterid.x". Any other entry means the row whose seq equals seq, or "" when that
	 * entry has no rows. Read errors become a KDBizException naming the field.
	 */
	private Object getLotPropValue(DynamicObject dataEntity, DynamicObjectCollection entryList, int seq,
			int afterEntitySeq, String prop, DynamicObject itemRow, boolean isSubEntry) {
		String key = itemRow.getString("entryentityid");
		if (kd.bd.sbd.utils.StringUtils.isNotEmpty(key)) {
			if (key.equalsIgnoreCase("billentry")) {
				if ((prop.indexOf('.') > 0) && (prop.indexOf("material") == 0)) {
					String[] props = prop.split("\\.");
					if (props.length == 2) {
						prop = props[0] + ".masterid." + props[1];
					}
				}
				// The bill's own billentry collection replaces the passed list when the bill
				// defines it.
				if (dataEntity.getDataEntityType().getProperties().get(key) != null) {
					entryList = dataEntity.getDynamicObjectCollection(key);
				}
				try {
					// The row is the one whose seq is afterEntitySeq (each workbench clone holds one
					// row numbered by its workbench row); a missing row or unknown field becomes a
					// field-setting error.
					return rowBySeq(entryList, afterEntitySeq).get(prop);
				} catch (Exception e) {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。",
											"ImWorkbenchOpFormPlugin_4", "scmc-im-formplugin"),
									prop));
				}
			}
			// For a sub-entry the named collection of the bill is searched instead of the passed
			// list.
			if (isSubEntry) {
				entryList = dataEntity.getDynamicObjectCollection(key);
			}
			if (entryList.size() > 0) {
				try {
					return rowBySeq(entryList, seq).get(prop);
				} catch (Exception e) {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。",
											"ImWorkbenchOpFormPlugin_4", "scmc-im-formplugin"),
									prop));
				}
			}

			return "";
		}
		try {
			return dataEntity.get(prop);
		} catch (Exception e) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。",
									"ImWorkbenchOpFormPlugin_4", "scmc-im-formplugin"),
							prop));
		}
	}

	/**
	 * Returns the first row whose seq equals the value. A missing row throws
	 * IndexOutOfBoundsException, which getLotPropValue turns into a field-setting error.
	 */
	private static DynamicObject rowBySeq(DynamicObjectCollection entryList, int seq) {
		return entryList.stream().filter(row -> row.getInt("seq") == seq).findFirst()
				.orElseThrow(IndexOutOfBoundsException::new);
	}

	/**
	 * Returns null for a material with lot tracking off, and the caller skips the row. With
	 * tracking on, a rule id of 0 and a disabled rule each throw KDBizException carrying the row
	 * number.
	 */
	private DynamicObject getLotCodeRule(DynamicObject material, Map<Object, DynamicObject> ruleMaps, int seq) {
		DynamicObject rule = null;
		if (material.getBoolean("enablelot")) {
			Long pk = getRuleIdByMaterial(material);
			if ((pk == null) || (pk.longValue() == 0L)) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"第%s行物料没有设置批号编码规则，请设置编码规则。", "ImWorkbenchOpFormPlugin_5", "scmc-im-formplugin"), seq));
			}
			// The rule must be among the rules preloaded from the gathered id list.
			rule = (DynamicObject) ruleMaps.get(pk);
			boolean enable = rule.getBoolean("enable");
			if (!enable) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("第%s行物料的供应链编码规则未启用，请启用或者手动输入。",
								"ImWorkbenchOpFormPlugin_6", "scmc-im-formplugin"),
						seq));
			}
		}

		return rule;
	}

	/**
	 * Reads lotcoderule_id as a long; callers treat 0 as no rule.
	 */
	private Long getRuleIdByMaterial(DynamicObject material) {
		return Long.valueOf(material.getLong("lotcoderule_id"));
	}

	/**
	 * Loads every field of bd_materialinventoryinfo for the material's master id within the org's
	 * base-data scope. The first record is the default, and a later record whose ctrlstrategy is
	 * "7" replaces it, the last such record winning. At least one record must exist, because index
	 * 0 is read directly.
	 */
	private DynamicObject getInMaterial(DynamicObject org, DynamicObject material) {
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
				(Long) org.getPkValue());
		MainEntityType dt = EntityMetadataCache.getDataEntityType("bd_materialinventoryinfo");
		List<String> selectorSet = new ArrayList(dt.getAllFields().keySet());
		DynamicObject[] materialInventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
				String.join(",", selectorSet.toArray(new String[0])),
				new QFilter[] { new QFilter("masterid.id", "=", Long.valueOf(material.getLong("masterid.id"))),
						baseDataFilter });
		DynamicObject materialInfo = materialInventory[0];

		String privateCtrlStrategy = "7";
		for (DynamicObject dynamicObject : materialInventory) {
			String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
			if (privateCtrlStrategy.equals(ctrlStrategy)) {
				materialInfo = dynamicObject;
			}
		}
		return materialInfo;
	}

	/**
	 * 批量填充
	 */
	private void doBatchFill() {
		String entryKey = "entryentity";
		// 当前焦点行
		IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
		int currentRow = model.getEntryCurrentRowIndex(entryKey);
		// 当前焦点列
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
		AbstractGrid.GridState entryState = entryGrid.getEntryState();
		Control control = this.getView().getControl(entryState.getFocusField());
		// 边界情况
		if (currentRow < 0 || !(control instanceof FieldEdit)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择单元格。",
							"ImWorkbenchOpFormPlugin_7", "scmc-im-formplugin"));
			return;
		}
		EntryViewType entryViewType = entryState.getEntryViewType();
		if (EntryViewType.TiledView.equals(entryViewType)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("平铺视图不支持批量填充。",
							"ImWorkbenchOpFormPlugin_8", "scmc-im-formplugin"));
			return;
		}
		// 是否可以批量填充
		String fieldKey = entryState.getFocusField();
		Set<String> permitKeySet = getPermitFieldSet();
		if (!permitKeySet.contains(fieldKey)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("该字段不允许批量填充。", "ImWorkbenchOpFormPlugin_11", "scmc-im-formplugin")));
			return;
		}
		// 获取字段属性
		List<IDataEntityProperty> selProps = null;
		Object[] values = null;
		FieldEdit fieldEdit = (FieldEdit) control;
		try {
			selProps = getSelProperties(fieldEdit);
			if (selProps.isEmpty()) {
				return;
			}
			model.getDataEntity(true);
			values = new Object[selProps.size()];

			for (int i = 0; i < selProps.size(); i++) {
				values[i] = model.getValue(((IDataEntityProperty) selProps.get(i)).getName(), currentRow);
			}
		} catch (Exception e) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请正确选择值填充！",
							"ImWorkbenchOpFormPlugin_9", "scmc-im-formplugin"));
			return;
		}
		String userId = String.valueOf(RequestContext.get().getCurrUserId());
		String formId = this.getModel().getDataEntityType().getName();
		Object resultValue = ParameterHelper.getUserOption(Long.parseLong(userId), formId, null, "batchfillnull");
		boolean batchFillNull = (resultValue == null) ? false : ((Boolean) resultValue).booleanValue();
		// 填充并提示消息
		ArrayList<Integer> rowKeyList = new ArrayList<>(1);
		rowKeyList.add(currentRow);
		List<Integer> filterCurrentRow = model.getFilterIndexByRowKeys(entryKey, rowKeyList);
		if (CollectionUtils.isEmpty(filterCurrentRow)) {
			return;
		}
		currentRow = filterCurrentRow.get(0).intValue();
		int realFillCount = this.getView().getModel()
				.batchFillEntry(entryKey, currentRow, selProps, values, batchFillNull);
		int rowCount = model.getFilterEntryRowCount(entryKey);
		boolean isSplitPage = model.getDataEntity().getDataEntityState().isSplitPage();
		int endRowIndex = currentRow + 1 + realFillCount;
		if (isSplitPage && rowCount - endRowIndex > 0) {
			String tip = String.format(
					ResManager.loadKDString(
							"第【%1$s】-【%2$s】批量填充处理成功，剩余【%3$s】行因超出行数限制未填充。",
							"ImWorkbenchOpFormPlugin_10", "scmc-im-formplugin"),
					currentRow + 1, endRowIndex, rowCount - endRowIndex);
			this.getView().showTipNotification(tip);
		}
		return;
	}

	/**
	 * @return 库存相关的字段权限
	 */
	private Set<String> getPermitFieldSet() {
		Set<String> permitKeySet = new HashSet<>();
		permitKeySet.add("outinvtype");
		permitKeySet.add("outinvstatus");
		permitKeySet.add("ininvtype");
		permitKeySet.add("ininvstatus");
		permitKeySet.add("projectno");
		permitKeySet.add("configuredcode");
		permitKeySet.add("tracknumber");
		return permitKeySet;
	}

	private List<IDataEntityProperty> getSelProperties(FieldEdit fieldEdit) {
		String caption = fieldEdit.getFieldKey();
		List<IDataEntityProperty> list = new ArrayList<>();
		if ((fieldEdit instanceof DateRangeEdit) || (fieldEdit instanceof TimeRangeEdit)) {
			String startDateFieldKey = (fieldEdit instanceof DateRangeEdit)
					? ((DateRangeEdit) fieldEdit).getStartDateFieldKey()
					: ((TimeRangeEdit) fieldEdit).getStartDateFieldKey();
			String endDateFieldKey = (fieldEdit instanceof DateRangeEdit)
					? ((DateRangeEdit) fieldEdit).getEndDateFieldKey()
					: ((TimeRangeEdit) fieldEdit).getEndDateFieldKey();
			list.add(this.getModel().getProperty(startDateFieldKey));
			list.add(this.getModel().getProperty(endDateFieldKey));
			if (((DynamicProperty) list.get(0)).getDisplayName() != null) {
				caption = ((DynamicProperty) list.get(0)).getDisplayName().toString();
			}
			if (caption.indexOf('.') >= 0) {
				caption = caption.substring(0, caption.indexOf('.'));
			}
		} else {
			list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
			if (((DynamicProperty) list.get(0)).getDisplayName() != null) {
				caption = ((DynamicProperty) list.get(0)).getDisplayName().toString();
			}
		}

		List<IDataEntityProperty> selProps = new ArrayList<>();
		List<String> captions = new ArrayList<>();
		for (IDataEntityProperty property : list) {
			if ((property instanceof IFieldHandle) && ((IFieldHandle) property).isMultiFillable()) {
				selProps.add(property);
			} else {
				if ((property instanceof DynamicProperty)
						&& ((DynamicProperty) property).getDisplayName() != null) {
					captions.add(((DynamicProperty) property).getDisplayName().toString());
				} else {
					captions.add(property.getName());
				}
			}
		}
		if (selProps.isEmpty()) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("该字段不允许批量填充。", "ImWorkbenchOpFormPlugin_11", "scmc-im-formplugin"),
					caption));
		}
		return selProps;
	}

	/**
	 * 打印
	 */
	private void doPrint() {
		// 获取模型
		IDataEntityProperty billNoProperty = this.getModel().getProperty("billno");
		// Printing needs a billno column, a selection and a bill number on every selected row. The
		// generated bill ids are collected, and the printpreview permission is checked when the
		// operation defines one. The bos_printing form is then opened modally with a default
		// template, or a tip is shown when none can be found.
		if (billNoProperty == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("未在界面配置单据编号。", "ImWorkbenchOpFormPlugin_15", "scmc-im-formplugin"));
			return;
		}
		// 获取选中行索引数据
		EntryGrid control = this.<EntryGrid>getControl(ENTRY_ENTITY);
		int selectRows[] = control.getSelectRows();
		if (selectRows.length <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"ImWorkbenchOpFormPlugin_20", "scmc-im-formplugin"));
			return;
		}
		// Bill ids are collected as Long values in a set, so two rows of the same bill print it
		// once.
		Set<Object> billIdSet = new HashSet<Object>(16);
		// 获取执行操作按钮，选中行对应源单据信息
		for (int selectRow : selectRows) {
			// 获取单据(目标)编号（生单产生的单据编号，未生生单为空），判断选中行的单据是否生成
			String billNo = (String) this.getModel().getValue("billno", selectRow);
			if (StringUtils.isBlank(billNo)) {
				this.getView().showTipNotification(ResManager.loadKDString("存在未生单任务，请生单后进行打印。",
						"ImWorkbenchOpFormPlugin_12", "scmc-im-formplugin"));
				return;
			}
			// 获取选中行单据ID（生单单据）
			String billId = (String) this.getModel().getValue("billid", selectRow);
			if (billId != null && billId.length() > 0) {
				billIdSet.add(Long.parseLong(billId));
			}
		}
		String tarEntityType = WorkbenchServiceHelper.getTargetEntityType(this.getView());
		// 单据配置是否配置打印
		List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(tarEntityType);
		// 打印-printpreview 系统编码
		Optional<Map<String, Object>> printOp = dataEntityOperate.stream()
				.filter(p -> "printpreview".equals(p.get("type").toString())).findFirst();
		if (printOp.isPresent()) {
			Map<String, Object> printOpMap = printOp.get();
			// The permission check runs only when the printpreview operation names a permission
			// id, and it covers all collected bills at once.
			String permissionId = (String) printOpMap.get("permission");
			if (!StringUtils.isBlank(permissionId)) {
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tarEntityType);
				if (!WorkbenchPermissionHelper.checkPermission(dataEntityType, billIdSet, permissionId)) {
					String entityName = dataEntityType.getDisplayName().getLocaleValue();
					String msg = ResManager.loadKDString("无“%1$s”的“打印”权限，请联系管理员。",
							"ImWorkbenchOpFormPlugin_36", "scmc-im-formplugin");
					this.getView().showErrorNotification(String.format(msg, entityName));
					return;
				}

			}
		}
		// The template id is resolved from the user's print setting, then the preferred scheme,
		// then the template management default; a blank result blocks printing.
		Map<String, Object> printSetting = getPrintSetting(tarEntityType);
		String defaultTempId = (String) getDefaultTemplateId(tarEntityType, printSetting);
		if (defaultTempId != null && !"".equalsIgnoreCase(defaultTempId.trim())) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_printing");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().put("ServiceAppId",
					this.getView().getFormShowParameter().getServiceAppId());
			// 目标单据实体名称
			String caption = generateCaption();
			showParameter.getCustomParams().put("entityname", caption);
			String printLangStr = this.generatePrintLangStr(printSetting);
			List<Object> billIdList = new ArrayList<>(billIdSet);
			Map param = buildParam(printLangStr, defaultTempId, tarEntityType, billIdList);
			showParameter.getCustomParams().put("printParam", param);
			showParameter.getCustomParams().put("operateKey", "printpreview");
			// selectrows reports the number of distinct bills, not the number of grid rows.
			showParameter.getCustomParams().put("selectrows", Integer.valueOf(billIdList.size()));
			showParameter.setShowTitle(false);
			this.getView().showForm(showParameter);
		} else {
			String errorMsg = ResManager.loadKDString("未设置默认模板，无法打印。",
					"ImWorkbenchOpFormPlugin_13", "scmc-im-formplugin");
			this.getView().showTipNotification(errorMsg);
		}
	}

	/**
	 * A template registered in bos_manageprinttpl with type "B" counts as new; an unknown template
	 * counts as old.
	 */
	private boolean isNewTpl(String tplId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
				"id,type,printtplid_id", new QFilter[] { new QFilter("PRINTTPLID", "=", tplId) });
		if (dynamicObject == null) {
			return false;
		}
		String type = dynamicObject.getString("type");
		return "B".equals(type);
	}

	/**
	 * Extra print options with paging and margin removal switched off; buildParam passes them as
	 * extParam.
	 */
	protected Map<String, Object> getExtParamMap() {
		Map extParamMap = new HashMap(2);
		extParamMap.put("turnoffpaging", Boolean.valueOf(false));
		extParamMap.put("removemargin", Boolean.valueOf(false));
		return extParamMap;
	}

	/**
	 * Falls back to the request language when the user's print setting names none.
	 */
	private String generatePrintLangStr(Map<String, Object> myPrintSetting) {
		String printLangStr = (String) myPrintSetting.get("printlang");
		if (StringUtils.isBlank(printLangStr)) {
			printLangStr = RequestContext.get().getLang().toString();
		}
		return printLangStr;
	}

	/**
	 * The form config caption names the printed entity; without one an empty caption is sent.
	 */
	private String generateCaption() {
		String caption = "";
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		FormConfig fc = formShowParameter.getFormConfig();
		if (fc != null && fc.getCaption() != null) {
			caption = fc.getCaption().toString();
		}
		return caption;
	}

	/**
	 * Each source is consulted only when the previous one gave a blank id. The caller casts the
	 * result to String.
	 */
	private Object getDefaultTemplateId(String formId, Map<String, Object> printSetting) {
		Object dTemplateId = null;
		if ((printSetting != null) && (!printSetting.isEmpty())) {
			dTemplateId = printSetting.get("templateid");
		}
		if (StringUtils.isBlank(dTemplateId)) {
			DynamicObject preferenceScheme = getEnableScheme(formId);
			if (preferenceScheme != null) {
				dTemplateId = preferenceScheme.get("defaulttemplate");
			}
		}
		if (StringUtils.isBlank(dTemplateId)) {
			dTemplateId = getDefaultTplInManageTool(formId);
		}
		return dTemplateId;
	}

	/**
	 * Reads the user's setting stored under formId + "_printsetting"; without one an empty map is
	 * returned.
	 */
	private Map<String, Object> getPrintSetting(String formId) {
		Map<String, Object> myPrintSetting = new HashMap(8);
		String configKey = formId + "_printsetting";
		long userId = UserServiceHelper.getCurrentUserId();
		String settingData = UserConfigServiceHelper.getSetting(userId, configKey);
		if (StringUtils.isNotBlank(settingData)) {
			myPrintSetting = (Map<String, Object>) SerializationUtils
					.fromJsonString(settingData, Map.class);
		}
		return myPrintSetting;
	}

	/**
	 * Takes the first cached scheme that is the preference for the form and enabled; the order
	 * among several is the map's.
	 */
	private DynamicObject getEnableScheme(String formId) {
		DynamicObject scheme = null;
		QFilter[] filters = { new QFilter("billformid", "=", formId), new QFilter("ispreference", "=", Boolean.TRUE),
				new QFilter("enable", "=", ImWorkbenchOpFormPlugin.NEWCFG_ENABLE) };
		Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
		if (!schemes.isEmpty()) {
			Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
			if (firstScheme.isPresent()) {
				scheme = (DynamicObject) firstScheme.get();
			}
		}
		return scheme;
	}

	/**
	 * Returns "" when no enabled default template is registered for the form.
	 */
	private String getDefaultTplInManageTool(String formId) {
		String tplId = "";
		QFilter[] qFilters = { new QFilter("billformid", "=", formId), new QFilter("isdefault", "=", Boolean.TRUE),
				new QFilter("enable", "=", Boolean.TRUE) };
		DynamicObject defaultObj = QueryServiceHelper.queryOne("bos_manageprinttpl", "printtplid.id", qFilters);
		if (defaultObj != null) {
			tplId = (String) defaultObj.get("printtplid.id");
		}
		return tplId;
	}

	/**
	 * All bill ids go into one print job, which PrintOperationHelper sorts, merges and classifies
	 * into old and new jobs; each non-empty list is sent as JSON. The default template id is put
	 * under the new or old key according to isNewTpl.
	 */
	private Map<String, Object> buildParam(String printLangStr, String defaultTempId, String formId,
			List<Object> billIds) {
		Map param = new HashMap();
		param.put("lang", printLangStr);
		param.put("printdataprovidertype", "");
		param.put("pageid", this.getView().getPageId());
		param.put("formid", formId);
		param.put("entityTypeId", formId);
		param.put("defaulttemplateid", defaultTempId);
		param.put("pkids", "");
		List<PrintJob> printJobs = new ArrayList(16);
		PrintJob printJob = new PrintJob();
		printJob.setFormId(formId);
		printJob.setBillIds(billIds);
		printJob.setTemplateId(defaultTempId);
		printJob.setPageId(this.getView().getPageId());
		printJobs.add(printJob);
		printJobs = PrintOperationHelper.sortAndMergeJobs(billIds, printJobs);
		Map extParamMap = PrintOperationHelper.classifyPrintJob(printJobs);
		List oldPrintJobs = (List) extParamMap.get("oldPrintJobs");
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(oldPrintJobs)) {
			param.put("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
		}
		List newPrintJobs = (List) extParamMap.get("newPrintJobs");
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(newPrintJobs)) {
			param.put("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
		}
		if (isNewTpl(defaultTempId)) {
			param.put("newDefaultTplId", defaultTempId);
		} else {
			param.put("oldDefaultTplId", defaultTempId);
		}
		extParamMap = getExtParamMap();
		param.put("extParam", extParamMap);
		return param;
	}

	/**
	 * @return 当前选中的任务分类配置行，对应界面按钮的库存查询操作代码
	 */
	private String getInvQueryOpKey() {
		// Returns "" when no configuration id is cached, the configuration is not found, or no
		// button row is keyed "inventoryquery"; otherwise the opcode of the first such row.
		String selectedInterfaceCfgId = (String) this.getPageCache().get("interfaceCfgId");
		if (StringUtils.isEmpty(selectedInterfaceCfgId)) {
			return "";
		}
		DynamicObject interfaceCfg = BusinessDataServiceHelper.loadSingle(Long.parseLong(selectedInterfaceCfgId),
				"im_wb_interfacecfg", "entrybtentity.btn,entrybtentity.opcode");
		if (interfaceCfg == null) {
			return "";
		}
		DynamicObjectCollection entryBtEntityColl = interfaceCfg
				.getDynamicObjectCollection("entrybtentity");
		if (entryBtEntityColl == null || entryBtEntityColl.isEmpty()) {
			return "";
		}
		Optional<DynamicObject> firstInventoryBtn = entryBtEntityColl.stream()
				.filter(p -> "inventoryquery".equals(p.getString("btn"))).findFirst();
		if (firstInventoryBtn.isPresent()) {
			DynamicObject btObj = firstInventoryBtn.get();
			return btObj.getString("opcode");
		}
		return "";
	}

	/**
	 * @return 源单据是否有更改
	 */
	private boolean srcBillHasModify(int[] selectRows) {
		// Collects source bill ids and numbers of the selected rows. Bills are queried by id when
		// any id exists, else by number, and only when the source type has a modifytime field. A
		// bill changed after its recorded load time is listed in an error, and true is returned.
		Set<Long> srcBillIdSet = new HashSet<>(selectRows.length);
		// 有时只有来源单据编号
		Set<String> srcBillNoSet = new HashSet(selectRows.length);
		for (int selectRow : selectRows) {
			String sourceBillId = (String) this.getModel().getValue("sourcebillid", selectRow);
			String sourceBillNo = (String) this.getModel().getValue("sourcebillno", selectRow);
			if (StringUtils.isNotBlank(sourceBillId)) {
				srcBillIdSet.add(Long.parseLong(sourceBillId));
			}
			if (StringUtils.isNotBlank(sourceBillNo)) {
				srcBillNoSet.add(sourceBillNo);
			}
		}
		boolean isModify = false;
		if (srcBillIdSet.isEmpty() && srcBillNoSet.isEmpty()) {
			return isModify;
		}
		String srcEntityType = WorkbenchServiceHelper.getSrcEntityType(this.getView());
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(srcEntityType);
		IDataEntityProperty property = dataEntityType.findProperty("modifytime");
		if (property == null) {
			return isModify;
		}
		// Each bill number may have its own load time from updateBillLoadTime; others fall back to
		// the page's data load time. Example: loaded at 1000 and modified at 1500 counts as
		// changed.
		Map<String, Long> billNoLoadTimeMap = WorkbenchServiceHelper.getBillNoLoadTimeMap(this.getView());
		long dataLoadTime = WorkbenchServiceHelper.getDataLoadTime(this.getView());
		Set<String> hasModifyBillNoSet = new HashSet<>(srcBillIdSet.size());
		try {
			// Any failure during the query is ignored, and only the changes found before it are
			// reported.
			QFilter qFilter = new QFilter("id", "in", srcBillIdSet);
			if (srcBillIdSet.isEmpty()) {
				qFilter = new QFilter("billno", "in", srcBillNoSet);
			}
			DynamicObjectCollection srcBillColl = QueryServiceHelper.query(srcEntityType,
					"id, billno, modifytime", qFilter.toArray());
			for (DynamicObject srcBill : srcBillColl) {
				String billNo = srcBill.getString("billno");
				Date modifyTime = srcBill.getDate("modifytime");
				long time = modifyTime.getTime();
				Long billNoLoadTime = billNoLoadTimeMap.getOrDefault(billNo, dataLoadTime);
				if (time > billNoLoadTime) {
					hasModifyBillNoSet.add(billNo);
				}
			}
		} catch (Exception ignore) {
		}
		if (!hasModifyBillNoSet.isEmpty()) {
			// 来源单据编号“{0}”，数据已经发生变化，请重新加载后再操作。
			String errorMsg = ResManager.loadKDString("来源单据编号“{0}”，数据已经发生变化，请重新加载后再操作。", "IM-E-508784", "scmc-im-formplugin", String.join(",", hasModifyBillNoSet));
			this.getView().showErrorNotification(errorMsg);
			return true;
		}
		return isModify;
	}

	/**
	 * Records a fresh load time for each distinct non-blank source bill number of the given rows,
	 * so the next srcBillHasModify compares against it.
	 */
	private void updateBillLoadTime(int[] selectRows) {
		// 更新源单据加载时间
		Set<String> srcBillNoSet = new HashSet(selectRows.length);
		for (int selectRow : selectRows) {
			String sourceBillNo = (String) this.getModel().getValue("sourcebillno", selectRow);
			if (StringUtils.isNotBlank(sourceBillNo)) {
				srcBillNoSet.add(sourceBillNo);
			}
		}
		if (!srcBillNoSet.isEmpty()) {
			String[] srcBillNoArr = new String[srcBillNoSet.size()];
			int i = 0;
			for (String srcBillNo : srcBillNoSet) {
				srcBillNoArr[i] = srcBillNo;
				i++;
			}
			WorkbenchServiceHelper.setBillNoLoadTime(this.getView(), srcBillNoArr);
		}
	}

	/**
	 * Orders field maps by returnorder from high to low, then by row from low to high. Example:
	 * order 100 at row 3 precedes order 95 at row 0, and two fields with order 90 keep row 1
	 * before row 4. Both values must be non-null Integers, because they are unboxed.
	 */
	private static class MapFieldComparator implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> field1, Map<String, Object> field2) {
			int order1 = (int) field1.get("returnorder");
			int order2 = (int) field2.get("returnorder");
			if (order1 != order2) {
				return order2 - order1;
			}
			return (int) field1.get("row") - (int) field2.get("row");
		}
	}

}
