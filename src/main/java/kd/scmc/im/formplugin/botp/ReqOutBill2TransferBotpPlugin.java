/*
 * Completes units and quantities on the entries of converted target bills. afterConvert hands each
 * entry to initQty. initQty skips entries without a material or master, and those whose qty and
 * baseqty are both non-zero. Otherwise it fills a missing base unit from the master and a missing
 * unit from the material's inventory unit, then derives whichever quantity is null or zero from
 * the other through getDesQtyConv. When both quantities are null or zero, only the units are
 * filled.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 领料出库单下推转调拨单的转换插件
 */
public class ReqOutBill2TransferBotpPlugin extends  AbstractConvertPlugIn
{
    private static final Log log = LogFactory.getLog(ReqOutBill2TransferBotpPlugin.class);
    private final BigDecimal ZERO = BigDecimal.ZERO;
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                this.initQty(entry);
            }
        }
    }

    /**
     * 补全分录的计量单位、基本单位，并根据已有数量互算数量与基本数量
     * @param entry
     */
    private void initQty(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            return;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        if (master == null) {
            return;
        }
        DynamicObject unit = entry.getDynamicObject("unit");
        BigDecimal qty = entry.getBigDecimal("qty");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // This return comes before the unit checks, so an entry with both quantities set keeps any
        // empty unit fields.
        if (qty!=null && baseQty!=null && qty.compareTo(this.ZERO)!=0 && baseQty.compareTo(this.ZERO)!=0) {
            return;
        }
        if (baseUnit == null) {
            // The base unit comes from the material master, while the entry unit below comes from
            // the material itself.
            baseUnit = master.getDynamicObject("baseunit");
            entry.set("baseunit", baseUnit);
        }

        if (unit == null) {
            unit = material.getDynamicObject("inventoryunit");
            entry.set("unit", unit);
        }

        // At most one direction runs: qty from baseqty when qty is empty, otherwise baseqty from
        // qty. E.g. baseqty 24 with numerator 1 and denominator 12 from base unit to unit gives
        // qty 2 at the unit's precision.
        if ((qty == null || qty.compareTo(this.ZERO) == 0) && baseQty != null && baseQty.compareTo(this.ZERO) != 0) {
            qty = this.getDesQtyConv((Long)master.getPkValue(), baseUnit, baseQty, unit);
            entry.set("qty", qty);
        } else if ((baseQty == null || baseQty.compareTo(this.ZERO) == 0) && qty != null && qty.compareTo(this.ZERO) != 0) {
            baseQty = this.getDesQtyConv((Long)master.getPkValue(), unit, qty, baseUnit);
            entry.set("baseqty", baseQty);
        }
    }
    /**
     * 根据源单分录上物料的计量单位与基本单位的汇兑信息自动转换，获取目标数量
     * @param materialId 物料id
     * @param srcUnit 源单单位
     * @param srcQty 源单数量
     * @param desUnit 目标单位
     * @return 目标单位数量
     */
    private BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Takes the master id directly and returns zero only for missing input, a missing
        // conversion or a zero denominator. A zero numerator yields zero through the product, and
        // precisionaccount is used without a blank check.
        BigDecimal desQty = ZERO;
        if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
            desQty = ZERO;
        } else if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            desQty = srcQty;
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
            if (muConv != null) {
                int numerator = muConv.getInt("numerator");
                int denominator = muConv.getInt("denominator");
                if (denominator == 0) {
                    return desQty;
                }

                int unitPrecision = desUnit.getInt("precision");
                int account = desUnit.getInt("precisionaccount");

                // These are BigDecimal's int rounding-mode constants: 4 is half-up by default, 1
                // is down for rule 2 and 0 is up for rule 3.
                int unitPrecisionType = 4;
                if (account == 2) {
                    unitPrecisionType = 1;
                } else if (account == 3) {
                    unitPrecisionType = 0;
                }

                desQty = srcQty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);
            }
        }
        return desQty;
    }
}
