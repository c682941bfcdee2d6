package kd.scmc.im.formplugin;

import java.math.BigDecimal;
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
import kd.scmc.im.utils.FormUtils;

/**
 * 库存单据编辑插件基类：单据字段的F7过滤交给 ImBillBeforeF7Select，分录数量按单位换算基本数量，金额 = 数量 × 单价。
 */
public class ImBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormUtils.addF7Listener(this, getModel().getDataEntityType());
        EntryGrid entryGrid = getControl("billentry");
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
        setEnable4IsDraw(isDrawByBOTP());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("biztype".equals(key)) {
            handleVisible();
        } else if ("qty".equals(key) || "unit".equals(key) || "price".equals(key)) {
            for (ChangeData change : e.getChangeSet()) {
                DynamicObject entry = change.getDataEntity();
                if (!"price".equals(key)) {
                    BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(entry.getDynamicObject("material"),
                            entry.getDynamicObject("unit"), entry.getBigDecimal("qty"), entry.getDynamicObject("baseunit"));
                    getModel().setValue("baseqty", baseQty, change.getRowIndex());
                }
                if (!"unit".equals(key) && entry.containsProperty("price") && entry.containsProperty("amount")) {
                    BigDecimal qty = entry.getBigDecimal("qty");
                    BigDecimal price = entry.getBigDecimal("price");
                    getModel().setValue("amount", qty == null || price == null ? null : qty.multiply(price), change.getRowIndex());
                }
            }
        }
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
        DynamicObjectCollection entries = getModel().getEntryEntity("billentry");
        return !entries.isEmpty() && entries.get(0).containsProperty("billentry_lk")
                && !entries.get(0).getDynamicObjectCollection("billentry_lk").isEmpty();
    }

    /**
     * 设置分录字段值（转换后、子分录字段为当前行的子分录行）；fireEvent 为 false 时插件不做联动
     */
    protected void setValue(String key, Object value, int rowIndex, boolean fireEvent) {
        DataChangeHelper.setValue(getModel(), key, value, rowIndex, fireEvent);
    }

    /**
     * 仓库变化后清空仓位，仓库启用仓位管理时仓位可录入
     */
    protected void changeOutWarehouse(ChangeData[] changes, String locationKey) {
        ImBillEditHelper helper = new ImBillEditHelper(getView());
        for (ChangeData change : changes) {
            getModel().setValue(locationKey, null, change.getRowIndex());
            helper.updateEnableLocation(locationKey, (DynamicObject) change.getNewValue(), change.getRowIndex());
        }
    }

    protected InvSchemeService getInvSchemeService() {
        return InvSchemeServiceFactory.getService(getView());
    }

    protected DynamicObject getBill() {
        return getModel().getDataEntity();
    }
}
