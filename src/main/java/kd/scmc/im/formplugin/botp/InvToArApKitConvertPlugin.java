/*
 * Caps the entries of receivable or payable bills pushed from outbound bills so a kit never
 * exceeds its parent's remaining pushable quantity. afterGetSourceData records source bill ids.
 * afterConvert reloads those bills, splits their entries into red and blue, caches one service
 * parameter and a pricing mode per kit parent entry, and calls the expandKitStructure service. It
 * then subtracts the already joined base quantity, converts the result to the entry unit, and
 * rewrites each target bill through setQtyPrice. Both callbacks do nothing when the kit parameter
 * KIT0001 is off, and the fields carry state from the first callback to the second.
 */
package kd.scmc.im.formplugin.botp;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 出库单下推应收/应付单时，按套件父件最大可下推数量调整目标分录的数量及价格
 */
public class InvToArApKitConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Maps a kit parent entry id to its pricing mode. cacheParam fills it, and setQtyPrice reads
	 * it to decide whether parent prices from the kit result apply. When a parent id repeats, the
	 * last mode written wins.
	 */
	private Map<Long, String> priceModelMap = new HashMap<>(16);

	/**
	 * Holds one map per kit parent source entry, with billEntity, billId, billEntryId and baseQty,
	 * passed as the only argument to expandKitStructure. When it is empty, afterConvert leaves the
	 * targets untouched.
	 */
	private List<Map<String, Object>> parameters = new ArrayList<>(16);

	/**
	 * Filled in afterGetSourceData and used by afterConvert and removeSamePid as the id filter, so
	 * afterGetSourceData must run first.
	 */
	private Set<Long> srcBillIds = new HashSet<>(16);

	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		// 判断套件功能是否开启
		boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
		if (!enableKitSale) {
			return;
		}
		List<DynamicObject> sourceRows = e.getSourceRows();
		for (DynamicObject sourceRow : sourceRows) {
			srcBillIds.add(sourceRow.getLong("id"));
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		// 判断套件功能是否开启
		boolean enableKitSale = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "KIT0001");
		if (!enableKitSale) {
			return;
		}
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().getName();
		String srcMainType = getSrcMainType().getName();

		// 根据源单单据id获取对象
		QFilter billFilter = new QFilter("id", "in", srcBillIds);
		String selectProperties = "invscheme.bizdirection,ischargeoff, billentry.kitproducttype, billentry.kitpid, billentry.pricemodel, billentry.material, billentry.baseqty, billentry.unit, billentry.baseunit, billentry.mainbillentity, billentry.mainbillid, billentry.materialmasterid";
		DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcMainType, selectProperties, billFilter.toArray(),
				null);
		DynamicObjectCollection srcBillEntrys = new DynamicObjectCollection();
		DynamicObjectCollection blueBillEntrys = new DynamicObjectCollection();
		DynamicObjectCollection redBillEntrys = new DynamicObjectCollection();

		// 按红蓝单归集源单分录
		for (DynamicObject srcBill : srcBills) {

			srcBillEntrys.addAll(srcBill.getDynamicObjectCollection("billentry"));

			String bizDirection = srcBill.getString("invscheme.bizdirection");
			boolean isChargeOff = srcBill.getBoolean("ischargeoff");
			// A bill is red when bizdirection is "1" and it is not a charge-off, or when it is "0"
			// and is a charge-off. For example, "0" with charge-off counts as red. Bills that are
			// neither red nor blue still add their entries to srcBillEntrys but to neither
			// direction list.
			boolean redBill = ("1".equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff))
					|| ("0".equals(bizDirection) && Boolean.TRUE.equals(isChargeOff));

			boolean blueBill = ("0".equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff))
					|| ("1".equals(bizDirection) && Boolean.TRUE.equals(isChargeOff));

			if (redBill) {
				redBillEntrys.addAll(srcBill.getDynamicObjectCollection("billentry"));
			} else if (blueBill) {
				blueBillEntrys.addAll(srcBill.getDynamicObjectCollection("billentry"));
			}
		}

		List<Long> redPids = new ArrayList<>(16);
		List<Long> bluePids = new ArrayList<>(16);

		cacheParentEntryParam(blueBillEntrys, redBillEntrys, bluePids, redPids);
		if (parameters.isEmpty()) {
			return;
		}
		// These parent ids appear in both the blue and red lists. removeSamePid keeps each one on
		// a single side.
		List<Long> samePids = bluePids.stream().filter(redPids::contains).collect(Collectors.toList());
		removeSamePid(samePids, bluePids, redPids);

		// The service receives every cached parameter and returns JSON. A null or empty result
		// ends the conversion with the target bills unchanged.
		String expandKitStructures = (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService",
				"expandKitStructure", new Object[] { parameters });
		Map<Long, Map<String, Object>> kitResult = JSON.parseObject(expandKitStructures, Map.class);
		if (kitResult == null || kitResult.isEmpty()) {
			return;
		}

		// 计算出当前套件父件最大可转数量
		Map<Long, BigDecimal> maxKitBaseQtyMap = calMaxKitBaseQty(srcMainType, kitResult, bluePids, redPids);
		if (maxKitBaseQtyMap.isEmpty()) {
			return;
		}

		// 构建Map存放每一个单据体最大可转数量
		Map<Long, BigDecimal> maxKitQtyMap = calMaxKitQty(srcBillEntrys, maxKitBaseQtyMap);

		// 把计算出来的最大可下推数量设置到单据体转换创建出来的数据体中
		ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey(tgtMainType);
		// Every target bill of the target entity type is rewritten, and setQtyPrice may throw when
		// a bill keeps no entry.
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			setQtyPrice(bill, tgtMainType, maxKitBaseQtyMap, maxKitQtyMap, kitResult);
		}
	}

	/***
	 * 同一父件同时存在红蓝单时，按已审核出库单合计基本数量的方向只保留一方
	 */
	private void removeSamePid(List<Long> samePids, List<Long> bluePids, List<Long> redPids) {
		if(samePids.isEmpty()) {
			return;
		}
		// The query sums base quantity per kit parent over audited (status C) entries of the
		// current source bills. Each entry's kitpid and mainbillentryid must both be among the
		// shared ids. The query always reads im_saloutbill.
		QFilter baseQtyFilter = new QFilter("billstatus", "=", "C").and("id", "in", srcBillIds).and("billentry.kitpid", "in", samePids).and("billentry.mainbillentryid", "in", samePids);
		DataSet baseQtyDataSet = QueryServiceHelper.queryDataSet(
				KitManagementHelper.class.getName(), "im_saloutbill", "billentry.kitpid, billentry.baseqty", baseQtyFilter.toArray(), null);
		DataSet baseQtySum = baseQtyDataSet.groupBy(new String[]{"billentry.kitpid"}).sum("billentry.baseqty").finish();
		for(Row row : baseQtySum) {
			Long pid = row.getLong("billentry.kitpid");
			BigDecimal baseQty = row.getBigDecimal("billentry.baseqty");
			// A total of zero or more keeps the blue side. For example, +5 and -2 sum to 3, so the
			// id leaves redPids, while a total of -4 removes it from bluePids. Ids with no row
			// stay in both lists.
			if(baseQty.compareTo(BigDecimal.ZERO) >= 0) {
				// 合计不小于零，红单不能下推
				redPids.remove(pid);
			}else {
				// 合计小于零，蓝单不能下推
				bluePids.remove(pid);
			}
		}
		
	}

	/***
	 * 缓存蓝单、红单的套件父件参数
	 */
	private void cacheParentEntryParam(DynamicObjectCollection blueBillEntrys, DynamicObjectCollection redBillEntrys, List<Long> bluePids, List<Long> redPids) {
		cacheParam(blueBillEntrys, bluePids);
		cacheParam(redBillEntrys, redPids);
	}
	
	/***
	 * 缓存参数
	 */
	private void cacheParam(DynamicObjectCollection billEntrys, List<Long> pids) {
		for (DynamicObject billEntry : billEntrys) {
			String kitProductType = billEntry.getString("kitproducttype");
			// Only kit parent entries produce parameters. Child and ordinary entries are ignored
			// here.
			if ("kitparent".equals(kitProductType)) {
				Long parentEntryPid = billEntry.getLong("kitpid");
				String mainBillEntity = billEntry.getString("mainbillentity");
				Long mainBillId = billEntry.getLong("mainbillid");
				BigDecimal baseQty = billEntry.getBigDecimal("baseqty");

				
				Map<String, Object> parameter = new HashMap<>(4);
				parameter.put("billEntity", mainBillEntity);
				parameter.put("billId", mainBillId);
				parameter.put("billEntryId", parentEntryPid);
				parameter.put("baseQty", baseQty);
				parameters.add(parameter);

				// 取父件定价模式
				String priceModel = billEntry.getString("pricemodel");
				priceModelMap.put(parentEntryPid, priceModel);
				// A parent entry id is appended once per matching entry, so duplicates are
				// possible.
				pids.add(parentEntryPid);
			}
		}
	}

	/***
	 * 计算最大套件累加下推数量
	 */
	private Map<Long, BigDecimal> calMaxKitBaseQty(String srcMainType, Map<Long, Map<String, Object>> kitResult, List<Long> bluePids, List<Long> redPids) {
		// 获取蓝红单最大可下推数量
		Map<Long, Map<String, BigDecimal>> maxBaseQtyMap = KitManagementHelper.calMaxBaseQty(kitResult, bluePids, redPids);
		
		// 最大套件可下推数量 = 最大可下推基本数量 - 源单父件已汇总的joinpricebaseqty
		Set<Long> pidSet = kitResult.keySet();
		if(pidSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// This sums joinpricebaseqty per kit parent over all entries of the source type, not only
		// the current source bills.
		QFilter joinPriceFilter = new QFilter("billentry.kitpid", "in", pidSet);
		DataSet joinPriceData = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcMainType,
				"billentry.kitpid,billentry.joinpricebaseqty", joinPriceFilter.toArray(), null);
		DataSet joinPriceFinish = joinPriceData.groupBy(new String[]{"billentry.kitpid"}).sum("billentry.joinpricebaseqty").finish();
		Map<Long, BigDecimal> maxKitBaseQtyMap = new HashMap<>(16);
		for(Row row : joinPriceFinish) {
			Long pid = row.getLong("billentry.kitpid");
			BigDecimal joinPriceBaseQty = row.getBigDecimal("billentry.joinpricebaseqty");
			Map<String, BigDecimal> entryMaxBaseQtyMap = maxBaseQtyMap.get(pid);
			// Parents missing from the helper result are skipped. Parents with no query row also
			// get no limit, and their target entries are later dropped.
			if(entryMaxBaseQtyMap == null) {
				continue;
			}
			BigDecimal maxOutBaseQty = entryMaxBaseQtyMap.get("maxOutBaseQty");
			// For example, maxOutBaseQty 10 with 4 already joined leaves 6 pushable base units.
			BigDecimal maxKitBaseQty =  maxOutBaseQty.subtract(joinPriceBaseQty);
			maxKitBaseQtyMap.put(pid, maxKitBaseQty);
		}

		return maxKitBaseQtyMap;
	}

	/**
	 * 根据最大可下推基本单位数量转换最大数量
	 */
	private Map<Long, BigDecimal> calMaxKitQty(DynamicObjectCollection srcBillEntrys, Map<Long, BigDecimal> maxKitBaseQtyMap) {
		Map<Long, BigDecimal> maxKitQtyMap = new HashMap<>(16);
		for (DynamicObject srcBillEntry : srcBillEntrys) {
			String kitProductType = srcBillEntry.getString("kitproducttype");
			if ("kitparent".equals(kitProductType)) {
				long pid = srcBillEntry.getLong("kitpid");
				BigDecimal maxKitBaseQty = maxKitBaseQtyMap.get(pid);
				if (maxKitBaseQty != null) {
					DynamicObject material = srcBillEntry.getDynamicObject("materialmasterid");
					DynamicObject unit = srcBillEntry.getDynamicObject("unit");
					DynamicObject baseUnit = srcBillEntry.getDynamicObject("baseunit");
					final int roundingMode = 1;
					// The conversion goes from the base unit to the entry unit using the material
					// master. When a parent appears in several entries, the last conversion is the
					// one kept.
					BigDecimal maxKitQty = KitManagementHelper.getDesQtyConv(
							material, baseUnit, maxKitBaseQty, unit, roundingMode);
					maxKitQtyMap.put(pid, maxKitQty);
				}
			}
		}

		return maxKitQtyMap;
	}

	/***
	 * 根据最大可下推数量回写
	 */
	private void setQtyPrice(DynamicObject bill, String tgtMainType, Map<Long, BigDecimal> maxKitBaseQtyMap,
			Map<Long, BigDecimal> maxKitQtyMap, Map<Long, Map<String, Object>> kitResult) {

		DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("entry");

		// The defaults are the entry field names of the AR/AP bills. ar_revcfmbill changes two of
		// them below.
		String qtyField = "e_quantity";
		String baseQtyField= "e_baseunitqty";
		String priceField = "e_unitprice";
		String priceTaxField = "e_taxunitprice";
		String mainBillEntryIdField = "corebillentryid";
		String discountModeField = "e_discountmode";
		String discountRateField = "e_discountrate";
		String discountAmountField = "e_discountamount";
		if ("ar_revcfmbill".equals(tgtMainType)) {
			// ar_revcfmbill 不设置含税单价，核心单据分录id字段名不同
			priceTaxField = "";
			mainBillEntryIdField = "e_corebillentryid";
		}
		DynamicObjectCollection newEntryCols = new DynamicObjectCollection(); 
		for (DynamicObject entryCol : entryCols) {
			// Target entries are matched to kit parents through their core bill entry id. Any
			// entry without a nonzero limit, including every non-kit entry, is left out of the
			// rebuilt collection.
			long pid = entryCol.getLong(mainBillEntryIdField);
			BigDecimal maxKitQty = maxKitQtyMap.get(pid);
			if(maxKitQty == null || maxKitQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			BigDecimal qty = entryCol.getBigDecimal(qtyField);
			BigDecimal maxKitBaseQty = maxKitBaseQtyMap.get(pid);
			// An entry is dropped when its quantity and the limit have opposite signs. For
			// example, quantity -2 against a limit of 3 is dropped.
			if(qty.multiply(maxKitQty).compareTo(BigDecimal.ZERO) < 0) {
				// 计算后最大可下推数量与实际下推数量判断符号是否一致
				continue;
			}
			// Magnitudes are compared so that red quantities work too. For example, quantity 8
			// with a limit of 5 becomes 5 and takes the base limit, while quantity 3 stays 3.
			if(maxKitQty.abs().compareTo(qty.abs()) < 0) {
				// 最大可下推数量比当前要下推的数量小，就做覆盖
				entryCol.set(qtyField, maxKitQty);
				entryCol.set(baseQtyField, maxKitBaseQty);
			}
			String priceModel = priceModelMap.get(pid);
			// Under the child pricing mode, the entry takes the parent's unit prices from the kit
			// result. A FAIL status drops the entry entirely.
			if ("child".equals(priceModel)) {
				Map<String, Object> kitQtyPriceMap = kitResult.get(pid);
				Object status = kitQtyPriceMap.get("status");
				if ("FAIL".equals(status)) {
					continue;
				}
				Map<String, Object> parent = (Map<String, Object>) kitQtyPriceMap.get("parent");
				BigDecimal price = (BigDecimal) parent.get("price");
				BigDecimal priceAndTax = (BigDecimal) parent.get("priceAndTax");
				BigDecimal discountRate = (BigDecimal) parent.get("discountRate");
				BigDecimal discountAmount = (BigDecimal) parent.get("discountAmount");

				entryCol.set(priceField, price);
				if (StringUtils.isNotBlank(priceTaxField)) {
					entryCol.set(priceTaxField, priceAndTax);
				}
				// Discount fields are set only for a nonzero discount amount, and they use
				// per-unit mode.
				if(discountAmount != null && discountAmount.compareTo(BigDecimal.ZERO) != 0) {
					entryCol.set(discountModeField, "PERUNIT");
					entryCol.set(discountRateField, discountRate);
					entryCol.set(discountAmountField, discountAmount);
				}
			}
			newEntryCols.add(entryCol);
		}
		// When no entry survives, the push fails with a localized message saying the kit was not
		// fully shipped.
		if(newEntryCols.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString(
							"您选择的套件物料未齐套发货，不符合下推条件，请重新选择。", 
							"InvToArApKitConvertPlugin_0", 
							"scmc-im-formplugin", 
							new Object[0]));
		}
		// The filtered collection replaces the bill's entries, which removes every skipped entry.
		bill.set("entry", newEntryCols);
	}
}
