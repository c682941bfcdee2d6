/*
 * Splits the converted target bills so that each expense-list row tied to a source entry lands on
 * its own target entry. Bills are grouped by the conversion rule's group fields, the supplier, the
 * currency and the tax flag. afterGetSourceData records source rows by entry id and loads the
 * expense rows keyed by the source entry they name. afterCreateTarget gives every target bill and
 * entry a fresh id, so later steps can key on them. afterFieldMapping then clones bills or entries
 * per expense group, links each new row back to its source entry, passes it to the subclass's
 * fillExpenseData, and drops every entry that no step recorded.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.lang3.StringUtils;

/**
 *费用清单带入基类，对单行拆单
 */
public abstract class AbstractInvToApCarryExpenseConvertPlugin extends AbstractConvertPlugIn {

	private static final Log log = LogFactory.getLog(AbstractInvToApCarryExpenseConvertPlugin.class);

	/**
	 * Source entry id to its source row, filled in afterGetSourceData and read when building group
	 * keys and link rows.
	 */
	private Map<Long, DynamicObject> srcMap = new HashMap<>(4);
	/**
	 * Source entry id to the expense-list rows that name it in r_bizentryid, kept as a set per key
	 * so the same row appears once. It stays empty when no expense bill exists, and then
	 * afterFieldMapping skips the split.
	 */
	private MultiValuedMap<Long, DynamicObject> srcExpenseMap = new HashSetValuedHashMap<Long, DynamicObject>(4);
	/**
	 * Tax rate records keyed by primary key, replaced by loadTaxRateMap before any fillExpenseData
	 * call, so subclasses find it filled there.
	 */
	protected Map<Object, DynamicObject> taxRateMap = new HashMap<>(4);

