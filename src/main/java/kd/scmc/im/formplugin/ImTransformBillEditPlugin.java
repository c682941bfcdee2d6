/*
 * Serves as the base edit plugin for transform bills. Each billentry row holds the
 * before-transform values, and its sub-rows hold the after-transform values, addressed by (subRow,
 * parentRow). It adds a row-click listener and its own F7 handler on top of the inventory-bill
 * base. It runs initNewBeforeEntry on every billentry row of a new bill and on each added
 * billentry row. After-side changes recompute base quantity from qty1 or unit1, or reset lot and
 * shelf-life editability on material1. The quantity setters write in init mode and recompute the
 * dependent values themselves.
 */
package kd.scmc.im.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.MaterialHelper;

/**
 * 形态转换单据编辑插件基类：转换前分录 billentry，其子分录 afterentity 为转换后分录，转换后字段为转换前字段加后缀 1。
 * 单据字段的F7过滤交给 ImTransformBillBeforeF7Select。
 */
public class ImTransformBillEditPlugin extends ImBillEditPlugin implements RowClickEventListener {
    /** 转换后字段的后缀 */
    protected String subSuffix = "1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getControl("billentry");
        // There is no null check here, so the form must have a billentry grid.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Replaces the parent handler, so ImBillBeforeF7Select is not called on this form.
        new ImTransformBillBeforeF7Select(getView()).beforeF7Select(e);
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Initializes every billentry row that is present when a new bill is created.
        for (int i = 0; i < getModel().getEntryRowCount("billentry"); i++) {
            initNewBeforeEntry(i);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Rows added to other entries are ignored; only before-transform rows get defaults.
        if ("billentry".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                initNewBeforeEntry(row.getRowIndex());
            }
        }
    }

    /**
     * 新增转换前分录行的默认值
     */
    protected void initNewBeforeEntry(int rowIndex) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // super runs first, so the parent's quantity and amount logic handles the before-transform
        // keys before the after-side branch below.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so the after-side handling covers one
        // row per event; its row index is the sub-row and its parent index is the billentry row.
        ChangeData change = e.getChangeSet()[0];
        if ("qty1".equals(key) || "unit1".equals(key)) {
            changeQty1OrUnit1(key, change.getNewValue(), change.getRowIndex(), change.getParentRowIndex());
        } else if ("material1".equals(key)) {
            setSubEntryByMaterial(change.getRowIndex(), change.getParentRowIndex());
        }
    }

    protected void setSubEntryByMaterial(int subRow, int parentRow) {
        DynamicObject material = (DynamicObject) getModel().getValue("material1", subRow, parentRow);
        // The base implementation ignores masterMaterial; it is passed so that overrides can use
        // it.
        setSubEntryByMaterial(material, MaterialHelper.getMaterialByMatBiz(material), subRow);
    }

    /**
     * 转换后物料启用批号、保质期管理时批号、生产日期和到期日可录入
     */
    protected void setSubEntryByMaterial(DynamicObject material1, DynamicObject masterMaterial, int subRow) {
        // With no material both pairs are disabled. enablelot controls lot1 and lotnumber1, and
        // enableshelflifemgr controls producedate1 and expirydate1.
        getView().setEnable(material1 != null && material1.getBoolean("enablelot"), subRow, "lot1", "lotnumber1");
        getView().setEnable(material1 != null && material1.getBoolean("enableshelflifemgr"), subRow, "producedate1", "expirydate1");
    }

    /**
     * 值是否真的变化
     */
    protected boolean isChanged(PropertyChangedArgs e) {
        ChangeData change = e.getChangeSet()[0];
        // Reference values are compared by primary key, so choosing another object for the same
        // record counts as unchanged, while null against any value counts as changed.
        Object oldValue = change.getOldValue() instanceof DynamicObject ? ((DynamicObject) change.getOldValue()).getPkValue() : change.getOldValue();
        Object newValue = change.getNewValue() instanceof DynamicObject ? ((DynamicObject) change.getNewValue()).getPkValue() : change.getNewValue();
        return !Objects.equals(oldValue, newValue);
    }

    /**
     * 转换后数量或单位变化：按单位换算转换后基本数量
     */
    protected void changeQty1OrUnit1(String propName, Object newValue, int rowIndex, int parentRowIndex) {
        IDataModel model = getModel();
        // propName and newValue are not read here; all four inputs are read back from the model at
        // (rowIndex, parentRowIndex).
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv((DynamicObject) model.getValue("material1", rowIndex, parentRowIndex),
                (DynamicObject) model.getValue("unit1", rowIndex, parentRowIndex), (BigDecimal) model.getValue("qty1", rowIndex, parentRowIndex),
                (DynamicObject) model.getValue("baseunit1", rowIndex, parentRowIndex));
        model.setValue("baseqty1", baseQty, rowIndex, parentRowIndex);
    }

    /**
     * 物料（主档）从源单位到目标单位的换算率，目标数量 = 源数量 × 换算率；没有换算关系时为 null
     */
    protected BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        return BillUnitAndQtytHelper.getUnitRate(materialId, srcUnitId, desUnitId);
    }

    /**
     * 设置转换后单位或数量（unit1、qty1、qtyunit2nd1），并换算转换后基本数量
     */
    protected void setAfterBizQtyAndUnit(IDataModel model, int subRow, int parentRow, String afterKey, Object newValue) {
        // The value is set between beginInit and endInit, so base quantity is recomputed
        // explicitly below for qty1 and unit1 only; any other key is just stored.
        model.beginInit();
        model.setValue(afterKey, newValue, subRow, parentRow);
        model.endInit();
        if ("qty1".equals(afterKey) || "unit1".equals(afterKey)) {
            changeQty1OrUnit1(afterKey, newValue, subRow, parentRow);
        }
    }

    /**
     * 转换后辅助数量：录入时取录入值，否则为转换后基本数量按辅助单位（unit2nd1）换算
     */
    protected void setAfterAuxBizQtyAndUnit(IDataModel model, int subRow, int parentRow, String afterKey, Object newValue) {
        Object auxQty = newValue;
        // For any key other than qtyunit2nd1, the passed value is dropped and the auxiliary
        // quantity is recomputed: base quantity 10 at a base-to-auxiliary rate of 0.5 gives 5. A
        // missing unit, base unit, rate or base quantity gives null.
        if (!"qtyunit2nd1".equals(afterKey)) {
            DynamicObject auxUnit = (DynamicObject) model.getValue("unit2nd1", subRow, parentRow);
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit1", subRow, parentRow);
            DynamicObject material = MaterialHelper.getMaterialByMatBiz((DynamicObject) model.getValue("material1", subRow, parentRow));
            // The rate runs from the base unit to the auxiliary unit on the master material; a
            // null master material passes a null id.
            BigDecimal rate = auxUnit == null || baseUnit == null ? null
                    : getUnitRateConv(material == null ? null : (Long) material.getPkValue(), (Long) baseUnit.getPkValue(), (Long) auxUnit.getPkValue());
            BigDecimal baseQty = (BigDecimal) model.getValue("baseqty1", subRow, parentRow);
            auxQty = rate == null || baseQty == null ? null : baseQty.multiply(rate);
        }
        model.beginInit();
        model.setValue("qtyunit2nd1", auxQty, subRow, parentRow);
        model.endInit();
    }
}
