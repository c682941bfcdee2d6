/*
 * Builds a payable business bill entry from one expense registration entry. The parent bill gets a
 * supplier contact, credit purchase mode, currency and tax-inclusive flag. The entry gets
 * quantity, price, tax rate, expense item, prepaid flag and remark. getEntryName gives the base
 * class the entry key "entry".
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付单转换插件，库存单据带出费用登记，生成应付单
 */
public class InvToApBusBillCarryExpenseConvertPlugin extends AbstractInvToApCarryExpenseConvertPlugin {
	@Override
	protected String getEntryName() {
		return "entry";
	}
	
	@Override
	protected void fillExpenseData(DynamicObject targetBillEntry, DynamicObject expenseBillEntry) {
		DynamicObject targetBill = (DynamicObject)targetBillEntry.getParent();
		targetBill.set("asstacttype", "bd_supplier");
		targetBill.set("purmode", "CREDIT");
		DynamicObject supplier = expenseBillEntry.getDynamicObject("r_expssup");//供应商
		targetBill.set("asstact", supplier);
		targetBill.set("currency", expenseBillEntry.getDynamicObject("r_currency"));//币种
		targetBill.set("isincludetax", expenseBillEntry.getBoolean("r_istax"));//是否含税
		
		BigDecimal amt = expenseBillEntry.getBigDecimal("r_amount");//费用金额
		// The amount becomes one unit priced at the whole amount. For example, 250 gives quantity
		// 1 and price 250, while -250 gives quantity -1 and price 250, so quantity times price
		// still equals the amount.
		BigDecimal price=amt;
		BigDecimal qty=BigDecimal.ONE;

		//金额为负数，数量就为负数，单价一定为正数
		if(amt.compareTo(BigDecimal.ZERO)<0) {
			qty=qty.negate();
			price=amt.abs();
		}
		targetBillEntry.set("e_quantity", qty);//数量
		boolean isincludetax=expenseBillEntry.getBoolean("r_istax");
		//根据税率id获取到税率
		DynamicObject r_taxrate = expenseBillEntry.getDynamicObject("r_taxrate");//税率
		targetBillEntry.set("taxrateid", r_taxrate);
		BigDecimal taxrate=BigDecimal.ZERO;
		if (null!=r_taxrate) {
			// The rate value is read from the object held in taxRateMap, which is inherited from
			// the base class and keyed by primary key. With no tax rate on the expense entry, the
			// rate stays zero.
			r_taxrate = taxRateMap.get(r_taxrate.getPkValue());
			taxrate = r_taxrate.getBigDecimal("taxrate");
		}
		targetBillEntry.set("e_baseunitqty", qty);//基本数量
		//根据金额是否含税取（取单价还是含税单价）
		if(isincludetax) {
			targetBillEntry.set("e_taxunitprice", price);//含税单价
		}else {
			targetBillEntry.set("e_unitprice", price);//单价
		}
		targetBillEntry.set("e_taxrate", taxrate);
		DynamicObject r_expsitm = expenseBillEntry.getDynamicObject("r_expsitm");
		targetBillEntry.set("e_expenseitem", r_expsitm);//费用项目
		boolean r_isadvanced = expenseBillEntry.getBoolean("r_isadvanced");
		
		targetBillEntry.set("e_prepaid", r_isadvanced);//是否预付
		String r_entrycomment = expenseBillEntry.getString("r_entrycomment");
		targetBillEntry.set("e_remark", r_entrycomment);
	}

}