	/**
	 * The entry id is needed in every later step, because srcMap, the expense lookup and the
	 * target-to-source map are all keyed by it.
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// 寻找关联分录字段
		e.addSrcField("billentry.id");
	}

	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);
		List<DynamicObject> sourceRows = e.getSourceRows();
		if (sourceRows.isEmpty()) {
			return;
		}
		// 筛选出有启用费用清单的入库单
		Set<Long> srcBillIds = new HashSet<>(4);
		// Each row is one source entry; its bill id goes into the expense lookup and the row is
		// remembered under its entry id.
		for (DynamicObject sourceRow : sourceRows) {
			srcBillIds.add(sourceRow.getLong("id"));
			Long srcEntryId = (Long) ((DynamicProperty) (e.getFldProperties().get("billentry.id"))).getValue(sourceRow);
			srcMap.put(srcEntryId, sourceRow);
		}
		// Expense bills for all collected source bills are fetched in one call.
		Map<Long, DynamicObject> expenseMap = ExpenseBillHelper.getExpenseByBillIds(srcBillIds);

		// 没有费用清单，则不处理
		if (null == expenseMap || expenseMap.isEmpty()) {
			return;
		}
		// 做一个源单分录id与费用清单分录map对照
		srcExpenseMap = getSrcExpenseMap(expenseMap.values());

		RequestContext requestContext = RequestContext.get();
		if (null != requestContext
				&& StringUtils.contains(requestContext.getQueryString(), "botp_convertop")) {
			// 按照下推的系统约定来执行
			return;
		}
		// Removing through the iterator shrinks the list the framework goes on to convert, so
		// source entries without expense rows produce no target entries.
		Iterator<DynamicObject> iterator = sourceRows.iterator();
		while (iterator.hasNext()) {
			DynamicObject entryRow = iterator.next();
			Long srcEntryId = (Long) ((DynamicProperty) (e.getFldProperties().get("billentry.id"))).getValue(entryRow);
			if (!srcExpenseMap.containsKey(srcEntryId)) {
				iterator.remove();
			}
		}
	}

	@Override
	public void afterCreateTarget(AfterCreateTargetEventArgs e) {
		super.afterCreateTarget(e);
		// Ids are set here, before field mapping, because doAfterFieldMapping and
		// getTgtSrcEntryMap key target bills and entries by them.
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] extBillEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		ExtendedDataEntity[] extEntryEntities = e.getTargetExtDataEntitySet().FindByEntityKey(getEntryName());
		// 目标单据ID和目标单据分录ID总计
		int idSize = extBillEntities.length + extEntryEntities.length;
		// One batch of ids is handed out in order, each bill and then its entries; two bills with
		// three entries each take ids 0 to 7.
		long[] newIds = DB.genGlobalLongIds(idSize);
		int idx = 0;
		for (ExtendedDataEntity extendedDataEntity : extBillEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			bill.set("id", newIds[idx++]);
			DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(getEntryName());
			for (DynamicObject entryRow : entryRows) {
				entryRow.set("id", newIds[idx++]);
			}
		}
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
		// With no expense rows the mapped bills are left as the framework built them.
		if (srcExpenseMap.isEmpty()) {
			log.info("没有费用清单，不需要执行分单赋值逻辑");
			return;
		}
		try {
			doAfterFieldMapping(e);
		} catch (Exception err) {
			// Any failure while splitting is logged and rethrown, so the conversion stops instead of
			// going on with partly split target bills.
			log.error("单据转换失败：", err);
			throw err;
		}
	}

	private void doAfterFieldMapping(AfterFieldMappingEventArgs e) {
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		// 获取下游单据和上游单据分录映射关系
		MultiValuedMap<Long, Long> tgtSrcMap = getTgtSrcEntryMap(e);
		// 获取下游单据分录和费用清单关系
		MultiValuedMap<Long, DynamicObject> targetExpenseMap = getTargetExpenseMap(srcExpenseMap, tgtSrcMap);
		// 加载增值税缓存数据
		this.loadTaxRateMap();

		String targetEntityKey = this.getTgtMainType().getName();

		ExtendedDataEntity[] targetDataList = targetExtDataEntitySet.FindByEntityKey(targetEntityKey);
		// A split can use up to two ids per expense row of a target entry, one for a cloned bill
		// and one for its entry. The id pool is sized to that upper bound.
		long[] newIds = DB.genGlobalLongIds(targetExpenseMap.values().size() * 2);
		int idx = 0;
		// Bills cloned for new groups, added to the target set only after the loop.
		List<ExtendedDataEntity> dataEntityList = new ArrayList<>(4);
		// Group key to the bill that collects that group; HashMap compares the keys by content, so
		// equal values reach the same bill.
		Map<Map<String, Object>, DynamicObject> splitBillMap = new HashMap<>(4);
		// Every (bill id, entry id) pair that must survive, since removeInvalidationData deletes
		// all other target entries. A bill id that is already present also means the original bill
		// is taken, which sends later groups to the clone branch.
		MultiValuedMap<Long, Long> validateTargetBillIds = new HashSetValuedHashMap<>(targetDataList.length);
		// Example: bill B has entry r0 without expenses and r1 with expenses from suppliers S1 and
		// S2. r0 records (B, r0); S1 finds B recorded and clones B into B1 holding a new r1; S2
		// does the same into B2. B then keeps only r0, because (B, r1) is never recorded.
		for (ExtendedDataEntity targetData : targetDataList) {
			DynamicObject targetBill = targetData.getDataEntity();
			DynamicObjectCollection targetEntryRows = targetBill.getDynamicObjectCollection(getEntryName());
			// rowIdx is reused inside clones: a clone copies all rows in the same order, so its
			// row at rowIdx is the copy of this entry.
			for (int rowIdx = 0, length = targetEntryRows.size(); rowIdx < length; rowIdx++) {
				DynamicObject targetEntryRow = targetEntryRows.get(rowIdx);
				Long targetEntryId = targetEntryRow.getLong("id");
				Collection<DynamicObject> expenseList = targetExpenseMap.get(targetEntryId);
				if (null == expenseList || expenseList.isEmpty()) {
					// 没有费用清单数据，先记录
					validateTargetBillIds.put(targetBill.getLong("id"), targetEntryId);
					continue;
				}
				for (DynamicObject expense : expenseList) {
					DynamicObject splitBillEntry;
					Long targetBillId = targetBill.getLong("id");
					Map<String, Object> groupKey = this.buildGroupKey(e, expense);
					// The bill id keeps a group from spanning different target bills.
					groupKey.put("billid", targetBillId);
					// 存在相同的单据，取出已经生成的单据赋值后再加入集合中，循环完成后将集合追加到BillDataList中
					if (splitBillMap.containsKey(groupKey)) {
						DynamicObject bill = splitBillMap.get(groupKey);
						DynamicObjectCollection collection = bill.getDynamicObjectCollection(getEntryName());
						DynamicObject row = collection.get(rowIdx);
						// The row at rowIdx of the group's bill is copied and appended, so each
						// expense row gets its own entry even when several rows share one group.
						splitBillEntry = (DynamicObject) new CloneUtils(false, true).clone(row);
						splitBillEntry.set("id", newIds[idx++]);
						collection.add(splitBillEntry);
						this.buildEntryLink(splitBillEntry, expense);
					} else if (validateTargetBillIds.containsKey(targetBillId)) {
						// 复制头和行
						DynamicObject splitBill = (DynamicObject) new CloneUtils(false, true).clone(targetBill);
						// The clone keeps every entry under its old id; only the row at rowIdx
						// gets a new id and is recorded below, so removeInvalidationData later
						// drops the others.
						splitBill.set("id", newIds[idx++]);
						DynamicObjectCollection collection = splitBill.getDynamicObjectCollection(getEntryName());
						DynamicObject newSplitBill = collection.get(rowIdx);
						newSplitBill.set("id", newIds[idx++]);
						splitBillEntry = newSplitBill;
						this.buildEntryLink(splitBillEntry, expense);
						splitBillMap.put(groupKey, splitBill);
						dataEntityList.add(new ExtendedDataEntity(splitBill, dataEntityList.size(), 0));
					} else {
						// 没有费用清单，现在需要添加费用清单
						splitBillEntry = targetEntryRow;
						// The first group met on a bill with nothing recorded reuses the original
						// bill and entry, and takes no new ids.
						splitBillMap.put(groupKey, targetBill);
					}
					// The parent is the bill now holding the row, original or clone, so the
					// recorded pair matches what removeInvalidationData checks.
					Long bid = ((DynamicObject) splitBillEntry.getParent()).getLong("id");
					Long eid = splitBillEntry.getLong("id");
					validateTargetBillIds.put(bid, eid);
					// 复制数据
					this.fillExpenseData(splitBillEntry, expense);
				}
			}
		}
		if (!dataEntityList.isEmpty()) {
			targetExtDataEntitySet.AddExtendedDataEntities(targetEntityKey, dataEntityList);
		}
		// 移除没有数据的数据
		this.removeInvalidationData(targetExtDataEntitySet, validateTargetBillIds);
	}

	/**
	 * Tax rate ids are gathered from all expense rows, not only from those mapped to target
	 * entries, and loaded from the cache with just the taxrate field. When no row has a rate, the
	 * previous map is kept.
	 */
	private void loadTaxRateMap() {
		if (srcExpenseMap.isEmpty()) {
			return;
		}
		Set<Object> ids = new HashSet<>(4);
		for (DynamicObject expenseEntryRow : srcExpenseMap.values()) {
			DynamicObject taxRateDym = expenseEntryRow.getDynamicObject("r_taxrate");
			if (null != taxRateDym) {
				ids.add(taxRateDym.getPkValue());
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("id", "in", ids);
		taxRateMap = BusinessDataServiceHelper
				.loadFromCache("bd_taxrate", "taxrate", filter.toArray());
	}

	/**
	 * Adds one row to the entry's "_lk" collection naming the source table, bill and entry of the
	 * expense, so a cloned row traces back to the entry its expense belongs to.
	 */
	private void buildEntryLink(DynamicObject splitBillEntry, DynamicObject expense) {
		Long srcEntryId = expense.getLong("r_bizentryid");
		DynamicObject srcDym = srcMap.get(srcEntryId);
		Long srcBillId = srcDym.getLong("id");
		String sourceBillType = this.getSrcMainType().getName();
		// 适配表引用
		Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(sourceBillType, "billentry").getTableId();
		String lkName = this.getEntryName() + "_lk";
		DynamicObjectCollection linkRows = (DynamicObjectCollection) splitBillEntry.get(lkName);
		DynamicObject linkRow = linkRows.addNew();
		linkRow.set(lkName + "_stableid", srcTableId);
		linkRow.set(lkName + "_sbillid", srcBillId);
		linkRow.set(lkName + "_sid", srcEntryId);
	}

	/**
	 * Clones are already in the set here, so they are filtered too; a row stays only if its (bill
	 * id, entry id) pair was recorded.
	 */
	private void removeInvalidationData(ExtendedDataEntitySet targetExtDataEntitySet, MultiValuedMap<Long, Long> validateTargetBillIds) {
		String targetEntityKey = this.getTgtMainType().getName();
		ExtendedDataEntity[] dataEntities = targetExtDataEntitySet.FindByEntityKey(targetEntityKey);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject targetBill = dataEntity.getDataEntity();
			Long billId = targetBill.getLong("id");
			DynamicObjectCollection rows = targetBill.getDynamicObjectCollection(this.getEntryName());
			Iterator<DynamicObject> iterator = rows.iterator();
			while (iterator.hasNext()) {
				DynamicObject row = iterator.next();
				Long entryId = row.getLong("id");
				if (!validateTargetBillIds.containsMapping(billId, entryId)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Joins the two maps through the source entry id, so a target entry merged from two source
	 * entries gets the expense rows of both.
	 */
	private MultiValuedMap<Long, DynamicObject> getTargetExpenseMap(MultiValuedMap<Long, DynamicObject> srcExpenseMap, MultiValuedMap<Long, Long> tgtSrcMap) {
		MultiValuedMap<Long, DynamicObject> targetExpenseMap = new HashSetValuedHashMap<>();

		for (Map.Entry<Long, Long> entry : tgtSrcMap.entries()) {
			Long targetEntryId = entry.getKey();
			Long srcEntryId = entry.getValue();
			Collection<DynamicObject> expenseList = srcExpenseMap.get(srcEntryId);
			if (null != expenseList) {
				targetExpenseMap.putAll(targetEntryId, expenseList);
			}
		}
		return targetExpenseMap;
	}

	private MultiValuedMap<Long, DynamicObject> getSrcExpenseMap(Collection<DynamicObject> expenseBillList) {
		MultiValuedMap<Long, DynamicObject> srcExpenseMap = new HashSetValuedHashMap<>(4);
		for (DynamicObject expenseBill : expenseBillList) {
			DynamicObjectCollection entryRows = expenseBill.getDynamicObjectCollection("rowexpenseentry");
			if (entryRows.isEmpty()) {
				continue;
			}
			for (DynamicObject entryRow : entryRows) {
				// Rows without r_bizentryid are skipped because they cannot be matched to a source
				// entry.
				Long srcEntryId = entryRow.getLong("r_bizentryid");
				if (null == srcEntryId) {
					continue;
				}
				srcExpenseMap.put(srcEntryId, entryRow);
			}
		}
		return srcExpenseMap;
	}

	private Map<String, Object> buildGroupKey(AfterFieldMappingEventArgs e, DynamicObject expenseEntry) {
		Map<String, Object> groupKey = new HashMap<>(4);

		Long srcEntryId = expenseEntry.getLong("r_bizentryid");
		DynamicObject srcEntry = srcMap.get(srcEntryId);
		// 按照设置的拆分字段，组成分组，取出值
		String groupByField = this.getRule().getGroupByPolicy().getGroupByField();
		// The group fields come from the conversion rule as a comma-separated list and are read
		// from the source entry through the query's field properties. If the source entry is
		// unknown or no field is set, only supplier, currency and tax flag split the bills.
		if (null != srcEntry && StringUtils.isNotBlank(groupByField)) {
			String[] fields = groupByField.split(",");
			for (String field : fields) {
				Object obj = ((DynamicProperty) (e.getFldProperties().get(field))).getValue(srcEntry);
				groupKey.put(field, obj);
			}
		}
		// 供应商
		Long orgId = expenseEntry.getLong("r_expssup.id");
		// 币别
		Long currencyId = expenseEntry.getLong("r_currency.id");
		// A missing currency counts as 0, so rows without a currency group together with rows
		// whose currency id is 0.
		if (null == currencyId) {
			currencyId = 0L;
		}
		// 是否含税
		Boolean isincludetax = expenseEntry.getBoolean("r_istax");
		// 供应商不同的，拆分
		groupKey.put("receivingsupplierid", orgId);
		// 币别不同的，拆分
		groupKey.put("currency", currencyId);
		// 含税不同的，拆分
		groupKey.put("isincludetax", isincludetax);
		return groupKey;
	}

	/**
	 * 填充费用清单数据
	 *
	 * @param splitBillEntry:
	 * @param expense:
	 * @return void
	 */
	protected abstract void fillExpenseData(DynamicObject splitBillEntry, DynamicObject expense);

	/**
	 * 获取当前转换的目标单分录和源单分录关系map，key是目标单分录，value是源单分录
	 *
	 * @param e:
	 * @return org.apache.commons.collections4.MultiValuedMap<java.lang.Long, java.lang.Long>
	 */
	private MultiValuedMap<Long, Long> getTgtSrcEntryMap(AfterFieldMappingEventArgs e) {
		// A target entry merged from several source entries keeps each of them, and a source
		// entry may stand behind several target entries.
		MultiValuedMap<Long, Long> entryIdMap = new HashSetValuedHashMap<>();
		ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
		// Target entries are found as their own extended entities, and each carries the source
		// rows it was built from under ConvertSource.
		ExtendedDataEntity[] targetEntryRows = dataEntitySet.FindByEntityKey(this.getEntryName());
		if (0 == targetEntryRows.length) {
			return entryIdMap;
		}
		for (ExtendedDataEntity targetEntryRow : targetEntryRows) {
			DynamicObject targetBillRow = targetEntryRow.getDataEntity();
			Long targetEntryId = (Long) targetBillRow.getPkValue();
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcEntryRows = (List<DynamicObject>) targetEntryRow.getValue("ConvertSource");
			if (null == srcEntryRows || srcEntryRows.isEmpty()) {
				continue;
			}
			for (DynamicObject srcRow : srcEntryRows) {
				Long srcEntryId = (Long) ((DynamicProperty) (e.getFldProperties().get("billentry.id"))).getValue(srcRow);
				entryIdMap.put(targetEntryId, srcEntryId);
			}
		}
		return entryIdMap;
	}

	/**
	 * 获取分录字段名称
	 *
	 * @return java.lang.String
	 */
	protected abstract String getEntryName();
}
