/*
 * Handles the close of an inventory-query child form: when it returns data under the
 * materialinvaccCallBack action while a grid row is selected, it loads the chosen real-time
 * balance records, derives their available quantities and writes them into a deserialized copy of
 * the target bill. initControlParam copies the passed mapparam into instance fields (entry key,
 * selected row, field mappings, quantity rule, unit-conversion and lot settings), and every row
 * handler reads that state, so it must run first. The first record that matches the selected row
 * updates that row in place. Other records become cloned rows, and those that match draw down the
 * remaining demand kept in billQtyMap. The bill is then pushed back to the page cache, and
 * workbench grid rows are appended for the updated entry and for each new entry.
 */
package kd.scmc.im.formplugin.acc.balance;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.helper.BillUnitHelper;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.ext.scmc.operation.helper.PrecisionAccountHelper;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scmc.im.business.workbench.InterfaceCfgField;
import kd.scmc.im.business.workbench.WorkbenchServiceHelper;

/**
 * 物料查询回调
 */
public class InventoryQueryWorkbenchCallBack implements ICloseCallBack {

	/**
	 * Used only to log the exception caught in closedCallBack before it is rethrown.
	 */
	private static final Log log = LogFactory.getLog(InventoryQueryWorkbenchCallBack.class);
	// 单据字段key定义

	private static final String KEY_METADATAKEY = "metadatakey";
	/**
	 * Keys read from each mapping in mapparam "fielddata": metadatakey names the inventory record
	 * property, currentmetadatakey names the bill entry property (possibly a dotted path that
	 * getPureKey shortens), update and match are booleans, and returncol is an optional second
	 * bill column that receives the same value.
	 */
	private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
	private static final String KEY_UPDATE = "update";
	private static final String KEY_MATCH = "match";
	private static final String KEY_RETURNCL = "returncol";

	// 常量定义
	private static final String MATERIALINVACC_CALLBACK = "materialinvaccCallBack";
	/**
	 * Page-cache flag set to "1" while a new row is being filled and removed right after, so it is
	 * visible only during that step.
	 */
	private static final String INVENTORY_QUERY = "inventory_query";

	/**
	 * Keys of each expandUpdateFields map. Type "acc" copies the inventory record property named
	 * by formula, and "fix" writes the formula text itself as the value.
	 */
	private static final String EXPANDUPDATE_KEY = "key";
	private static final String EXPANDUPDATE_TYPE = "type";
	private static final String EXPANDUPDATE_FORMULA = "formula";
	private static final String EXPANDUPDATE_ACC = "acc";
	private static final String EXPANDUPDATE_FIX = "fix";
	private static final String BD_MATERIAL = "bd_material";
	private static final String BD_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";

