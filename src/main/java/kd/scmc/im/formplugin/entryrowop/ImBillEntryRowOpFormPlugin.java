/*
 * Rebalances a bill entry after one row is split into the source row plus new rows. Quantity
 * fields are divided evenly at the unit's precision, with the remainder on the last new row, and
 * amount fields are rebalanced so that the last new row absorbs the difference from the source
 * row's pre-split total. calQtyTypeFields drives the flow: getRowIndexQtyMapping builds per-row
 * quantity maps, setQtyValue writes them and dealLastLineField balances base quantities.
 * reCalLastRowAmount then re-derives the discount rate and prices for the last row only. Bills
 * keyed im_initbill take a separate path through calInitBillQty for their cumulative quantities.
 */
package kd.scmc.im.formplugin.entryrowop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * <p>
 * kd.scmc.im.formplugin.entryrowop.ImBillEntryRowOpFormPlugin
 * <p>
 * 出入库单行操作:拆分后处理计量类字段及其他金额关联字段
 *
 */
public class ImBillEntryRowOpFormPlugin implements IEntryRowOpFormPlugin {

    /**
     * 单位精度
     */
    private Integer unitPrecision = 10;

    /**
     * 金额类型字段
     */
    private List<String> amountFields = new ArrayList<>(8);

    /**
     * 计算数量类型字段（数量、辅助单位数量等）
     *
     * @param args
     */
    @Override
    public void calQtyTypeFields(EntryRowOpArgs args) {
        IFormView billView = args.getView();
        IDataModel model = billView.getModel();
        String entityName = model.getDataEntityType().getName();
        initAmountFields();
        String entryKey = args.getEntryKey();
        Integer srcRowIndex = args.getSrcRowIndex();
        List<Integer> newRowIndex = args.getNewRowIndex();
        // 数量
        Map<Integer, BigDecimal> rowQtyMap = getRowIndexQtyMapping(model, entryKey, "qty", "unit", srcRowIndex, newRowIndex);
        // 辅助单位数量
        Map<Integer, BigDecimal> rowAuxQtyMap = getRowIndexQtyMapping(model, entryKey, "qtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        // Both maps are computed from the untouched source row before anything is written. An
        // empty quantity map means no new rows, no entries, or a null or zero source qty, so the
        // split is rejected before the model changes; an empty aux map only skips the aux write.
        if (rowQtyMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("选中的行未填写数量, 拆分行数量金额等字段无法计算。", "ImBillEntryRowOpFormPlugin_0", "scmc-im-formplugin"));
        }
        // Snapshot of the source row taken before any writes; reCalLastRowAmount reads the
        // pre-split amounts from it because the live source row is rewritten below.
        DynamicObject oldEntryInfo = (DynamicObject) OrmUtils.clone(model.getEntryRowEntity(entryKey, srcRowIndex), false,
            false);
        // Initial-balance bills also split their cumulative quantity fields and skip the receipt
        // handling below; the amount rebalance after this branch runs on both paths.
        if ("im_initbill".equals(entityName)) {
            calInitBillQty(billView, entryKey, srcRowIndex, newRowIndex, rowQtyMap);
        } else {
            // 源行基本数量
            BigDecimal srcBaseQty = (BigDecimal) model.getValue("baseqty", srcRowIndex);

            // 计算数量字段
            setQtyTriggerChange(model, entityName, entryKey, srcRowIndex, newRowIndex, rowQtyMap);
            // The baseqty read above was taken before qty was rewritten, so it still holds the
            // unsplit total. The aux qty and base qty balancing below are written between
            // beginInit and endInit, unlike qty.
            model.beginInit();

            // 设置辅助单位数量
            setQtyValue(model, srcRowIndex, newRowIndex, rowAuxQtyMap, "qtyunit2nd");
            // The last new row gets the saved total minus the source row's current baseqty times
            // the number of new rows, so the rows still sum to the original.
            dealLastLineField(model, srcBaseQty, srcRowIndex, newRowIndex, "baseqty");
                // 收货单最后一行的合格数量取该行数量
                if ("im_purreceivebill".equals(entityName)) {
                    // The last new row's qualified quantities are copied from its own final qty
                    // and baseqty, after baseqty was balanced above.
                    Integer lastIndex = newRowIndex.get(newRowIndex.size() - 1);
                    Object lastBaseQty = model.getValue("baseqty", lastIndex);
                    Object lastQty = model.getValue("qty", lastIndex);
                    model.setValue("qualifiedbaseqty", lastBaseQty, lastIndex);
                    model.setValue("qualifiedqty", lastQty, lastIndex);
                }
            model.endInit();
        }
        model.beginInit();
        // Runs after every quantity write on both paths, so it sees the rows as the quantity
        // writes left them.
        reCalLastRowAmount(model, srcRowIndex, newRowIndex, oldEntryInfo);
        model.endInit();
        // Refreshes the entry grid once, after all values, including the init-mode ones, are set.
        billView.updateView(entryKey);

        /** 领料申请单：数量不受控时，超领比例和短领比例不可编辑 */
        if ("im_materialreqbill".equals(entityName)) {
            // Copies the new row list and adds the source row, so enablement covers every row of
            // the split without modifying the argument list.
            List<Integer> rowIndexs = new ArrayList<>(newRowIndex);
            rowIndexs.add(srcRowIndex);
            for (Integer rowIndex : rowIndexs) {
                boolean unControlLedQty = (boolean) model.getValue("uncontrolledqty", rowIndex);
                billView.setEnable(!unControlLedQty, rowIndex, "excessratio");
                billView.setEnable(!unControlLedQty, rowIndex, "shortageratio");
            }
        }
        /** 标记需要检查数据变更 */
        IPageCache pageCache = billView.getPageCache();
        pageCache.put("CheckDataChange", "true");
    }

