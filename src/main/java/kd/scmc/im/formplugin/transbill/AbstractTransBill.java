/*
 * Base edit plugin for transfer bills that keeps each entry row's owners and keepers in line with
 * the organisations on the two sides. A type field picks its side by name: a key starting with
 * "out" reads the field named by getTransOutOrgKey, and any other key reads getTransInOrgKey. Row
 * initialisation on add, the whole-entry initEntry and the out-org change handler all go through
 * setOwner and setKeeper, which write only when the row's type is "bos_org". Grid binding
 * recomputes location enablement row by row, and F7 events go to
 * TransBillCommonBeforeF7SelectListener.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.formplugin.ImBillEditPlugin;

/**
 * 调拨单据编辑插件基类：调出方为 getTransOutOrgKey() 组织，分录的调出货主 outowner、调出保管者 outkeeper 属于它；
 * 调入方为 getTransInOrgKey() 组织，分录的货主 owner、保管者 keeper 属于它。新增的分录行取双方的默认货主、保管者。
 * 子类未处理的F7交给 TransBillCommonBeforeF7SelectListener。
 */
public abstract class AbstractTransBill extends ImBillEditPlugin {
    private static final String ORG = "bos_org";

    /**
     * 调出组织字段
     */
    protected abstract String getTransOutOrgKey();

    /**
     * 调入组织字段
     */
    protected abstract String getTransInOrgKey();

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        new TransBillCommonBeforeF7SelectListener(getView()).beforeF7Select(e);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        super.entryGridBindData(e);
        // Evaluated once for the whole bind, not per row. Each row gets the warehouse-based
        // location rule before the pushed-row hook, so the hook runs last.
        boolean isDraw = isDrawByBOTP();
        for (RowDataEntity row : e.getRows()) {
            setBillEntryEnable(row);
            setBillEntryEnable4IsDraw(row, isDraw);
        }
    }

    /**
     * 分录行的可编辑性：仓库启用仓位管理时仓位可录入
     */
    protected void setBillEntryEnable(RowDataEntity row) {
        updateEnableLocation("location", row.getDataEntity().getDynamicObject("warehouse"), row.getRowIndex());
    }

    /**
     * 下推生成的分录行的可编辑性
     */
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
    }

    /**
     * 分录的货主、保管者取调入、调出组织的默认值
     */
    protected void initEntry(DynamicObject inOrg, DynamicObject outOrg) {
        for (int i = 0; i < getModel().getEntryRowCount("billentry"); i++) {
            initRow(i, inOrg, outOrg);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if ("billentry".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                // Only billentry rows are initialised: each new row's in-side type fields take the
                // in-org's defaults, and its out-side fields take the out-org's.
                initRow(row.getRowIndex(), getSideOrg("ownertype"), getSideOrg("outownertype"));
            }
        }
    }

    private void initRow(int row, DynamicObject inOrg, DynamicObject outOrg) {
        setOwner("ownertype", row, inOrg);
        setOwner("outownertype", row, outOrg);
        setKeeper("keepertype", row, inOrg);
        setKeeper("outkeepertype", row, outOrg);
    }

    /**
     * 库存事务变化后按新事务处理字段可见性
     */
    protected void changeInvScheme(PropertyChangedArgs e) {
        handleVisible();
    }

    /**
     * 值更新是否需要联动处理：以 fireEvent 为 false 设置的值不联动
     */
    protected boolean isPropertyChange(PropertyChangedArgs e) {
        // The event argument is not consulted. Only an explicit Boolean.FALSE in the thread-local
        // suppresses linkage, so an unset (null) value counts as a real change.
        return !Boolean.FALSE.equals(DataChangeHelper.triggerChangeEventLocal.get());
    }

    /**
     * 同步物流助手数据：单据没有物流助手分录时没有要同步的数据
     */
    protected void updateLogisticBill(String key) {
    }

    protected void updateEnableLocation(String locationKey, DynamicObject warehouse, int row) {
        new ImBillEditHelper(getView()).updateEnableLocation(locationKey, warehouse, row);
    }

    /**
     * 结算币别为组织的本位币
     */
    protected void setSettleCurrency(DynamicObject org) {
        // A null org, or an org with no currency table, clears settlecurrency. Otherwise the
        // table's baseCurrencyID entry is written.
        Map<String, Long> currency = org == null ? null : CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
        getModel().setValue("settlecurrency", currency == null ? null : currency.get("baseCurrencyID"));
    }

    /**
     * 货主类型为组织时，货主取所属组织（货主类型以 out 开头为调出方）的默认货主
     */
    protected void dealOwner(String ownerTypeKey, int row) {
        setOwner(ownerTypeKey, row, getSideOrg(ownerTypeKey));
    }

    /**
     * 保管者类型为组织时，保管者为所属组织
     */
    protected void dealKeeper(String keeperTypeKey, int row) {
        setKeeper(keeperTypeKey, row, getSideOrg(keeperTypeKey));
    }

    private DynamicObject getSideOrg(String typeKey) {
        // Example: "outkeepertype" resolves through getTransOutOrgKey, while "keepertype" and
        // "ownertype" resolve through getTransInOrgKey.
        return (DynamicObject) getModel().getValue(typeKey.startsWith("out") ? getTransOutOrgKey() : getTransInOrgKey());
    }

    private void setOwner(String ownerTypeKey, int row, DynamicObject org) {
        if (ORG.equals(getModel().getValue(ownerTypeKey, row))) {
            // The value field is the type key with "type" removed, so "outownertype" writes
            // "outowner". Owners get the org's default owner from OwnerHelper, whereas setKeeper
            // writes the org's own pk. Any other owner type leaves the row untouched.
            getModel().setValue(ownerTypeKey.replace("type", ""), org == null ? null : OwnerHelper.getOwnerDefValue((Long) org.getPkValue()), row);
        }
    }

    private void setKeeper(String keeperTypeKey, int row, DynamicObject org) {
        if (ORG.equals(getModel().getValue(keeperTypeKey, row))) {
            getModel().setValue(keeperTypeKey.replace("type", ""), org == null ? null : org.getPkValue(), row);
        }
    }

    /**
     * 清空所有分录行的字段
     */
    protected void clearDTFiled(String entryField) {
        for (int i = 0; i < getModel().getEntryRowCount("billentry"); i++) {
            getModel().setValue(entryField, null, i);
        }
    }

    /**
     * 仓库变化后清空仓位，仓库启用仓位管理时仓位可录入
     */
    protected void changeWarehouse(PropertyChangedArgs e, String locationKey) {
        changeOutWarehouse(e.getChangeSet(), locationKey);
    }

    /**
     * 调出组织变化：结算币别、调出方货主和保管者随之变化；同组织调拨（A）时调入组织与调出组织相同
     */
    protected void changeOutorg(PropertyChangedArgs e) {
        // Only the first change in the set is read, and its new value drives the currency and
        // every row's out-side owner and keeper.
        DynamicObject outOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
        setSettleCurrency(outOrg);
        for (int i = 0; i < getModel().getEntryRowCount("billentry"); i++) {
            dealOwner("outownertype", i);
            dealKeeper("outkeepertype", i);
        }
        // For transfer type "A" the in-org field is set to the same org, after the out-side rows
        // are updated.
        if ("A".equals(getModel().getValue("transtype"))) {
            getModel().setValue(getTransInOrgKey(), outOrg);
        }
    }
}
