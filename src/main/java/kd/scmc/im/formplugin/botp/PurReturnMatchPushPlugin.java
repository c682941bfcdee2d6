/*
 * Overrides entry quantities on converted target bills from the conversion's option variables. For
 * each entry, afterConvert looks up "qty_" plus the entry's srcbillentryid. When a value is
 * present it becomes qty, and baseqty and qtyunit2nd are recomputed through getDesQtyConv, the
 * second-unit quantity from the base quantity. Entries without such a value keep their converted
 * quantities. getDesQtyConv matches the one in PurOrderToReciveConvertPlugin apart from the
 * StringUtils class used for the rounding-rule check.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/****
 * 退货匹配下推转换插件
 *
 */
public class PurReturnMatchPushPlugin extends AbstractConvertPlugIn {
    private static Log log = LogFactory.getLog(PurReturnMatchPushPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e)
    {
        super.afterConvert(e);
        //目标主单
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        //分单参数
        OperateOptionPrivate operation = (OperateOptionPrivate)this.getOption();
        BigDecimal qty = null;
        Object qtystr=null;
        //获得转换操作上所有选项变量
        Map<String, String> paramMap =operation.getVariables();
        // A null or empty map leaves every bill exactly as converted.
        if (paramMap==null || paramMap.size() ==0) return;
        //数量参数 key: qty_源单分录id
        DynamicObject material = null;
        // These holders are reassigned for every entry that has a quantity, so no value carries
        // from one entry to the next.
        DynamicObject baseUnit = null;
        DynamicObject unit = null;
        DynamicObject auxptyUnit =  null;
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentrys) {
                // The key uses the source entry id, so several target entries from the same source
                // line all receive the same quantity.
                String srcbillentryid = billentry.getString("srcbillentryid");
                //设置数量、基本单位数量、辅助计量数量
               qtystr = paramMap.get("qty_"+srcbillentryid);
               // Blank values are skipped; a non-numeric value throws NumberFormatException out of
               // afterConvert.
               if(qtystr==null || "".equals(qtystr)) continue;
                qty = new BigDecimal(qtystr.toString());
                material = billentry.getDynamicObject("material");
                baseUnit = billentry.getDynamicObject("baseUnit");
                auxptyUnit = billentry.getDynamicObject("unit2nd");
                unit = billentry.getDynamicObject("unit");
                // A missing material or unit yields zero for the derived quantity; e.g. a null
                // unit2nd sets qtyunit2nd to zero.
                BigDecimal baseqty = getDesQtyConv(material, unit, qty, baseUnit);
                //此处需要根据基本单位数量重算辅助计量单位数量
                BigDecimal auxQty = getDesQtyConv(material, baseUnit, baseqty, auxptyUnit);
                billentry.set("qty",qty);
                billentry.set("baseqty",baseqty);
                billentry.set("qtyunit2nd",auxQty);
            }
        }
    }

    /***
     * 获取单位转换后的数量
     * @param material
     * @param srcUnit
     * @param srcQty
     * @param desUnit
     * @return
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Missing input, a missing conversion, a zero numerator, a zero rate or an empty
        // precisionaccount gives zero, and equal unit ids return srcQty unchanged. Otherwise the
        // result is srcQty × numerator ÷ denominator at the target precision; e.g. 7 × 1 ÷ 2 at
        // precision 0 gives 4 half-up or under rule 3, and 3 under rule 2.
        BigDecimal qty = BigDecimal.ZERO;
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            qty = BigDecimal.ZERO;
        }else{
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
                qty = srcQty;
            }else{
                Long materialId = material.getLong("masterid.id");
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId,(Long) srcUnit.getPkValue(),(Long) desUnit.getPkValue());
                if ((muConv == null) || muConv.getInt("numerator")==0) {
                    return qty;
                } else {
                    //单位转换率
                    final BigDecimal unitRate = new BigDecimal(muConv.getInt("denominator"))
                            .divide(new BigDecimal(muConv.getInt("numerator")), 10, BigDecimal.ROUND_HALF_UP);
                    // A zero denominator ends here, so the final division never divides by zero.
                    if(null == unitRate || unitRate.compareTo(BigDecimal.ZERO) == 0){
                        return qty;
                    }
                    //获取目标单位数量精度等
                    int unitPrecision = desUnit.getInt("precision");
                    if(!StringUtils.isNotEmpty( desUnit.getString("precisionaccount"))){
                        return qty;
                    }
                    int account = desUnit.getInt("precisionaccount");
                    int unitPrecisionType = BigDecimal.ROUND_HALF_UP;
                    if (account == 2) {
                        unitPrecisionType = BigDecimal.ROUND_DOWN;
                    } else if (account == 3) {
                        //进一
                        unitPrecisionType = BigDecimal.ROUND_UP;
                    }
                    qty = srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                            .divide(new BigDecimal(muConv.getInt("denominator")), unitPrecision, unitPrecisionType);
                }
            }
        }
        return qty;
    }
}
