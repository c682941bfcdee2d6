/*
 * Serves as the base edit plugin for inventory bills. At registration it sends F7 events to
 * ImBillBeforeF7Select and listens to billentry grid binding; after binding it refreshes
 * visibility and the drawn-from-upstream enable state. Property changes drive the entry
 * calculations. A quantity or unit change converts each quantity field present on the row to its
 * base quantity. A qty change rescales the opening base quantity. A qty or price change recomputes
 * amount, tax-inclusive amount and discount amount. Subclasses fill in the empty visibility and
 * enable hooks.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.utils.FormUtils;

/**
 * 库存单据编辑插件基类：单据字段的F7过滤交给 ImBillBeforeF7Select，分录数量按单位换算基本数量，金额 = 数量 × 折后单价。
 */
public class ImBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, getModel().getDataEntityType());
        EntryGrid entryGrid = getControl("billentry");
        // The null check lets a form without a billentry grid still register the F7 listener.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        new ImBillBeforeF7Select(getView()).beforeF7Select(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleVisible();
        // The drawn state is recomputed from the loaded entries on every bind.
        setEnable4IsDraw(isDrawByBOTP());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("biztype".equals(key)) {
            handleVisible();
        } else if ("qty".equals(key) || "unit".equals(key) || "price".equals(key) || "yreceiveqty".equals(key)
                || "ysendqty".equals(key)) {
            // Each changed row in the change set is recalculated at its own row index.
            for (ChangeData change : e.getChangeSet()) {
                DynamicObject entry = change.getDataEntity();
                int row = change.getRowIndex();
                // 数量（期初单据还有已收货、已发货数量）按单位换算基本数量
                for (String qtyKey : new String[] {"qty", "yreceiveqty", "ysendqty"}) {
                    // A quantity field is converted only when it exists on this entry and either
                    // that field or unit changed, so a unit change refreshes all three. The target
                    // key swaps qty for baseqty; for example, yreceiveqty is written to
                    // yreceivebaseqty.
                    if ((qtyKey.equals(key) || "unit".equals(key)) && entry.containsProperty(qtyKey)) {
                        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(entry.getDynamicObject("material"),
                                entry.getDynamicObject("unit"), entry.getBigDecimal(qtyKey), entry.getDynamicObject("baseunit"));
                        getModel().setValue(qtyKey.replace("qty", "baseqty"), baseQty, row);
                    }
                }
                // 期初单据已初始化基本数量按数量变化的比例保留本行份额
                if ("qty".equals(key) && entry.containsProperty("ystartbaseqty")) {
                    // Scales ystartbaseqty by new qty over old qty to 10 decimals: with old 4, new
                    // 6 and ystartbaseqty 2, the result is 2 × 6 / 4 = 3. A null or zero old
                    // quantity skips this, which avoids dividing by zero.
                    BigDecimal oldQty = (BigDecimal) change.getOldValue();
                    BigDecimal yStartBaseQty = entry.getBigDecimal("ystartbaseqty");
                    BigDecimal qty = entry.getBigDecimal("qty");
                    if (yStartBaseQty != null && qty != null && oldQty != null && oldQty.signum() != 0) {
                        getModel().setValue("ystartbaseqty", yStartBaseQty.multiply(qty).divide(oldQty, 10, RoundingMode.HALF_UP), row);
                    }
                }
                // Only qty and price reach calAmount; unit, yreceiveqty and ysendqty changes leave
                // the amounts as they are.
                if (("qty".equals(key) || "price".equals(key)) && entry.containsProperty("price") && entry.containsProperty("amount")) {
                    calAmount(entry, row);
                }
            }
        }
    }

    /**
     * 金额 = 数量 × 单价、价税合计 = 数量 × 含税单价，各减去折扣方式的折扣；折扣额：折扣率为数量 × 含税单价 × 折扣率 / 100，
     * 单位折扣额与折扣额为数量 × 折扣，不含税单据按税率还原为含税
     */
    private void calAmount(DynamicObject entry, int row) {
        BigDecimal qty = entry.getBigDecimal("qty");
        // A missing field or an unknown code leaves discountType null, which afterDiscount treats
        // as no discount; a missing discountrate counts as 0.
        DiscountTypeEnum discountType = entry.containsProperty("discounttype") ? DiscountTypeEnum.get(entry.getString("discounttype")) : null;
        BigDecimal discount = entry.containsProperty("discountrate") && entry.getBigDecimal("discountrate") != null
                ? entry.getBigDecimal("discountrate") : BigDecimal.ZERO;
        // amount is written even when the result is null, so an empty qty or price clears it.
        getModel().setValue("amount", afterDiscount(qty, entry.getBigDecimal("price"), discountType, discount), row);
        // Bills whose entries lack the tax-inclusive fields stop once amount is written.
        if (!entry.containsProperty("priceandtax") || !entry.containsProperty("amountandtax")) {
            return;
        }
        BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
        BigDecimal amountAndTax = afterDiscount(qty, priceAndTax, discountType, discount);
        getModel().setValue("amountandtax", amountAndTax, row);
        if (!entry.containsProperty("discountamount") || qty == null) {
            return;
        }
        // Starts at zero, so when there is no discount type or it is NULL, discountamount is
        // written as 0 rather than left at its old value.
        BigDecimal discountAmount = BigDecimal.ZERO;
        if (discountType == DiscountTypeEnum.DISRATE) {
            // Rate example: qty 2, tax-inclusive price 50 and rate 10 give 2 × 50 × 10 / 100 = 10.
            // A null tax-inclusive price writes null.
            discountAmount = priceAndTax == null ? null : qty.multiply(priceAndTax).multiply(discount).divide(BigDecimalConstants.ONEHUNDRED);
        } else if (discountType == DiscountTypeEnum.UNITDIS || discountType == DiscountTypeEnum.DISAMT) {
            // Unit discount and discount amount are both taken as qty × discount: 3 on qty 2 gives
            // 6.
            discountAmount = qty.multiply(discount);
            boolean isTax = getModel().getDataEntity().containsProperty("istax") && (boolean) getModel().getValue("istax");
            BigDecimal taxRate = entry.containsProperty("taxrate") ? entry.getBigDecimal("taxrate") : null;
            // When the header is not tax-inclusive, the discount is grossed up by the tax rate: 6
            // at rate 13 becomes 6 × 1.13 = 6.78.
            if (!isTax && taxRate != null) {
                discountAmount = discountAmount.multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimalConstants.ONEHUNDRED)));
            }
        }
        getModel().setValue("discountamount", discountAmount, row);
    }

    /**
     * With qty 2 and price 50, a rate of 10 gives 2 × 50 × 0.9 = 90, a unit or amount discount of
     * 3 gives 2 × (50 − 3) = 94, and no discount type gives 100. A null qty or price returns null.
     */
    private BigDecimal afterDiscount(BigDecimal qty, BigDecimal price, DiscountTypeEnum discountType, BigDecimal discount) {
        if (qty == null || price == null) {
            return null;
        }
        if (discountType == DiscountTypeEnum.DISRATE) {
            return qty.multiply(price).multiply(BigDecimal.ONE.subtract(discount.divide(BigDecimalConstants.ONEHUNDRED)));
        } else if (discountType == DiscountTypeEnum.UNITDIS || discountType == DiscountTypeEnum.DISAMT) {
            return qty.multiply(price.subtract(discount));
        }
        return qty.multiply(price);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
    }

    /**
     * 字段可见性：打开单据及业务类型变化时处理
     */
    protected void handleVisible() {
    }

    /**
     * 单据由上游单据下推（分录有关联记录 billentry_lk）时的可录性
     */
    protected void setEnable4IsDraw(boolean isDraw) {
    }

    /**
     * 单据是否由上游单据下推：分录有关联记录
     */
    protected boolean isDrawByBOTP() {
        // As in the application-bill base, only the first entry row is checked; containsProperty
        // covers entries that have no billentry_lk.
        DynamicObjectCollection entries = getModel().getEntryEntity("billentry");
        return !entries.isEmpty() && entries.get(0).containsProperty("billentry_lk")
                && !entries.get(0).getDynamicObjectCollection("billentry_lk").isEmpty();
    }

    /**
     * 设置分录字段值（转换后、子分录字段为当前行的子分录行）；fireEvent 为 false 时插件不做联动
     */
    protected void setValue(String key, Object value, int rowIndex, boolean fireEvent) {
        // Delegates to DataChangeHelper with this form's model.
        DataChangeHelper.setValue(getModel(), key, value, rowIndex, fireEvent);
    }

    /**
     * 仓库变化后清空仓位，仓库启用仓位管理时仓位可录入
     */
    protected void changeOutWarehouse(ChangeData[] changes, String locationKey) {
        // One helper serves all changed rows. Each row's location is cleared first, and then its
        // enabled state is set from that row's new warehouse.
        ImBillEditHelper helper = new ImBillEditHelper(getView());
        for (ChangeData change : changes) {
            getModel().setValue(locationKey, null, change.getRowIndex());
            helper.updateEnableLocation(locationKey, (DynamicObject) change.getNewValue(), change.getRowIndex());
        }
    }

    protected InvSchemeService getInvSchemeService() {
        // Looks the service up from the current view on every call.
        return InvSchemeServiceFactory.getService(getView());
    }

    protected DynamicObject getBill() {
        return getModel().getDataEntity();
    }
}
