/*
 * Completes plan order bills after push-down. It sets the currency from the bill's organisation
 * and, for each entry, sets the purchase unit and converts the base quantity into the application,
 * order and auxiliary quantities. Conversions use the material's unit conversion rate with the
 * target unit's precision and rounding. Currencies and rates are kept in instance maps, keyed by
 * organisation id and by material and unit pair, so repeat lookups in this plugin instance skip
 * the service calls; null results are kept too.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;

import org.apache.commons.lang3.StringUtils;

public class InvPlanOrderBotpPlugin extends AbstractConvertPlugIn {
	
	private static final Log logger = LogFactory.getLog(InvPlanOrderBotpPlugin.class);
	
	// 缓存组织对应的币别 key：orgId, value：币别
	private Map<Long,DynamicObject> currencyCache = new HashMap<Long, DynamicObject>(16);


	// 缓存换算率
	private Map<String, DynamicObject> rateCache = new HashMap<String, DynamicObject>(16);
	
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet
				.FindByEntityKey(getTgtMainType().toString());
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject targitBill = entity.getDataEntity();
			String billNo = targitBill.getString("billno");
			DynamicObject org = targitBill.getDynamicObject("org");
			// A bill without an organisation keeps whatever currency it was given by the mapping.
			if(org != null) {
				Long orgId = org.getLong("id");
				DynamicObject currency = getCurrencyByOrgId(orgId);
				targitBill.set("currency", currency);
			}
			DynamicObjectCollection billEntry = targitBill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billEntry) {
				dealUnitAndQty(billNo, entry);
			}
		}
	}

	private void dealUnitAndQty(String billNo, DynamicObject entry) {
		
		DynamicObject purMaterial = entry.getDynamicObject("material");
		// Rates are looked up by the master material, while the purchase unit comes from the
		// entry's own material record.
		DynamicObject material = purMaterial.getDynamicObject("masterid");
		DynamicObject purChaseUnit = purMaterial.getDynamicObject("purchaseunit");
		entry.set("unit",purChaseUnit);

		DynamicObject baseUnit = entry.getDynamicObject("baseunit");
		BigDecimal baseQty = entry.getBigDecimal("baseqty");
		BigDecimal applyQty = getDesQtyConv(material, baseUnit, purChaseUnit, baseQty);
		
		entry.set("applyqty",applyQty);
		// Application and order quantities get the same value, converted into the purchase unit.
		entry.set("qty",applyQty);
		
		DynamicObject auxUnit = entry.getDynamicObject("auxunit");
		// The auxiliary quantity is set only when an auxiliary unit exists and the material's
		// conversion direction is A or C; otherwise auxqty keeps its mapped value.
		if(auxUnit == null) {
			return;
		}
		String unitConvertDir =  material.getString("unitconvertdir");
		boolean isConvert  = "A".equals(unitConvertDir) || "C".equals(unitConvertDir);
		if(isConvert == false) {
			return;
		}
		
		BigDecimal qtyUnit2nd = getDesQtyConv(material, baseUnit, auxUnit, baseQty);	
		entry.set("auxqty", qtyUnit2nd);
		
	}
	
	/**
	 * Returns zero for missing inputs, a non-positive quantity, a missing rate or a zero
	 * numerator, and returns the quantity unchanged when both units are the same.
	 */
	private BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, DynamicObject desUnit, BigDecimal srcQty) {
		BigDecimal qty = BigDecimal.ZERO;
		// 参数校验
		if (material == null || srcUnit == null || desUnit == null || srcQty == null
				|| srcQty.compareTo(BigDecimal.ZERO) <= 0) {
			return qty;
		}
		
		Long materialId = material.getLong("id");
		Long srcUnitId = srcUnit.getLong("id");
		Long desUnitId = desUnit.getLong("id");
		// 单位相等，直接返回
		if (srcUnitId.equals(desUnitId)) {
			return srcQty;
		}
		
		// 从缓存中获取换算率信息
		StringBuilder rateCacheBuilder = new StringBuilder("InvPlanOrderRateCache").append("_")
				.append(materialId).append("_").append(srcUnitId).append("_").append(desUnitId);
		String rateCacheKey = rateCacheBuilder.toString();
		// containsKey is used instead of a null check, so a rate that is not found is stored as
		// null and not queried again.
		boolean containsKey = rateCache.containsKey(rateCacheKey);
		DynamicObject muConv = null;
		if (!containsKey) {
			muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
			rateCache.put(rateCacheKey, muConv);
		} else {
			muConv = rateCache.get(rateCacheKey);
		}
		// 获取换算率错误
		if (muConv == null || muConv.getInt("numerator") == 0) {
			return qty;
		}
		
		// Example: 10 base units with numerator 1 and denominator 12 give 10 × 1 / 12 = 0.8333…,
		// rounded to the unit's precision, such as 2 places, by its rounding mode.
		int precision = desUnit.getInt("precision");
		String precisionAccount = desUnit.getString("precisionaccount");
		// 按目标单位精度及舍入方式换算
		if (StringUtils.isNotEmpty(precisionAccount)) {
			qty = srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
						.divide(new BigDecimal(muConv.getInt("denominator")),
								precision,
								PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
		}
		return qty;
	}

	
	
	
	/**
	 * Fetches an organisation's currency once and serves later calls from currencyCache, including
	 * a null result.
	 */
	private DynamicObject getCurrencyByOrgId(Long orgId) {
		DynamicObject currency = null;
		boolean containsKey = currencyCache.containsKey(orgId);
		if(!containsKey) {
			currency = CurrencyHelper.getCurrency(orgId);
			currencyCache.put(orgId, currency);
		} else {
			currency = currencyCache.get(orgId);
		}
		return currency;
	}
}