    /**
     * Fills the amount keys walked by reCalLastRowAmount; keys the entry lacks are skipped there,
     * so the list can name fields that only some bill types have.
     */
    private void initAmountFields() {
        amountFields.add("amount");
        amountFields.add("curamount");
        amountFields.add("taxamount");
        amountFields.add("curtaxamount");
        amountFields.add("amountandtax");
        amountFields.add("curamountandtax");
        amountFields.add("discountamount");
        amountFields.add("intercostamt");
        amountFields.add("materialcost");
        amountFields.add("curdeductibleamt");
    }

    /**
     * For im_materialreqbill and im_transapply, qty is written in init mode and auditqty is split
     * and written outside it; every other bill writes qty outside init mode. The audit map is
     * built before either write, so it splits the original auditqty.
     */
    private void setQtyTriggerChange(IDataModel model, String entityName, String entryKey, Integer srcRowIndex,
        List<Integer> newRowIndex, Map<Integer, BigDecimal> rowQtyMap) {
        if ("im_materialreqbill".equals(entityName) || "im_transapply".equals(entityName)) {
            Map<Integer, BigDecimal> rowAuditQtyMap =
                getRowIndexQtyMapping(model, entryKey, "auditqty", "unit", srcRowIndex, newRowIndex);
            // 设置数量
            model.beginInit();
            setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
            model.endInit();
            setQtyValue(model, srcRowIndex, newRowIndex, rowAuditQtyMap, "auditqty");
        } else {
            setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
        }
    }