	/**
	 * AVBFIELDS and QTYFIELDS decide which of the two per-row maps collects a quantity, so the
	 * matching second-unit value can be written afterwards by setBillQtyByDirFromQty.
	 */
	private static final List<String> AVBFIELDS = Arrays.asList("avbbaseqty", "avbqty", "avbqty2nd");
	private static final List<String> QTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd");
	/**
	 * Inventory properties in this list go through the quantity rule and demand bookkeeping
	 * instead of a plain copy.
	 */
	private static final List<String> ALLQTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty",
			"avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd");
	/**
	 * Quantities in UNITQTYFIELDS are converted into the selected row's unit when unittran is on;
	 * BASEQTYFIELDS marks the bill column whose remaining demand is written back to the selected
	 * row.
	 */
	private static final List<String> UNITQTYFIELDS = Arrays.asList("qty", "avbqty");
	private static final List<String> BASEQTYFIELDS = Arrays.asList("baseqty", "avbbaseqty");
	/**
	 * Source and linkage columns copied from the selected row onto new rows in replenishment
	 * (isDraw) mode, each one only when the entry actually has that field.
	 */
	private static final String[] SCMC_SOURCE_COLS = { "srcbillentity", "srcbillid", "srcbillnumber", "srcbillentryid",
			"srcbillentryseq", "mainbillid", "mainbillentryid", "mainbillentity", "mainbillentryseq", "mainbillnumber",
			"srcsysbillentryid", "srcsystem", "srcsysbillid", "conbillentity", "conbillid", "conbillnumber",
			"conbillentryid", "conbillrownum", "kitproducttype", "kitproduct", "pricemodel", "kittransfermodel", "pid" };

	public static final String MASTERID = "masterid";

	public static final String MATERIAL = "material";

	/**
	 * For these bill entity ids the remaining demand is reduced even when the assigned quantity is
	 * zero or negative; other bills reduce it only for positive quantities.
	 */
	private static final List<String> NEGATIVE_BILLS = Arrays.asList("im_locationtransfer",
			"im_adjustbill", "im_assembbill", "im_disassemblebill", "im_purreceivebill");

	// 传递数据
	private String appid;
	private String billtype;
	private String entrykey;
	private String operatekey;
	private String entrykey_lk;

	// 用户选择的行号
	private int row = -1;
	// 将单据中需要更新值的字段放入到该集合中，用于在返回数据时HashMap中获得字段返回数据的名称
	private List<Map<String, Object>> updateFields = new ArrayList<>();
	// 将单据中需要匹配值的字段放入到该集合中。用于选择相同的单据行
	private List<Map<String, Object>> matchFields = new ArrayList<>();

	//所有需要设置值的单据字段
	private List<Map<String, Object>> returnFields = new ArrayList<>();
	// 回写批号主档的对应到单据字段信息
	private Map<String, String> lotMainFileReturnParamMaps = Collections.emptyMap();
	
	//拓展的需要更新数据源的字段
	private List<Map<String, String>> expandUpdateFields = new ArrayList<>();
	// 数量规则
	private String qtyRule;
	// 不匹配时是否新增行
	private boolean newDeal;
	//看补货信息
	private boolean isDraw;
	private Boolean isContainLinetype;
	private Boolean isContainProductType;
	private Object defLinetypePK;
	private Boolean isUseLotMF;
	private String lotidCol;
	private Long lottypeid;
	/**
	 * Inventory record id to lot master file id; a record with no entry is written as 0 by
	 * setLotIdValue.
	 */
	private Map<Long,Long> lotMainFileMap;
	/**
	 * Set when the selected row has a nonzero quantity but an empty or zero second quantity; the
	 * second quantity is then written as zero instead of the inventory value.
	 */
	private boolean updateQty2ndZero = false;

	/**
	 * Unit-conversion switch from settingparam. It is turned off when there is no selected row,
	 * material or unit to convert into.
	 */
	private boolean unittran = false;
	private String materialCol;
	private String unitCol;
	private String baseUnitCol;
	private DynamicObject materialValue;
	private DynamicObject unitValue;
	/**
	 * Cache passed to every BillUnitHelper.getUnitRateConv call so repeated material and unit
	 * pairs reuse one lookup.
	 */
	private Map<String, String> unitCacheMap = new HashMap<>();
	// 是否在选择的行后插入
	private boolean middleinsert;
	/**
	 * Link entries of the selected row, captured in initControlParam for middle-inserted
	 * replenishment rows.
	 */
	private DynamicObjectCollection chooseEntryLks;
	// 不允许修改的字段
	private List<String> entryNoUpdateFieldValueList = new ArrayList<>();

	// 单据数量字段的剩余需求数量
	private Map<String, BigDecimal> billQtyMap = new HashMap<>();
	/**
	 * Inventory record id to whether it matches the selected row, which must also have a nonzero
	 * quantity. Filled for every loaded record, so handleReturnDataInNewRow can unbox it safely.
	 */
	private Map<Long, Boolean> matchMap = new HashMap<>();
	/**
	 * True when, under the reqqty rule, the selected row's base quantity exceeds the summed base
	 * quantity of all matching records. In that case no record updates the row in place.
	 */
	private boolean billQtyGTInvQty = false;
	private String billBaseQtyCol;
	private String billQtyCol;

	//仅供需应用插件使用
	private static final Set<String> enableApps = new HashSet<>(Arrays.asList("im", "pm", "sm"));

	// 当前分录所有字段
	private Map<String, IDataEntityProperty> allFields = new HashMap<>();

	// 目标单据
	private DynamicObject targetBillEntity;
	// 当前分录集合
	private DynamicObjectCollection entryEntity;

	// 过滤掉选存货时不匹配的单据行集合
	private DynamicObjectCollection modelEntryEntity = new DynamicObjectCollection();

	// 视图回写
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnObj = e.getReturnData();
		try {
			// Silently ignores a close with no return data or from another action.
			if (returnObj == null)
				return;
			if (!MATERIALINVACC_CALLBACK.equals(actionId))
				return;
			IFormView view = e.getView();
			EntryGrid control = (EntryGrid) view.getControl("entryentity");
			int[] selectRows = control.getSelectRows();
			// Works only with a grid selection; selectRows[0] anchors both the matched row and
			// middle insertion.
			if (selectRows.length > 0) {
				JSONObject returnData = (JSONObject) returnObj;
				dealInvData(view, returnData);

				// 回写目标单据分录并更新匹配行
				targetBillEntity.set(entrykey, entryEntity);
				// The edited entry collection must be put back on the bill before it is cached, or
				// the cache would keep the old rows.
				WorkbenchServiceHelper.updateDynamicObjCache(view, targetBillEntity);
				DynamicObject matchEntryEntity = entryEntity.get(row);
				// Adds the workbench row for the selected entry, keyed by that entry's own id.
				WorkbenchServiceHelper.appendRowByTarBillEntry(WorkbenchServiceHelper.getFieldsMappingList(view),
						targetBillEntity, matchEntryEntity, matchEntryEntity.getLong("id"), selectRows[0],
						view);

				// 不匹配的单据行数据在选存货界面点击确定后，将所有不匹配的数据作为新增行插入原单据后面
				appendExcludeMatchRowEntry(view, selectRows[0]);
				// 设置页面显示属性
				WorkbenchServiceHelper.setPageShowProperty(view, WorkbenchServiceHelper.isDataFromBOTP(view));
				view.updateView("entryentity");
				// 设置焦点到匹配的行上
				WorkbenchServiceHelper.selectedFocusRow(view);
			}
		} catch (Exception ex) {
			// Any failure is logged with its stack and rethrown as a business exception that
			// carries only the message.
			log.error("错误日志： ", ex);
			throw new KDBizException(ex.getMessage());
		}

	}
	
	/**
	 * Inserts one grid row per collected new entry: after the selected grid row when middleinsert
	 * is on, otherwise at the end. The returned indexes pair one to one with modelEntryEntity.
	 */
	private void appendExcludeMatchRowEntry(IFormView view, int selectRow){
		if (modelEntryEntity.size() <= 0) {
			return;
		}
		int[] newRowNum = null;
		if (middleinsert) {
			newRowNum = view.getModel().appendEntryRow("entryentity", selectRow, modelEntryEntity.size());
		} else {
			newRowNum = view.getModel().batchCreateNewEntryRow("entryentity", modelEntryEntity.size());
		}
		appendRowByTarBillEntry(view, newRowNum, modelEntryEntity);
	}
	
	/**
	 * Pairs newRowNum[i] with the i-th entry, since entryIndex advances with i, so both arrays
	 * must have equal length and order.
	 */
	private void appendRowByTarBillEntry(IFormView view, int[] newRowNum, DynamicObjectCollection newEntryCollection){
		if (newEntryCollection.isEmpty()) {
			return;
		}
		
		int entryIndex = 0;
		List<InterfaceCfgField> fieldsMappingList = WorkbenchServiceHelper.getFieldsMappingList(view);
		for (int i = 0; i < newRowNum.length; i++) {
			// 工作台行指向新增分录行自身的id
			DynamicObject newEntry = newEntryCollection.get(entryIndex++);
			WorkbenchServiceHelper.appendRowByTarBillEntry(fieldsMappingList, targetBillEntity, 
					newEntry, newEntry.getLong("id"), newRowNum[i], view);
		}
	}

	// 获取存货返回的数据并更新到界面
	private void dealInvData(IFormView view, JSONObject returnData) {
		// For im, pm and sm bills the returned data is first passed to the app's InvqueryService,
		// and its result replaces returnData.
		appid = view.getModel().getDataEntityType().getAppId();
		if (enableApps.contains(appid)) {
			returnData = (JSONObject) DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService",
					"dealReturnData", new Object[] { view, returnData });
		}

		IDataModel model = view.getModel();
		model.getDataEntity(true);
		Map<String, Object> mapParam = (Map<String, Object>) returnData.get("mapparam");
		// "data" holds the chosen record ids. Its order, not the order of the loaded array, drives
		// which record is matched first.
		Long[] invAccIdArr = (Long[]) returnData.get("data");

		MainEntityType realBalType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
		DynamicObject[] invaccs = BusinessDataServiceHelper.load(invAccIdArr, realBalType);
		for (DynamicObject invacc : invaccs) {
			// Available equals on-hand minus locked for each of the three units, e.g. qty 10 and
			// lockqty 3 give avbqty 7. This runs before initControlParam so matching and demand
			// sums see these values.
			invacc.set("avbqty", invacc.getBigDecimal("qty").subtract(invacc.getBigDecimal("lockqty")));
			invacc.set("avbbaseqty", invacc.getBigDecimal("baseqty").subtract(invacc.getBigDecimal("lockbaseqty")));
			invacc.set("avbqty2nd", invacc.getBigDecimal("qty2nd").subtract(invacc.getBigDecimal("lockqty2nd")));
		}
		
		// 准备返回的数据的获取数据
		initControlParam(view, mapParam, invaccs);

		EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
		// Cell refresh is suspended for the whole loop and re-enabled at the end of this method.
		entryGrid.setStopUpdateCell(true);

		// 只更新第一次匹配的行，其余的都新增
		boolean hasMatched = false;
		// Offset below the selected row for middle insertion. With row 3, the first new row goes
		// to 4 and the next to 5, so new rows keep the record order.
		int middleInsertSkew = 1;
		// Records are looked up by id because the loaded array need not follow invAccIdArr order.
		Map<Long, DynamicObject> invaccMap = new HashMap<>(16);
		for (DynamicObject invacc : invaccs) {
			invaccMap.put(invacc.getLong("id"), invacc);
		}
		for (Long invaccId : invAccIdArr) {
			DynamicObject invacc = invaccMap.get(invaccId);
			boolean isMatch = false;
			int setRow = -1;
			// Only the first matching record may update the selected row; once hasMatched is set,
			// later records go to new rows.
			if (row > -1 && !hasMatched) {
				// When the bill matches on material but the selected row has no material yet, the
				// first record takes that row without comparing other fields.
				if (materialCol != null && materialValue == null) {
					isMatch = true;
				}
				if (!isMatch) {
					DynamicObject entry = entryEntity.get(row);
					isMatch = isMatch(entry, invacc);
				}
				hasMatched = isMatch;
			}
			if (isMatch) {
				// 已经匹配上，不需要新增
				setRow = row;
			} else {
				// Without a material match column there is no row matching, so the record goes to
				// a new row.
				if (materialCol == null) {
					isMatch = false;// 非行匹配。不需要对数量进行调整
				} else if (row == -1) {
					// 如果没有数据时,使用第一行，有数据时新增一行。
					int nullRow = getNullRow(materialCol);
					if (nullRow == -1) {
						isMatch = false; // 肯定不匹配
					} else {
						isMatch = true; // 匹配上了，只有在存货key没有数据时才会匹配上
						setRow = nullRow;
					}
				}
			}
			// When demand exceeds matching stock, every record goes to a new row and the selected
			// row instead receives the leftover demand after the loop.
			if (billQtyGTInvQty) {
				isMatch = false;
			}
			if (isMatch) {
				this.handleReturnDataInMatchedRow(view, updateFields, setRow, invacc);
			} else {
				// 新增行来设置值
				if (newDeal) {
					IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
					pageCache.put(INVENTORY_QUERY, "1");
					//如果是补单走这里  isdraw表示是补货
					//row : 选择的行
					if(!isDraw ) {
						if(middleinsert) {
							setRow = row + middleInsertSkew;
							// The new row is a clone of the selected row, and setRow shifts the
							// rows below it down by one.
							appendEntryEntity(setRow);
							middleInsertSkew++;
						}else {
							// 默认在分录的最后新增行
							setRow = entryEntity.size();
							appendEntryEntity(setRow);
						}
						
						this.handleReturnDataInNewRow(view, returnFields, row, setRow, invacc);
					}else {
							if(middleinsert) {
							setRow = row + middleInsertSkew;
							appendEntryEntity(setRow);
							middleInsertSkew++;
							// Replenishment rows inserted in the middle carry over the selected
							// row's link entries.
							copyEntryRelation(setRow, chooseEntryLks);
						}else {
							// 默认在分录的最后新增行
							setRow = entryEntity.size();
							appendEntryEntity(setRow);
						}
						this.handleReturnDataInNewRow(view, returnFields, row, setRow, invacc);
						// 源单信息
						copySouceFiledsInfo(view, row, setRow);
					}
					pageCache.remove(INVENTORY_QUERY);
					//匹配不上的行保存下来，最后一起追加到目标分录上
					modelEntryEntity.add(entryEntity.get(setRow));
				}
			}
		}

		// 最后把部分单据需要更新的数量在行上更新
		if (billQtyGTInvQty && StringUtils.isNotBlank(billBaseQtyCol)) {
			// Remaining base demand after matching new rows consumed theirs, e.g. demand 10 with
			// new rows taking 4 and 0 leaves 6.
			BigDecimal remainBaseQty = billQtyMap.get(billBaseQtyCol);
			DynamicObject entry = entryEntity.get(row);
			entry.set(billBaseQtyCol, remainBaseQty);
			if (StringUtils.isNotBlank(baseUnitCol) && materialValue != null && unitValue != null
					&& StringUtils.isNotBlank(billQtyCol)) {
				DynamicObject baseUnit = entry.getDynamicObject(baseUnitCol);
				Object materialMasterId = materialValue.get(MASTERID);
				// The masterid property may hold either the id or the master object, so one level
				// is unwrapped.
				if (materialMasterId instanceof DynamicObject) {
					materialMasterId = ((DynamicObject) materialMasterId).get(MASTERID);
				}
				// Same base and row unit means the unit quantity equals the base quantity.
				// Otherwise it is the base quantity times the conversion rate, rounded to the
				// unit's precision, e.g. 6 at rate 0.5 gives 3.
				if (baseUnit.getPkValue().equals(unitValue.getPkValue())) {
					entry.set(billQtyCol, remainBaseQty);
				} else {
					BigDecimal unitRate = BillUnitHelper.getUnitRateConv((Long) materialMasterId,
							(Long) baseUnit.getPkValue(), (Long) unitValue.getPkValue(), unitCacheMap);
					BigDecimal remainQty = PrecisionAccountHelper.dealWithprecision(unitValue,
							remainBaseQty.multiply(unitRate));
					entry.set(billQtyCol, remainQty);
				}
			}
		}

		// Restores cell refresh suspended before the loop.
		entryGrid.setStopUpdateCell(false);
	}

	/**
	 * 追加分录行
	 * @param entityRow
	 */
	private void appendEntryEntity(int entityRow) {
		// Deep-clones the selected row and gives the clone a freshly generated id, so each new row
		// starts as a copy of the selection before inventory values overwrite it.
		CloneUtils cloneUtils = new CloneUtils(true, true);
		DynamicObject newEntry = (DynamicObject) cloneUtils.clone((IDataEntityBase) entryEntity.get(row));
		newEntry.set("id", ID.genLongId());
		entryEntity.add(entityRow, newEntry);
	}
	
	/**
	 * 反序列化动态类型
	 * @return 目标单据
	 */
	private DynamicObject deserializeDynamicFromStr(String targetBillEntityStr) {
		// The target bill arrives as a serialized string in mapparam and is rebuilt with
		// billtype's metadata; the first deserialized object is the bill.
		MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(billtype);
		Object[] targetBillEntity = DynamicObjectSerializeUtil.deserialize(targetBillEntityStr, dataEntityType);
		return (DynamicObject) targetBillEntity[0];
	}
	
	/**
	 * A record matches only if every match field agrees. An empty record value matches only an
	 * empty row value, and an empty row value accepts any record value. References are compared by
	 * primary key, and materials by master id so a material view still matches the record's
	 * material. Example: row material empty, warehouse W1; record warehouse W1 matches, W2 does
	 * not.
	 */
	private boolean isMatch(DynamicObject entry, DynamicObject invacc) {
		boolean isMatch = true;
		for (Map<String, Object> field : matchFields) {
			// 目标单据计算后的字段值
			String invaccKey = (String) field.get(KEY_METADATAKEY);
			Object invaccValue = invacc.get(invaccKey);

			// 当前key
			String currentKey =  getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
			Object currentValue = entry.get(currentKey);

			if (invaccValue == null || "".equals(invaccValue)) {
				if (currentValue == null || "".equals(currentValue)) {
					continue;
				} else {
					isMatch = false;
					break;
				}
			} else {
				if (currentValue == null || "".equals(currentValue)) {
					continue;
				}
				if (currentValue instanceof DynamicObject) {
					IDataEntityType invaccValueType = ((DynamicObject) invaccValue).getDataEntityType();
					if (BD_MATERIAL.equals(invaccValueType.getName())) {
						// The material master id is taken from the record's own material property,
						// not from the mapped key.
						DynamicObject materialInfo = invacc.getDynamicObject(MATERIAL);
						Object invAccMaterialMasterID = materialInfo.get(MASTERID);
						if (invAccMaterialMasterID instanceof DynamicObject) {
							invAccMaterialMasterID = ((DynamicObject) invAccMaterialMasterID).get(MASTERID);
						}
						Object billMaterialMasterId = ((DynamicObject) currentValue).get(MASTERID);
						if (billMaterialMasterId instanceof DynamicObject) {
							billMaterialMasterId = ((DynamicObject) billMaterialMasterId).get(MASTERID);
						}
						// Compares master ids after both sides have had one nesting level
						// unwrapped.
						if (billMaterialMasterId.equals(invAccMaterialMasterID)) {
							continue;
						}
					} else if (((DynamicObject) invaccValue).getPkValue()
							.equals(((DynamicObject) currentValue).getPkValue())) {
						continue;
					}
					isMatch = false;
					break;
				} else if (currentValue.equals(invaccValue)) {
					continue;
				}
				isMatch = false;
				break;
			}
		}
		return isMatch;
	}

	/***
	 * 初始化获取传递的回调参数
	 */
	@SuppressWarnings("unchecked")
	private void initControlParam(IFormView view, Map<String, Object> mapParam, DynamicObject[] invaccs) {

		// mapparam must hold settingparam, fielddata, targetBillType, targetBillEntity, row and
		// isDraw. The row, newdeal and isDraw values are unboxed, so each must be present.
		Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
		List<Map<String, Object>> fields = (List<Map<String, Object>>) mapParam.get("fielddata");
		appid = view.getModel().getDataEntityType().getAppId();

		billtype = (String) mapParam.get("targetBillType");

		entrykey = (String) settingParam.get("entrykey");
		operatekey = (String) settingParam.get("operatekey");
		// billtype and entrykey have to be set before this lookup and before deserialization,
		// which both use them.
		entrykey_lk = getLinkEntityKey();
		targetBillEntity = deserializeDynamicFromStr((String) mapParam.get("targetBillEntity"));
		this.entryEntity = targetBillEntity.getDynamicObjectCollection(entrykey);
		EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
		
		row = (Integer) mapParam.get("row");
		qtyRule = (String) settingParam.get("qtyrule");
		newDeal = (Boolean) settingParam.get("newdeal");
		isDraw = (Boolean) mapParam.get("isDraw");
		// 指定需要更新或需要匹配的字段
		if (fields != null) {

			// Mappings without a bill key are ignored. A mapping may be both update and match, and
			// returnFields is their union, used for new rows, while only updateFields applies to
			// the matched row.
			for (Map<String, Object> field : fields) {
				String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
				if (StringUtils.isNotBlank(currentKey)) {
					boolean isUpdateField = (boolean) field.get(KEY_UPDATE);
					boolean isMatchField = (boolean) field.get(KEY_MATCH);
					if (isUpdateField) {
						updateFields.add(field);
					}
					if (isMatchField) {
						matchFields.add(field);
					}
					if (isUpdateField || isMatchField) {
						returnFields.add(field);
					}
				}
			}
			
		}
		this.expandUpdateFields = (List<Map<String, String>>) mapParam.get("expandUpdateFields");
		// Null when material is not a match field, which turns off row-level matching in
		// dealInvData.
		this.materialCol = getBillMatKey(matchFields);// 不做多语言
		
		// Lot master file support: the lot id column comes from the bill's lot configuration, and
		// the record-to-lot-file map is built once. With a selected row, the service also returns
		// the row's lot return-field mapping. The full dotted column is passed to that service
		// before lotidCol is shortened.
		isUseLotMF = (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon","LotMainFileService", "isUseLotMainFile", new Object[] {});
		lotidCol = getLotidCol(targetBillEntity , updateFields);
		lotMainFileMap = Collections.emptyMap();
		if(isUseLotMF && lotidCol != null) {
			lotMainFileMap = getLotMainFileByInvaccs(invaccs);
			if(row > -1) {
				lotMainFileReturnParamMaps = (Map<String, String>) DispatchServiceHelper
						.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getReturnParamMapping",
							new Object[] { targetBillEntity, targetBillEntity.getDynamicObjectCollection(entrykey).get(row),
								lotidCol });
			}
			lotidCol = getPureKey(lotidCol);
		}		
		IDataEntityType dataEntityType = targetBillEntity.getDataEntityType();
		// Fields of the configured entry, taken from the bill type's entity map.
		allFields = ((EntityType) ((BillEntityType) dataEntityType).getAllEntities()
				.get(entrykey)).getFields();
		isContainLinetype = allFields.containsKey("linetype");
		isContainProductType = allFields.containsKey("producttype");
		defLinetypePK = BusinessDataServiceHelper.loadSingleFromCache("bd_linetype",
				new QFilter("number", "=", "010").toArray()).getPkValue();
		
		DynamicObjectCollection entryEntity = targetBillEntity.getDynamicObjectCollection(entrykey);
		// The selected row is read only when one is selected; otherwise entry stays null and the
		// row > -1 checks below skip it.
		DynamicObject entry = row > -1 ? entryEntity.get(row) : null;

		// 根据原来单据的数量判断新增行时是否要清零
		Map<String, String> qtyKeyMap = this.getBillQtyAndQty2ndKey(returnFields);
		String qtyUnit2ndCol = qtyKeyMap.get("qtyunit2nd");
		String qtyCol = qtyKeyMap.get("qty");
		if (StringUtils.isNotBlank(qtyUnit2ndCol) && StringUtils.isNotBlank(qtyCol) && row > -1) {
			// 原单据的辅数量
			BigDecimal pageQty2nd = entry.getBigDecimal(qtyUnit2ndCol);
			// 原单据的数量
			BigDecimal pageQty = (BigDecimal) entry.get(qtyCol);
			// 数量有值，但是辅数量没值，则不设置库存信息里回写的辅数量

			updateQty2ndZero = (pageQty != null) && (pageQty.compareTo(BigDecimal.ZERO) != 0)
					&& (pageQty2nd == null || pageQty2nd.compareTo(BigDecimal.ZERO) == 0);
		}

		unittran = (Boolean) settingParam.get("unittran");
		unitCol = getBillUnitKey((List<Map<String, Object>>) mapParam.get("fielddata"));// 不做多语言
		if (StringUtils.isNotBlank(materialCol) && row > -1) {
			materialValue = (DynamicObject) entry.get(materialCol);
		}
		if (StringUtils.isNotBlank(unitCol) && row > -1) {
			unitValue = (DynamicObject) entry.get(unitCol);
		}
		// 如果单位转换特性开启，且找不到物料或单位选择无效行
		if (unittran && (row == -1 || materialValue == null || unitValue == null)) {
			unittran = false;
		}
		
		middleinsert = (Boolean) settingParam.get("middleinsert");
		// Middle insertion needs an anchor row.
		if (row == -1) {
			middleinsert = false;
		}
		// Link entries are read before any row is inserted, while entry still points at the
		// selection.
		if (middleinsert && isDraw) {	//补货才查目标单
			chooseEntryLks = entry.getDynamicObjectCollection(entrykey_lk);
		}

		// 不允许修改的字段
		String entryNoUpdateFieldkey = (String) settingParam.get("entrynoupdatefieldkey");
		// The selected row stores its no-update field list as text, which is parsed into bill
		// column names skipped on update.
		if (StringUtils.isNotBlank(entryNoUpdateFieldkey) && row > -1) {
			String entryNoUpdateFieldValue = (String) entry.get(entryNoUpdateFieldkey);
			entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper
					.getNoUpdateFieldsList(entryNoUpdateFieldValue);
		}
		String invBaseQtyCol = null;
		if (row > -1) {
			// Seeds billQtyMap with the selected row's current quantities and records the base
			// quantity, unit quantity and base unit columns. If several mappings qualify, the last
			// one wins.
			for (Map<String, Object> field : updateFields) {
				String key = (String) field.get(KEY_METADATAKEY);// 不做多语言
				// 返回单据上的key
				String currentKey =  getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
				if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
					BigDecimal reqQty = (BigDecimal) entry.get(currentKey);
					billQtyMap.put(currentKey, reqQty);
				}
				if (StringUtils.isNotBlank(key) && BASEQTYFIELDS.contains(key)) {
					billBaseQtyCol = currentKey;
					invBaseQtyCol = key;
				}
				if (StringUtils.isNotBlank(key) && UNITQTYFIELDS.contains(key)) {
					billQtyCol = currentKey;
				}
				if (StringUtils.isNotBlank(key) && "baseunit".equals(key)) {
					baseUnitCol = currentKey;
				}
			}
		}
		BigDecimal invSumBaseQty = BigDecimal.ZERO;
		for(DynamicObject invAcc : invaccs) {
			// A record counts as matching only with a selection, all match fields agreeing and a
			// nonzero row quantity; a zero-quantity row matches nothing.
			boolean isMatch = row > -1 && isMatch(entry, invAcc);
			// 如果匹配的行数量为0，则不需要匹配
			if (row > -1) {
				BigDecimal pageQty = (BigDecimal) entry.get(qtyCol);
				if (pageQty == null || pageQty.compareTo(BigDecimal.ZERO) == 0) {
					isMatch = false;
				}
			}
			matchMap.put(invAcc.getLong("id"), isMatch);
			//参照数量规则时，累计匹配的库存基本数量
			if ("reqqty".equals(qtyRule) && row > -1 && isMatch // 限定数量
					&& StringUtils.isNotBlank(invBaseQtyCol) && StringUtils.isNotBlank(billBaseQtyCol)) {
				BigDecimal invBaseQty = invAcc.getBigDecimal(invBaseQtyCol);
				invSumBaseQty = invSumBaseQty.add(invBaseQty);
			}
		}
		billQtyGTInvQty = false;
		// With demand 10 against matching stock 8, billQtyGTInvQty becomes true.
		if ("reqqty".equals(qtyRule) && row > -1 && StringUtils.isNotBlank(billBaseQtyCol)) {
			BigDecimal billBaseQty = (BigDecimal) billQtyMap.get(billBaseQtyCol);
			if (billBaseQty.compareTo(invSumBaseQty) > 0) {
				billQtyGTInvQty = true;
			}
		}
	}
	
	/**
	 * Keeps the part after the last dot, e.g. "entryentity.material" becomes "material"; keys
	 * without a dot are returned unchanged.
	 */
	private String getPureKey(String currentKey) {
		if (currentKey.lastIndexOf('.') != -1) {
			return currentKey.substring(currentKey.lastIndexOf('.') + 1);
		}
		return currentKey;
	}

	/**
	 * Returns the bill column of the first match mapping whose inventory key is material, or null.
	 */
	private String getBillMatKey(List<Map<String, Object>> matchFields) {
		for (Map<String, Object> field : matchFields) {
			String key = (String) field.get(KEY_METADATAKEY);
			if (key.equals(MATERIAL)) {// 不做多语言
				// 返回单据上的key
				String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
				return currentKey;
			}
		}
		return null;
	}

	/**
	 * Maps "qty" and "qtyunit2nd" to bill columns. Available and on-hand keys share a slot, so the
	 * later mapping overwrites the earlier one.
	 */
	private Map<String, String> getBillQtyAndQty2ndKey(List<Map<String, Object>> matchFields) {
		Map<String, String> keyMap = new HashMap<>();
		for (Map<String, Object> field : matchFields) {
			String key = (String) field.get(KEY_METADATAKEY);// 不做多语言
			// 返回单据上的key
			String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
			if ("avbqty".equals(key) || "qty".equals(key)) {
				keyMap.put("qty", currentKey);
			}
			if ("avbqty2nd".equals(key) || "qty2nd".equals(key)) {
				keyMap.put("qtyunit2nd", currentKey);
			}
		}
		return keyMap;
	}

	/**
	 * At its call site this receives the full fielddata list and returns the bill column mapped
	 * from the inventory unit, or null.
	 */
	private String getBillUnitKey(List<Map<String, Object>> updateFields) {
		if (updateFields != null) {
			for (Map<String, Object> field : updateFields) {
				String key = (String) field.get(KEY_METADATAKEY);// 不做多语言
				if (key.equals("unit")) {
					// 返回单据上的key
					String currentKey = getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
					return currentKey;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the bill field references bd_material directly, so the record's material
	 * is used as is. Otherwise it loads the material view type the bill field uses for the same
	 * master material, scoped by organization.
	 */
	private DynamicObject getMaterialStrategy(String currentKey, DynamicObject invacc) {
		IDataEntityType strategyType = ((MaterielProp) MetadataServiceHelper.getDataEntityType(billtype)
				.getAllFields().get(currentKey)).getComplexType();
		String materialStrategy = strategyType.getName();
		if (materialStrategy.equals(BD_MATERIAL)) {
			return null;
		}

		DynamicObject material = invacc.getDynamicObject(MATERIAL);
		DynamicObject accOrg = invacc.getDynamicObject("org");
		String materialName = material.getLocaleString("name").getLocaleValue();
		String materialStrategyname = strategyType.getDisplayName().getLocaleValue();

		long orgId;
		String orgName;
		// Inventory-info views use the record's organization; other views use the bill's org,
		// which must be set.
		if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {
			orgId = Long.parseLong(accOrg.getPkValue().toString());
			orgName = accOrg.getLocaleString("name").getLocaleValue();
		} else {
			DynamicObject orgDyc = (DynamicObject) targetBillEntity.get("org");
			if (orgDyc == null) {
				throw new KDBizException(
						ResManager.loadKDString("主业务组织不能为空。", "InventoryQuery_2", "bos-ext-scmc", new Object[0]));
			}
			orgId = Long.parseLong(orgDyc.getPkValue().toString());
			orgName = orgDyc.getLocaleString("name").getLocaleValue();
		}
		QFilter qFilter = new QFilter("masterid.id", "=", material.getPkValue());
		material = getMaterialStrategyDyc(qFilter, orgId, materialStrategy, orgName, materialName, materialStrategyname);

		return material;

	}

	private DynamicObject getMaterialStrategyDyc(QFilter qFilter, long orgId, String materialFormId, String orgName,
			String materialName, String strategyName) {
		// Adds the base-data visibility filter for the organization, then loads from cache; a
		// missing view throws a localized message naming the organization, material and view type.
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter(materialFormId, orgId));
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialFormId, new QFilter[] { qFilter });

		if (material == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("请维护【%s】下【%s】的%s。", "InventoryQuery_0", "bos-ext-scmc", new Object[0]),
							orgName, materialName, strategyName));
		}

		return material;

	}
	
	/**
	 * Records without a lot number are skipped. The rest are left-joined to bd_lot by number
	 * within the configured master file type, with extra join keys chosen by the uniqueness
	 * control. When several lot files match one record, the last row read wins.
	 */
	private Map<Long,Long> getLotMainFileByInvaccs(DynamicObject[] invaccs) {
		Map<Long,Long> map = new HashMap<Long,Long>(invaccs.length);
		//过滤批号的数据，id,物料id,组织id,批号
		RowMeta billentryRowMeta = new RowMeta(new Field[] {
			new Field("id", DataType.LongType),
			new Field("matPK", DataType.LongType),
			new Field("orgId", DataType.LongType),
			new Field("lotnum", DataType.StringType)
		});
				
		DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);	    
		Set<String> lotnums = new HashSet<String>(invaccs.length);
		//数组数据转换为dataset
		for (DynamicObject invacc : invaccs) {
			String lotnum = invacc.getString("lotnum");
			if(lotnum==null || lotnum.isEmpty()) {
				continue;
			}
			Object orgId = invacc.getDynamicObject("org").getPkValue();
			Object matPK = invacc.getDynamicObject("material").getPkValue();
			Object id = invacc.getPkValue();
			lotnums.add(lotnum);
			billentryDsBuilder.append(new Object[]{id,matPK,orgId,lotnum});
		}
		if(!lotnums.isEmpty()) {
			DataSet billentryDataSet = billentryDsBuilder.build();
			// lottypeid is set by getLotidCol, which runs before this query in initControlParam.
			DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lot",
		    		"id as mainfileid,number as mflotnumber, material as mfmaterialid,createorg as mfinvorg", 
		    		new QFilter("number", "in", lotnums).and("masterfiletype", "=", lottypeid).toArray(),"");
			JoinDataSet tempDataSet = billentryDataSet.leftJoin(lotMainFileDataSet).on("lotnum", "mflotnumber");
			
			// 0编码、1名称、2（物料）编码+名称、3编码+工厂、4编码+（物料）+工厂
			Integer unqCtrl = (Integer) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
					"LotMainFileService", "getUnqctrl", new Object[] {});
			if (unqCtrl == 2 || unqCtrl == 4) {
				tempDataSet.on("matPK", "mfmaterialid");
			}
			// 0 编码、1名称、2（物料）编码+名称、3编码+工厂、4编码+（物料）+工厂
			if (unqCtrl == 3 || unqCtrl == 4) {
				tempDataSet.on("orgId", "mfinvorg");
			}
			DataSet billLotRelWithMatDataSet = tempDataSet.select(billentryDataSet.getRowMeta().getFieldNames(),
					lotMainFileDataSet.getRowMeta().getFieldNames())
					.finish();
			while (billLotRelWithMatDataSet.hasNext()) {
				Row row = billLotRelWithMatDataSet.next();
				map.put(row.getLong("id"), row.getLong("mainfileid"));
			}
		}
		return map;
	}

	/**
	 * Returns the first entry index whose material is empty, skipping kit parent and kit child
	 * rows, or -1 when there is none.
	 */
	private int getNullRow(String matKey) {
		DynamicObjectCollection entryCols = targetBillEntity.getDynamicObjectCollection(entrykey);
		if (entrykey == null) {
			return -1;
		}
		if (entryCols == null || entryCols.size() == 0) {
			return -1;
		}

		for (int i = 0; i < entryCols.size(); i++) {
			
			if ((entryCols.get(i)).getDynamicObject(matKey) == null) {
				if (isContainProductType) {
					String productType = (entryCols.get(i)).getString("producttype");
					if ("kitparent".equals(productType) || "kitchild".equals(productType)) {
						continue;
					}
				}
				return i;
			}
		}
		return -1;
	}

	/**
	 * 设置默认行类型
	 * 
	 * @param model
	 * @param row
	 */
	private void setLineType(IDataModel model, int row) {
		if (isContainLinetype) {
			model.beginInit();
			model.setValue("linetype", defLinetypePK, row);
			model.endInit();
		}
	}
	
	/**
	 * Finds the update mapping for lotnum, asks the lot service for the bill's lot configuration
	 * and uses the first returned one. As a side effect it stores that configuration's master file
	 * type in lottypeid.
	 */
	private String getLotidCol(DynamicObject targetBillEntity, List<Map<String, Object>> updateFields) {
		
		if (!isUseLotMF) {
			return null;
		}
		
		String lotnumKey = null;
		for (Map<String, Object> field : updateFields) { // 查找批号对应的单据字段
			String key = (String) field.get(KEY_METADATAKEY);
			if ("lotnum".equals(key)) {
				lotnumKey = (String) field.get(KEY_CURRENTMETADATAKEY);
				break;
			}
		}
		if (lotnumKey != null) {
			DynamicObject bill = targetBillEntity;
			@SuppressWarnings("unchecked")
            Set<DynamicObject> lotCfgs = (Set<DynamicObject>) DispatchServiceHelper
					.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
							"getLotMainFileBillConfigByBillAndLotNum",
							new Object[] { billtype, entrykey, bill, lotnumKey });
			if (lotCfgs == null || lotCfgs.size() == 0) {
				return null;
			}
			DynamicObject lotCfg = new ArrayList<>(lotCfgs).get(0);
			String lotidCol = lotCfg.getString("lotidfield");
			lottypeid = lotCfg.getDynamicObject("masterfiletype").getLong("id");
			return lotidCol;
		} else {
			return null;//不存在批号字段
		}
	}
	
	/**
	 * Writes the record's lot master file id into the lot id column, or 0 when no lot file was
	 * found.
	 */
	private void setLotIdValue(int row,Long invaccId) {
		if (lotidCol != null) {
			DynamicObjectCollection entryEntity = targetBillEntity.getDynamicObjectCollection(entrykey);
			DynamicObject entry = entryEntity.get(row);
			Long lotid = lotMainFileMap.getOrDefault(invaccId, 0L);
			entry.set(lotidCol, lotid);
		}
	}
	
	/**
	 * @param selectRow 匹配行
	 * @param newRow 新增行
	 * @param materialSame 两行物料相同
	 */
	private void setNotAccFields(DynamicObject targetBillEntity,List<Map<String, Object>> returnFields, int selectRow, int newRow,
			boolean materialSame) {
		if (selectRow <= -1 || !materialSame) {
			return;
		}
		Set<String> entryFillFields = new HashSet<>(returnFields.size());
		for (Map<String, Object> field : returnFields) {
			String currentKey = (String) field.get(KEY_CURRENTMETADATAKEY);
			currentKey = getPureKey(currentKey);
			entryFillFields.add(currentKey);
		}
		if (lotidCol != null) {
			entryFillFields.add(lotidCol);
			for(String lotMainFileReturnField : lotMainFileReturnParamMaps.values()) {
				entryFillFields.add(getPureKey(lotMainFileReturnField));
			}
		}
		
		DynamicObjectCollection entryEntity = targetBillEntity.getDynamicObjectCollection(entrykey);
		DynamicObject entry = entryEntity.get(selectRow);

		for (Map.Entry<String, IDataEntityProperty> entryField : allFields.entrySet()) {
			String field = entryField.getKey();
			IFieldHandle fieldHandle = (IFieldHandle) entryField.getValue();
			boolean copyable = fieldHandle.isCopyable();
			// 未反馈字段，可copy字段，copy不回写字段
			if (!entryFillFields.contains(field) && copyable) {
				DynamicObject newEntry = entryEntity.get(newRow);
				newEntry.set(field, entry.get(field));
			}
		}
	}


	/***
	 * 处理匹配的返回的数据
	 * 
	 * @param view
	 * @param updateFields
	 * @param row
	 * @param invacc
	 */
	private void handleReturnDataInMatchedRow(IFormView view, List<Map<String, Object>> updateFields, int row,
			DynamicObject invacc) {

		// Updates the selected row from one record. For each update field not on the no-update
		// list, quantities follow the quantity rule, the material is set directly and other values
		// are copied into the column and its optional returncol.
		DynamicObject entry = entryEntity.get(row);

		if (this.row == -1) {
		}
		
		Map<String,BigDecimal> avbQtyMap = new HashMap<String,BigDecimal>(3);
		Map<String,BigDecimal> qtyMap = new HashMap<String,BigDecimal>(3);
		Map<String,String> invQtyMap = new HashMap<String,String>(9);
		Long materialmasterid= 0L;
		for (Map<String, Object> field : updateFields) {
			String key = (String) field.get(KEY_METADATAKEY);// 不做多语言
			// 返回控件上的key
			String currentKey =  getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
			// 返回单据上的key
			String returnKey = (String) field.get(KEY_RETURNCL);
			if(StringUtils.isNotEmpty(returnKey)) {
				returnKey =
						getPureKey((String) field.get(KEY_RETURNCL));
		   }
			if (entryNoUpdateFieldValueList.contains(currentKey)) {
				continue;
			}

			 // 可更新数量字段集合
			if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
				BigDecimal reqqty = entry.getBigDecimal(currentKey);
				BigDecimal proqty = (BigDecimal) invacc.get(key);
				// 单位转换
				if (unittran && UNITQTYFIELDS.contains(key)) {
					DynamicObject rowUnitValue = invacc.getDynamicObject("unit");
					BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
							(Long) rowUnitValue.getPkValue(), (Long) unitValue.getPkValue(), unitCacheMap);
					proqty = PrecisionAccountHelper.dealWithprecision(unitValue, proqty.multiply(unitRate));
				}

				BigDecimal value;
				// Example: demand 5 and stock 3 give 3, and demand 2 with stock 3 gives 2. Zero
				// demand or the proqty rule takes the stock quantity.
				if (!(reqqty == null || reqqty.compareTo(BigDecimal.ZERO) == 0) && !"proqty".equals(qtyRule)) {
					// 现需数量为0，或者存货规则为存货数量时，默认取存货数量
					// 现需数量不为0，且存货规则不为存货数量时，取现需和存货较小的那个
					value = reqqty.compareTo(proqty) > 0 ? proqty : reqqty;
				} else {
					value = proqty;
				}
				
				if (value.compareTo(BigDecimal.ZERO) > 0 || NEGATIVE_BILLS.contains(view.getEntityId())) {
					// Consumed demand is tracked per bill column, e.g. 5 minus 3 leaves 2 for
					// later rows.
					billQtyMap.put(currentKey, billQtyMap.getOrDefault(currentKey, BigDecimal.ZERO).subtract(value));
				}
				
				setModelValue(view, row, currentKey, value, key);
				if(StringUtils.isNotEmpty(returnKey)) {
					setModelValue(view, row, returnKey, value, key);
				}

				if(AVBFIELDS.contains(key)) {
					avbQtyMap.put(currentKey, value);
				}else if(QTYFIELDS.contains(key)) {
					qtyMap.put(currentKey, value);
				}
				invQtyMap.put(key, currentKey);
				continue;
			}
			
			// 字段是unit，同时单位换算特性打开
			if (unittran && ("unit".equals(key))) {
				continue;
			}
			
			Object accValue = invacc.get(key);
			if (accValue instanceof DynamicObject) {
				IDataEntityType accType = ((DynamicObject) accValue).getDataEntityType();
				if (BD_MATERIAL.equals(accType.getName())) {
					DynamicObject materialStrategy = getMaterialStrategy(currentKey, invacc);
					DynamicObject matPK = materialStrategy == null ? (DynamicObject) accValue : materialStrategy;
					entry.set(currentKey, matPK);	
					materialmasterid = ((DynamicObject) accValue).getLong("id");
					continue;
				}
			}
			
			setModelValue(view, row, currentKey, accValue, key);
			if(StringUtils.isNotEmpty(returnKey)) {
				setModelValue(view, row, returnKey, accValue, key);
			}
			if(isUseLotMF && "lotnum".equals(key)) {
				Long invaccId = invacc.getLong("id");
				this.setLotIdValue(row, invaccId);
			}
		}
		// Extra mapped fields and the second quantities are written only after all regular fields,
		// since the second quantities rely on the maps built in the loop.
		setExpandUpdateFields(view, row, invacc);
		
		// 数量 、 辅数量公式设置
		setBillQtyByDirFromQty(view, row, qtyMap, invQtyMap, "qty", "qty2nd");
		setBillQtyByDirFromQty(view, row, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");
		
		// 部分应用需要在行更新数据后，执行回调插件操作
		if(enableApps.contains(appid)) {
			// The same index is passed as both the selected and the target row because the row was
			// updated in place.
			DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "afterReturnRow", new Object[] {
					view, entrykey, row, row, operatekey });
		}
	}

	/***
	 * 处理新增行的返回数据
	 * 
	 * @param view
	 * @param returnFields
	 * @param selectRow
	 * @param newRow
	 * @param invacc
	 */
	private void handleReturnDataInNewRow(IFormView view, List<Map<String, Object>> returnFields, int selectRow,
			int newRow, DynamicObject invacc) {
		// Fills a cloned row from one record. The app hook runs before any field is written, and
		// afterReturnRow runs once everything, including copied selected-row fields, is set.
		DynamicObject entry = entryEntity.get(newRow);
		// 部分应用需要在新增行前，执行回调插件操作
		if (enableApps.contains(appid)) {
			DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "beforeCreateRow",
					new Object[] { view, entrykey, selectRow, newRow, operatekey });
		}
		// Matching records share the selected row's remaining demand; non-matching ones keep the
		// full stock quantity.
		boolean isMatch = matchMap.get(invacc.getLong("id"));
		boolean materialSame = false;
		
		Map<String,BigDecimal> avbQtyMap = new HashMap<String,BigDecimal>(3);
		Map<String,BigDecimal> qtyMap = new HashMap<String,BigDecimal>(3);
		Map<String,String> invQtyMap = new HashMap<String,String>(9);
		Long materialmasterid= 0L;
		
		for (Map<String, Object> field : returnFields) {
			String key = (String) field.get(KEY_METADATAKEY);																	// 不做多语言
			// 返回控件上的key
			String currentKey =  getPureKey((String) field.get(KEY_CURRENTMETADATAKEY));
			// 返回单据上的key
			String returnKey = (String) field.get(KEY_RETURNCL);
			if(StringUtils.isNotEmpty(returnKey)) {
				returnKey = getPureKey((String) field.get(KEY_RETURNCL));
			}
			Object accValue = invacc.get(key);
			if (accValue instanceof DynamicObject) {
				IDataEntityType accType = ((DynamicObject) accValue).getDataEntityType();
				if (BD_MATERIAL.equals(accType.getName())) {
					DynamicObject materialStrategy = getMaterialStrategy(currentKey, invacc);
					DynamicObject matPK = materialStrategy == null ? (DynamicObject) accValue : materialStrategy;
					//先清空再设置物料
					entry.set(currentKey, null);
					if (StringUtils.isNotEmpty(returnKey)) {
						entry.set(returnKey, null);
					}
					entry.set(currentKey, matPK);
					if(StringUtils.isNotEmpty(returnKey)) {
						entry.set(returnKey, matPK);
					}
					// materialSame gates unit replacement, unit conversion and copying of the
					// selected row's other fields.
					if (materialValue != null) {
						materialSame = matPK.getPkValue().equals(materialValue.getPkValue());
					}
					materialmasterid = ((DynamicObject) accValue).getLong("id");
					continue;
				}
			}

			// For the same material, the new row takes the selected row's unit, matching the
			// converted quantities below.
			if (unittran && materialSame && ("unit".equals(key))) {
				// 字段是unit，同时单位换算特性打开
				setModelValue(view, newRow, currentKey, unitValue, key);
				if(StringUtils.isNotEmpty(returnKey)) {
					setModelValue(view, newRow, returnKey, unitValue, key);
				}
				continue;
			}

			if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
				BigDecimal accBigDecimal = (BigDecimal) accValue;
				// 单位转换
				if (unittran && materialSame && UNITQTYFIELDS.contains(key)) {
					DynamicObject rowUnitValue = invacc.getDynamicObject("unit");
					BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
							(Long) rowUnitValue.getPkValue(), (Long) unitValue.getPkValue(), unitCacheMap);
					accBigDecimal = PrecisionAccountHelper.dealWithprecision(unitValue,
							accBigDecimal.multiply(unitRate));
				}
				BigDecimal qtyValue = accBigDecimal;
				if (isMatch) {
					// Remaining demand is floored at zero before use. With 2 left and stock 4 the
					// row gets 2 and leaves 0, so the next matching record gets 0 unless the rule
					// is proqty.
					BigDecimal reqQty = billQtyMap.get(currentKey);
					if (reqQty.compareTo(BigDecimal.ZERO) < 0) {
						reqQty = BigDecimal.ZERO;
					}
					if ("proqty".equals(qtyRule)) {
						qtyValue = accBigDecimal;
					} else {
						qtyValue = reqQty.compareTo(accBigDecimal) > 0 ? accBigDecimal : reqQty;
					}
					if (qtyValue.compareTo(BigDecimal.ZERO) > 0 || NEGATIVE_BILLS.contains(view.getEntityId())) {
						billQtyMap.put(currentKey, reqQty.subtract(qtyValue));
					}
				}

				if(AVBFIELDS.contains(key)) {
					avbQtyMap.put(currentKey, qtyValue);
				}else if(QTYFIELDS.contains(key)) {
					qtyMap.put(currentKey, qtyValue);
				}
				invQtyMap.put(key, currentKey);
				
				setModelValue(view, newRow, currentKey, qtyValue, key);
				if(StringUtils.isNotEmpty(returnKey)) {
					setModelValue(view, newRow, returnKey, qtyValue, key);
				}
				continue;
			}

			setModelValue(view, newRow, currentKey, accValue, key);
			if(StringUtils.isNotEmpty(returnKey)) {
				setModelValue(view, newRow, returnKey, accValue, key);
			}
			if(isUseLotMF&&"lotnum".equals(key)) {
				Long invaccId = invacc.getLong("id");
				this.setLotIdValue(newRow, invaccId);
			}
		}

		setNotAccFields(targetBillEntity, returnFields, selectRow, newRow, materialSame);
		setExpandUpdateFields(view, newRow, invacc);
		
		setBillQtyByDirFromQty(view, newRow, qtyMap, invQtyMap, "qty", "qty2nd");
		setBillQtyByDirFromQty(view, newRow, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");
		
		// 部分应用需要在新增行后，执行回调插件操作
		if (enableApps.contains(appid)) {
			DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "afterReturnRow",
					new Object[] { view, entrykey, selectRow, newRow, operatekey });
		}
	}

	/**
	 * Marks the new row as push-changed, then copies each source column that exists on the entry
	 * from the selected row and refreshes that cell.
	 */
	private void copySouceFiledsInfo(IFormView view, int currentRow, int newRow) {
		DynamicObject rowData = entryEntity.get(currentRow);
		DynamicObject newRowData = entryEntity.get(newRow);
		newRowData.getDataEntityState().setPushChanged(true);

		for (String key : SCMC_SOURCE_COLS) {
			if (allFields.containsKey(key)) {
				newRowData.set(key, rowData.get(key));
				view.updateView(key, newRow);
			}
		}
	}

	private void setBillQty(int row, Map<String,BigDecimal> qtyMap, Map<String,String> invQtyMap, String invQtyCol) {
		String invQtyBillCol = invQtyMap.get(invQtyCol);
		DynamicObject entry = entryEntity.get(row);
		if(invQtyBillCol != null) {
			entry.set(invQtyBillCol, BigDecimal.ONE.negate());
			entry.set(invQtyBillCol, qtyMap.get(invQtyBillCol));
		}
	}
	
	/***
	 * 设置数量根据主数量设置值
	 * 
	 * @param view      界面视图
	 * @param setRow    设置行
	 * @param qtyMap    现存量中设置的数量
	 * @param invQtyMap 现存量与单据字段映射
	 * @param qtyCol    现存量的数量字段
	 * @param qty2ndCol 现存量的辅数量字段
	 */
	private void setBillQtyByDirFromQty(IFormView view, int setRow, Map<String, BigDecimal> qtyMap,
			Map<String, String> invQtyMap, String qtyCol, String qty2ndCol) {
		// Writes the collected second quantity, floored at zero, or zero when updateQty2ndZero is
		// set. Nothing happens when no second quantity was mapped.
		String qty2ndBillCol = invQtyMap.get(qty2ndCol);
		// 库存信息未回写辅数量
		if (qty2ndBillCol == null) {
			return;
		}

		if (updateQty2ndZero) {
			setModelValue(view, setRow, qty2ndBillCol, BigDecimal.ZERO, qty2ndCol);
		} else if (qty2ndBillCol != null) {
			BigDecimal avbqty2ndValue = (qtyMap.get(qty2ndBillCol)).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qtyMap.get(qty2ndBillCol);

			setModelValue(view, setRow, qty2ndBillCol, avbqty2ndValue, qty2ndCol);
		}
	}
	
	/**
	 * Returns the name of the link entity whose parent is the configured entry, or an empty string
	 * when there is none.
	 */
	private String  getLinkEntityKey() {
		MainEntityType mainType = (MainEntityType)EntityMetadataCache.getDataEntityType(billtype);
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		for(EntityType entity : allEntities.values()) {
			if(entity instanceof LinkEntryType && entrykey.equals(entity.getParent().getName())) {
				return entity.getName();
			}
		}
		return "";
	}
	
	private DynamicObjectCollection getSrcRowRelation(IDataModel model) {
		DynamicObjectCollection entrys = model.getEntryEntity(entrykey);
		DynamicObject selectedEntry = entrys.get(row);
		return selectedEntry.getDynamicObjectCollection(entrykey_lk);
	}
	
	/**
	 * Builds fresh link rows of the same type carrying the seq and the three link id columns, so
	 * the new row keeps the selected row's source links.
	 */
	private void copyEntryRelation(int setRow,DynamicObjectCollection srcEntryLks) {
		if(srcEntryLks==null || srcEntryLks.isEmpty()) {
			return;
		}
		DynamicObject entry = targetBillEntity.getDynamicObjectCollection(entrykey).get(setRow);
		DynamicObjectCollection newEntryLk = entry.getDynamicObjectCollection(entrykey_lk) ;
		for (DynamicObject srcEntryLk : srcEntryLks) {
			DynamicObject newLk = new DynamicObject(srcEntryLk.getDynamicObjectType());
			newLk.set("seq", srcEntryLk.get("seq"));
			newLk.set(entrykey_lk+"_stableid", srcEntryLk.get(entrykey_lk+"_stableid"));
			newLk.set(entrykey_lk+ "_sbillid", srcEntryLk.get(entrykey_lk+ "_sbillid"));
			newLk.set(entrykey_lk+ "_sid", srcEntryLk.get(entrykey_lk+ "_sid"));
			newEntryLk.add(newLk);
		}
	}
	/**
	 * Only "acc" and "fix" types are handled; other types are ignored. Keys are shortened to their
	 * last segment.
	 */
	private void setExpandUpdateFields(IFormView view, int row, DynamicObject  invacc) {
		for(Map<String,String> field : expandUpdateFields) {
			String currentkey = field.get(EXPANDUPDATE_KEY);// 不做多语言,返回单据key
			String type = field.get(EXPANDUPDATE_TYPE);
			String formula = field.get(EXPANDUPDATE_FORMULA);
			switch (type) {
			case EXPANDUPDATE_ACC: {
				Object value = invacc.get(formula);
				setModelValue(view, row, getPureKey(currentkey), value, formula);
				break;
			}
			case EXPANDUPDATE_FIX: {
				setModelValue(view, row, getPureKey(currentkey), formula, null);
				break;
			}
			}
		}
	}
	/**
	 * Writes into the deserialized bill entry, not the form model, and clamps a negative
	 * BigDecimal to zero, e.g. -3 becomes 0.
	 */
	private void setModelValue(IFormView view, int row, String currentKey, Object value, String invaccCol) {
		DynamicObjectCollection entryEntity = targetBillEntity.getDynamicObjectCollection(entrykey);
		DynamicObject entry = entryEntity.get(row);
		entry.set(currentKey, value);
		if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) < 0) {
			entry.set(currentKey, BigDecimal.ZERO);
		}
	}

	private boolean isFireEventAfterAddRow() {
		return false;
	}
	
	private void mergeReverseQty(Long[] invAccIdArr, DynamicObject[] invaccs) {
		if (invAccIdArr == null || invAccIdArr.length == 0 || invaccs == null || invaccs.length == 0) {
			return;
		}
		if (!getScmParam()) {
			return;
		}
		QFilter spFilter = new QFilter("invid", "in", invAccIdArr);
		DataSet spReserveDataSet = QueryServiceHelper.queryDataSet("InventoryQueryCallBack",
				"msmod_reserve_bal_sp", "invid,baseqty as lockbaseqty,qty as lockqty,qty2nd as lockqty2nd",
				spFilter.toArray(), null);
		if (!spReserveDataSet.hasNext()) {
			return;
		}
		spReserveDataSet = spReserveDataSet.groupBy(new String[] {"invid"}).sum("lockbaseqty")
				.sum("lockqty").sum("lockqty2nd").finish();
		while (spReserveDataSet.hasNext()) {
			Row spReserveData = spReserveDataSet.next();
			for (DynamicObject invAcc : invaccs) {
				if (!spReserveData.getLong("invid").equals(invAcc.getLong("id"))) {
					continue;
				}
				this.addSpQty(invAcc, spReserveData, "lockqty");
				this.addSpQty(invAcc, spReserveData, "lockbaseqty");
				this.addSpQty(invAcc, spReserveData, "lockqty2nd");
				break;
			}
		}
	}

	private void addSpQty(DynamicObject invAcc, Row row, String key) {
		BigDecimal lockQty = invAcc.getBigDecimal(key);
		BigDecimal lockQtySp = row.getBigDecimal(key);
		invAcc.set(key, lockQty.add(lockQtySp));
	}

	private boolean getScmParam() {
		QFilter qFilter = new QFilter("number", "=", "INV0007");
		DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "enable", qFilter.toArray());
		if (scmParam == null) {
			return false;
		}
		return scmParam.getBoolean("enable");
	}

}