    /**
     * Works only on the last new row. Each listed amount is balanced against the snapshot total,
     * and a negative result triggers a reallocation across the new rows. In the zero-tax case
     * amountandtax is copied into amount. Unit-price fields are then re-derived from the balanced
     * amounts.
     */
    private void reCalLastRowAmount(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex,
        DynamicObject oldEntryInfo) {
        // 调整拆分最后一行的金额类型字段
        Integer lastRow = newRowIndex.get(newRowIndex.size() - 1);
        // 金额类型字段重新平衡金额
        for (String amountField : amountFields) {
            if (!oldEntryInfo.containsProperty(amountField)) {
                continue;
            }
            BigDecimal srcAmountValue = oldEntryInfo.getBigDecimal(amountField);
            BigDecimal newValue = (BigDecimal) model.getValue(amountField, srcRowIndex);
            // A field that was zero or null before the split, or is zero or null on the source row
            // now, is left as it is.
            if (srcAmountValue == null || BigDecimal.ZERO.compareTo(srcAmountValue) == 0 || newValue == null
                || BigDecimal.ZERO.compareTo(newValue) == 0) {
                continue;
            }
            // Example: an original amount of 100 with 33.33 on the source row and two new rows
            // gives the last row 100 - 66.66 = 33.34.
            dealLastLineField(model, srcAmountValue, srcRowIndex, newRowIndex, amountField);
            // 最后一行金额类型字段金额
            BigDecimal adjustedValue = (BigDecimal) model.getValue(amountField, lastRow);
            // If the source row keeps more than its share, the last row can go negative. The
            // remainder after the source row is then walked through the new rows in order, and
            // once it is zero or below, each further row is zeroed before its value is subtracted.
            // With an original 10, a source value of 6 and a first new row of 6, the remainder
            // goes 4 then -2, so the last row becomes 0.
            if (adjustedValue.compareTo(BigDecimal.ZERO) < 0) {
                srcAmountValue = srcAmountValue.subtract(newValue);
                // 最后一行为负数时重新分摊
                for (Integer rowIndex : newRowIndex) {
                    if (srcAmountValue.compareTo(BigDecimal.ZERO) <= 0) {
                        model.setValue(amountField, BigDecimal.ZERO, rowIndex);
                    }
                    srcAmountValue = srcAmountValue.subtract((BigDecimal) model.getValue(amountField, rowIndex));
                }
            }
        }
        // 最后一行税率是否为0
        boolean taxRateZero = false;
        // The check uses the last row's rate and applies only if the entry has a taxrate field; a
        // null rate counts as zero.
        if (oldEntryInfo.containsProperty("taxrate")) {
            BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", lastRow);
            if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) == 0) {
                taxRateZero = true;
            }
        }
        boolean isTax = false;
        // istax is read from the bill header, not the row, and stays false when the header has no
        // such field.
        if (model.getDataEntity().containsProperty("istax")) {
            isTax = (boolean) model.getValue("istax");
        }
        // With tax-inclusive pricing and no tax, the last row's amount is set equal to its
        // amountandtax, provided both fields exist.
        if (taxRateZero && isTax) {
            // 含税且税率为0时，金额取价税合计
            if (oldEntryInfo.containsProperty("amount") && oldEntryInfo.containsProperty("amountandtax")) {
                BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", lastRow);
                model.setValue("amount", amountAndTax, lastRow);
            }
        }
        // 推算单价类字段(折扣率/单价/含税单价)
        String billTypeName = model.getDataEntityType().getName();// 单据标识
        // The four bill keys listed here get the discount rate and both prices re-derived; every
        // other bill only gets price as amount / qty.
        Set<String> measureAdjustSet = new HashSet<>(
            Arrays.asList("im_purinbill", "im_ospurinbill", "im_saloutbill", "im_purreceivebill"));
        if (measureAdjustSet.contains(billTypeName)) {
            // The discount rate is computed first because both price calculations read
            // discountrate from the same row.
            calDiscountRate(lastRow, model);// 计算折扣率
            calPriceByAmount(lastRow, model);// 计算单价
            calTaxPriceByAmountAndTax(lastRow, model);// 计算含税单价
        } else {
            calPrice(lastRow, model);
        }

    }

    /**
     * Derives a row's tax-inclusive unit price from amountandtax and qty according to its discount
     * type, at 10 decimals, rounded half up. A zero qty or amountandtax returns without writing
     * and leaves the old price; so does an unknown discount type code.
     */
    protected void calTaxPriceByAmountAndTax(int rowIndex, IDataModel model) {
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal taxPrice = BigDecimal.ZERO;
        BigDecimal qty = getNullToZero(model, "qty", rowIndex);
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return ;
        }
        BigDecimal itemAmount = getNullToZero(model, "amountandtax", rowIndex);
        if (itemAmount.compareTo(BigDecimal.ZERO) == 0) {
            return ;
        }
        int pricePrecision = 10;
        // With no discount type the price is plain division: 113 / 10 gives 11.3.
        if (StringUtils.isEmpty(discountType)) {
            if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            if (null == discountTypeEnum) {
                return ;
            }
            BigDecimal discount = getNullToZero(model, "discountrate", rowIndex);
            switch (discountTypeEnum) {
                case DISRATE:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            // discountrate holds a percent and is scaled to a fraction with two
                            // extra decimals, so 10 becomes 0.10. Example: amountandtax 90, qty 10
                            // and rate 10 give 90 / (10 × 0.90) = 10.
                            discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        // A 100% discount would divide by zero, so the price stays zero and zero
                        // is written.
                        if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
                            taxPrice = itemAmount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)),
                                    pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                case UNITDIS:
                case DISAMT:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        // For these two types, discountrate is added back to the net per-unit
                        // price as an amount.
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }
                    break;
                case NULL:
                    if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                        taxPrice = itemAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                // Any other enum value leaves taxPrice at zero, which is still written below.
                default:
            }
        }
        model.setValue("priceandtax", taxPrice, rowIndex);
    }

    /**
     * 计算不含税折后单价(不含税单价)
     *
     * @param rowIndex    模型行号
     * @param model       模型
     */
    protected void calPriceByAmount(int rowIndex, IDataModel model) {
        // Follows the calTaxPriceByAmountAndTax scheme using the tax-exclusive amount and writes
        // price; a zero qty or amount, or an unknown type code, returns without writing.
        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal qty = getNullToZero(model, "qty", rowIndex);
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return ;
        }
        BigDecimal amount = getNullToZero(model, "amount", rowIndex);
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            return ;
        }
        int pricePrecision = 10;
        if (StringUtils.isEmpty(discountType)) {
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            if (null == discountTypeEnum) {
                return ;
            }
            BigDecimal discount = getNullToZero(model, "discountrate", rowIndex);
            switch (discountTypeEnum) {
                case DISRATE:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        if (discount.compareTo(BigDecimal.ZERO) != 0) {
                            discount = discount.divide(BigDecimalConstants.ONEHUNDRED, discount.scale() + 2,
                                    BigDecimal.ROUND_HALF_UP);
                        }
                        if (discount.compareTo(BigDecimalConstants.ONE) != 0) {
                            price = amount.divide(qty.multiply(BigDecimal.ONE.subtract(discount)),
                                    pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    break;
                case UNITDIS:
                case DISAMT:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP).add(discount);
                    }
                    break;
                case NULL:
                    if (amount.compareTo(BigDecimal.ZERO) != 0) {
                        price = amount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    break;
                default:
            }
        }
        model.setValue("price", price, rowIndex);
    }

    /**
     * Used for bills outside the four keys: price is amount / qty at 10 decimals, or zero when
     * either is zero, and nothing happens when the entity has no price field.
     */
    private void calPrice(int rowIndex, IDataModel model) {

        // 模型中不存在单价字段时直接返回
        IDataEntityProperty priceProperty = model.getDataEntityType().findProperty("price");
        if (priceProperty == null) {
            return;
        }
        BigDecimal amount = getNullToZero(model, "amount", rowIndex);
        BigDecimal qty = getNullToZero(model, "qty", rowIndex);
        BigDecimal price = BigDecimal.ZERO;
        if (amount.compareTo(BigDecimal.ZERO) != 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
            price = amount.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
        }
        model.setValue("price", price, rowIndex);
    }

    /**
     * 空转零
     * @param model
     * @param key
     * @param i
     * @return
     */
    public BigDecimal getNullToZero(IDataModel model, String key, int i) {
        // 在model中是否存在相关字段key判断
        IDataEntityProperty property = model.getDataEntityType().findProperty(key);
        // A key the entity does not define reads as zero instead of being passed to getValue, so
        // callers can use it across bill types.
        if (property == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = (BigDecimal) model.getValue(key, i);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * Recomputes the last row's discountrate from its rebalanced discountamount. Nothing is
     * written unless qty and amountandtax are both non-zero. An unknown type code returns without
     * writing; an empty type or an unmatched enum value writes zero.
     */
    private void calDiscountRate(int lastRow, IDataModel model) {
        int discountRatePrecision = 4;
        BigDecimal priceAndTax = getNullToZero(model, "priceandtax", lastRow);
        BigDecimal taxRate = getNullToZero(model, "taxrate", lastRow);
        BigDecimal qty = getNullToZero(model, "qty", lastRow);
        BigDecimal discountAmount = getNullToZero(model, "discountamount", lastRow);
        String discountType = (String) model.getValue("discounttype", lastRow);
        BigDecimal discountRate = BigDecimal.ZERO;
        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", lastRow);
        if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(amountAndTax) != 0) {
            if (StringUtils.isNotEmpty(discountType)) {
                DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
                if (null == discountTypeEnum) {
                    return ;
                }
                switch (discountTypeEnum) {
                    case DISRATE:
                        // The rate is expressed as a percent of the pre-discount total (tax-inclusive
                        // price times qty), at 4 decimals. Example: discount 5 on a total of 200 gives 2.5000.
                        BigDecimal totalBeforeDiscount = priceAndTax.multiply(qty);
                        if (BigDecimal.ZERO.compareTo(totalBeforeDiscount) != 0) {
                            discountRate = discountAmount.multiply(BigDecimalConstants.ONEHUNDRED).divide(
                                    totalBeforeDiscount, discountRatePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                        break;
                    case UNITDIS:
                    case DISAMT:
                        // With tax-inclusive pricing the per-unit discount is discountamount / qty
                        // at 2 decimals.
                        if (hasTax(model)) {
                            discountRate = discountAmount.divide(qty, 2, BigDecimal.ROUND_HALF_UP);
                            break;
                        }
                        // Otherwise the discount is taken net of tax, with taxrate turned into a
                        // fraction. Example: discountamount 11, qty 10 and rate 10 give 11 / (10 ×
                        // 1.10) = 1.00.
                        taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                                BigDecimal.ROUND_HALF_UP);
                        discountRate = discountAmount.divide(qty.multiply(BigDecimal.ONE.add(taxRate)), 2,
                                BigDecimal.ROUND_HALF_UP);
                        break;
                    default:
                }
            }
            model.setValue("discountrate", discountRate, lastRow);
        }
    }

    public boolean hasTax(IDataModel model) {
        // Reads istax from the bill header, not from a row.
        boolean isTax = (boolean) model.getValue("istax");
        return isTax;
    }

    /**
     * 空转零
     * @param entry
     * @param key
     * @return
     */
    public BigDecimal getNullToZeroByObj(DynamicObject entry, String key) {
        // Returns the entry's value for the key, or zero when that value is null.
        BigDecimal value = entry.getBigDecimal(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * 处理末尾行平衡
     *
     * @param model       模型
     * @param srcValue    源行数值
     * @param srcRowIndex 源行下标
     * @param newRowIndex 新增行下表
     * @param fieldKey    字段key
     */
    private void dealLastLineField(IDataModel model, BigDecimal srcValue, Integer srcRowIndex,
        List<Integer> newRowIndex, String fieldKey) {
        // Assumes the source row and every new row except the last hold the source row's current
        // value. Example: srcValue 10, 3.33 on the source row and two new rows give the last row
        // 10 - 6.66 = 3.34, so the rows sum to 10.
        BigDecimal baseQty = (BigDecimal)model.getValue(fieldKey, srcRowIndex);
        BigDecimal lastBaseQty = srcValue.subtract(baseQty.multiply(new BigDecimal(newRowIndex.size())));
        model.setValue(fieldKey, lastBaseQty, newRowIndex.get(newRowIndex.size() - 1));
    }

    /**
     * 计算期初单据的数量类型字段(数量/已收货数量/已发货数量及对应的基本数量、辅助单位数量)
     *
     * @param billView    视图对象
     * @param entryKey    分录实体标识
     * @param srcRowIndex 源行下标
     * @param newRowIndex 新增行下标
     * @param rowQtyMap   数量与行下标键值对
     */
    private void calInitBillQty(IFormView billView, String entryKey, Integer srcRowIndex, List<Integer> newRowIndex,
        Map<Integer, BigDecimal> rowQtyMap) {
        // Every distribution is built from the source row before any write, so each map splits the
        // original value.
        IDataModel model = billView.getModel();
        // 已收货数量
        Map<Integer, BigDecimal> yReceiveQtyMap =
            getRowIndexQtyMapping(model, entryKey, "yreceiveqty", "unit", srcRowIndex, newRowIndex);
        // 已发货数量
        Map<Integer, BigDecimal> ySendQtyMap =
            getRowIndexQtyMapping(model, entryKey, "ysendqty", "unit", srcRowIndex, newRowIndex);
        // 辅助单位数量
        Map<Integer, BigDecimal> rowQtyUnit2ndMap =
            getRowIndexQtyMapping(model, entryKey, "qtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        // 辅助单位已初始化数量
        Map<Integer, BigDecimal> rowYStartQtyMap =
            getRowIndexQtyMapping(model, entryKey, "ystartqtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        // 辅助单位单据日期前累计已收货数量
        Map<Integer, BigDecimal> rowYReceiveQtyMap =
            getRowIndexQtyMapping(model, entryKey, "yreceiveqtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        // 辅助单位单据日期前已发货数量
        Map<Integer, BigDecimal> rowYSendQtyMap =
            getRowIndexQtyMapping(model, entryKey, "ysendqtyunit2nd", "unit2nd", srcRowIndex, newRowIndex);
        // 源行基本数量字段
        BigDecimal srcBaseQty = (BigDecimal)model.getValue("baseqty", srcRowIndex);
        // Base-unit totals are saved before the unit quantities are rewritten, because
        // dealLastLineField balances against these saved values while reading the source row's
        // current ones.
        BigDecimal yStartBaseQty = (BigDecimal)model.getValue("ystartbaseqty", srcRowIndex);
        BigDecimal yReceiveBaseQty = (BigDecimal)model.getValue("yreceivebaseqty", srcRowIndex);
        BigDecimal ySendBaseQty = (BigDecimal)model.getValue("ysendbaseqty", srcRowIndex);

        // Unit quantities are written outside init mode; base-unit balancing and the aux-unit
        // quantities follow in init mode.
        setQtyValue(model, srcRowIndex, newRowIndex, rowQtyMap, "qty");
        setQtyValue(model, srcRowIndex, newRowIndex, yReceiveQtyMap, "yreceiveqty");
        setQtyValue(model, srcRowIndex, newRowIndex, ySendQtyMap, "ysendqty");
        model.beginInit();
        // 处理基本数量末尾行平衡
        dealLastLineField(model, srcBaseQty, srcRowIndex, newRowIndex, "baseqty");
        dealLastLineField(model, yStartBaseQty, srcRowIndex, newRowIndex, "ystartbaseqty");
        dealLastLineField(model, yReceiveBaseQty, srcRowIndex, newRowIndex, "yreceivebaseqty");
        dealLastLineField(model, ySendBaseQty, srcRowIndex, newRowIndex, "ysendbaseqty");
        setQtyValue(model, srcRowIndex, newRowIndex, rowQtyUnit2ndMap, "qtyunit2nd");
        setQtyValue(model, srcRowIndex, newRowIndex, rowYStartQtyMap, "ystartqtyunit2nd");
        setQtyValue(model, srcRowIndex, newRowIndex, rowYReceiveQtyMap, "yreceiveqtyunit2nd");
        setQtyValue(model, srcRowIndex, newRowIndex, rowYSendQtyMap, "ysendqtyunit2nd");
        model.endInit();
    }

    /**
     * 设置数量值
     *
     * @param model       模型
     * @param srcRowIndex 源行下标
     * @param newRowIndex 新行下标
     * @param rowQtyMap   数量与行下标键值对
     * @param qtyFieldKey 数量字段key
     */
    private void setQtyValue(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex,
        Map<Integer, BigDecimal> rowQtyMap, String qtyFieldKey) {
        // An empty map means the source value was null or zero, or nothing was split, so the field
        // is left untouched on every row.
        if (rowQtyMap.isEmpty()) {
            return;
        }
        model.setValue(qtyFieldKey, rowQtyMap.get(srcRowIndex), srcRowIndex);
        for (Integer rowIndex : newRowIndex) {
            model.setValue(qtyFieldKey, rowQtyMap.get(rowIndex), rowIndex);
        }
    }

    /**
     * 获取数量与行下标对应关系
     *
     * @param model       模型
     * @param entryKey    分录实体标识
     * @param qtyFieldKey 数量字段key
     * @param unitKey     计量单位字段key
     * @param srcRowIndex 源行下标
     * @param newRowIndex 新行下标
     * @return
     */
    private Map<Integer, BigDecimal> getRowIndexQtyMapping(IDataModel model, String entryKey, String qtyFieldKey,
        String unitKey, Integer srcRowIndex, List<Integer> newRowIndex) {
        // The source row counts as one share, so the value is split across the new rows plus one.
        int rowCount = newRowIndex.size() + 1;
        Map<Integer, BigDecimal> rowQtyMap = new HashMap<>(rowCount);
        DynamicObjectCollection billEntry = model.getDataEntity().getDynamicObjectCollection(entryKey);
        if (billEntry.isEmpty() || newRowIndex.isEmpty()) {
            return rowQtyMap;
        }
        DynamicObject entry = (DynamicObject)billEntry.get(srcRowIndex);
        BigDecimal srcQty = entry.getBigDecimal(qtyFieldKey);
        // A null or zero source value yields an empty map instead of a split.
        if (srcQty == null || BigDecimal.ZERO.compareTo(srcQty) == 0) {
            return rowQtyMap;
        }

        // 按计量单位精度平均分配，余数归最后一行
        DynamicObject unit = entry.getDynamicObject(unitKey);
        if (unit != null) {
            // unitPrecision is instance state, so a row without a unit reuses the precision left
            // by the previous call on this instance, or 10 before any call.
            unitPrecision = unit.getInt("precision");
        }
        // RoundingMode.DOWN truncates the share, so the last row's remainder never flips sign.
        // Example: 10 over three rows at precision 2 gives 3.33, 3.33 and 10 - 6.66 = 3.34.
        BigDecimal average = srcQty.divide(new BigDecimal(rowCount), unitPrecision, RoundingMode.DOWN);
        BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
        BigDecimal lastRowQty = srcQty.subtract(multiply);
        rowQtyMap.put(srcRowIndex, average);
        for (int i = 0; i < newRowIndex.size() - 1; i++) {
            rowQtyMap.put(newRowIndex.get(i), average);
        }
        rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowQty);
        return rowQtyMap;
    }
}
