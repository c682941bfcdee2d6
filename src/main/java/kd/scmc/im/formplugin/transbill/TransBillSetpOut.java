/*
 * Drives the edit form of a stock transfer bill: it reacts to field changes, toolbar clicks, new
 * rows and lookup (F7) openings to keep the transfer-in organization, the transit fields, the
 * warehouses and the price fields consistent. A change to the inventory scheme flows through
 * changeInvScheme and updateTransit into the "transit" value, and that value decides which owner
 * is copied into the transit owner columns and which organization restricts the in-warehouse
 * lookup. The header fields "transit", "transtype" and "invscheme" are read by most methods, so
 * each one has to be set before the methods that copy owners or set visibility read it.
 */
package kd.scmc.im.formplugin.transbill;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.ImBillEditHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.utils.FormUtils;

/**
 * Uses "org" as the transfer-out organization key and "inorg" as the transfer-in key, which the
 * parent class reads through the two getter overrides.
 */
public class TransBillSetpOut extends AbstractTransBill {
    /**
     * The same value is compared against both the "transit" field and the "transtype" field.
     * updateTransit only ever writes this value or null into "transit".
     */
    private static final String TRANSIT_OUT = "A";
    /**
     * The only value in this class that makes transit owners come from the in-side owner columns
     * and makes an in-org change clear the in warehouses.
     */
    private static final String TRANSIT_IN = "B";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册单据编辑中所有F7事件
        FormUtils.addF7Listener(this, new String[] {"owner", "outowner", getTransOutOrgKey(), getTransInOrgKey(),
            "keeper", "outkeeper", "warehouse", "location", "inwarehouse", "inlocation"});

        // 注册物流助手工具栏
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs first so that "transit" already holds its value when updateTransitOwner reads it at
        // the end of this method.
        this.updateTransit((DynamicObject)this.getModel().getValue("invscheme"));
        // The out org is read before setOrg runs, because setOrg only changes the in org and the
        // settlement currency follows the out org.
        DynamicObject org = (DynamicObject)this.getModel().getValue(this.getTransOutOrgKey());
        String transType = this.getModel().getDataEntity().getString("transtype");

        // 默认设置成调拨类型 设置调入组织成调出组织
        // 将结算币别联动成调出组织本位币
        this.setOrg(transType);
        // Read after setOrg, so initEntry receives the in org that setOrg may have just copied
        // from the out org or cleared.
        DynamicObject inorg = this.getModel().getDataEntity().getDynamicObject(this.getTransInOrgKey());
        this.setSettleCurrency(org);
        this.initEntry(inorg, org);
        this.updateTransitOwner();// 虚拟仓货主
        this.initInWarehouse();// 调入仓库
    }

    /**
     * For each row, uses the parent's updateEnableLocation to turn the "inlocation" cell on or off
     * according to that row's in-warehouse. The form calls it on new data, after binding and after
     * a row is added.
     */
    private void initInWarehouse() {
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            // 设置调入仓位字段是否可改
            updateEnableLocation("inlocation", (DynamicObject)this.getModel().getValue("inwarehouse", i), i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 获取单据模型
        IDataModel model = getView().getModel();
        switch (itemKey) {
            case "getprice":
                // 获取最新价
                getOrgPrice(model);
                break;
            default:
                break;
        }
    }

    private void getOrgPrice(IDataModel model) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!this.isPropertyChange(e)) {
            return;
        }

        // Only the first change in the set is handled, and its row index is used by the per-row
        // cases below.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        int index = changeSet.getRowIndex();

        // 值没有改变，则不更新
        if (newValue != null && newValue.equals(oldValue)) {
            return;
        }

        String key = e.getProperty().getName();
        // Called for every key that got past the checks above, before the key-specific handling.
        this.updateLogisticBill(key);

        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "transtype":
                // 设置调入组织
                this.setOrg(newValue);
                this.setInOrgEnable();
                break;
            case "inorg":
                int entryRowCount = this.getModel().getEntryRowCount("billentry");
                Object trans = this.getModel().getValue("transit");
                boolean isTransIn = TRANSIT_IN.equals(trans);
                // Every row's owner and keeper are worked out again for the new in org.
                // In-warehouses and in-locations are cleared only when transit is "B", because
                // only then is the in-warehouse lookup filtered by the in org.
                for (int i = 0; i < entryRowCount; i++) {
                    dealOwner("ownertype", i);
                    dealKeeper("keepertype", i);

                    if (isTransIn) {
                        this.getModel().setValue("inwarehouse", null, i);
                        this.getModel().setValue("inlocation", null, i);
                    }
                }
                break;
            case "org":
                int entryRowCount2 = this.getModel().getEntryRowCount("billentry");
                for (int i = 0; i < entryRowCount2; i++) {
                    dealOwner("outownertype", i);
                    dealKeeper("outkeepertype", i);
                }
                break;
            // changeInvScheme sets "transit" from the new scheme before updateTransitOwner reads
            // it, so this order must be kept.
            case "invscheme":
                changeInvScheme(e);
                this.update4InScheme();
                handleIsVisible();

                this.updateTransitOwner();
                break;
            case "isfreegift":
                changeIsPresent(newValue, index);
                break;

            // A transit change moves the in-warehouse lookup to the other organization (see
            // inWareHouseFilter), so every row's in-warehouse and in-location are cleared and the
            // transit owners are copied again.
            case "transit":
                int rowCount = this.getModel().getEntryRowCount("billentry");
                for (int i = 0; i < rowCount; i++) {
                    dealKeeper("keepertype", i);
                    this.getModel().setValue("inwarehouse",null,i);
                    this.getModel().setValue("inlocation",null,i);
                }
                this.updateTransitOwner();
                break;
            // These keys still go through the parent's handling first, and then only the changed
            // row's transit owner is synced.
            case "outownertype":
            case "ownertype":
            case "outowner":
            case "owner":
                super.propertyChanged(e);
                updateTransitOwnerByIndex(index);
                break;
            case "inwarehouse":
                changeWarehouse(e, "inlocation");
                break;
            // Keys handled by an earlier case do not reach the parent's propertyChanged, except
            // the owner keys above.
            default:
                super.propertyChanged(e);
        }
    }

    /**
     * Single-row form of updateTransitOwner. Transit "A" copies the row's out-owner type and
     * out-owner, transit "B" copies its in-owner type and owner, and a blank or other value leaves
     * the row unchanged.
     */
    private void updateTransitOwnerByIndex(int index) {
        IDataModel model = this.getModel();
        String transit = (String)model.getValue("transit");
        if (StringUtils.isBlank(transit)) {
            return;
        }
        switch (transit) {
            case TRANSIT_OUT:
                model.setValue("transitownertype", model.getValue("outownertype", index), index);
                model.setValue("transitowner", model.getValue("outowner", index), index);
                break;
            case TRANSIT_IN:
                model.setValue("transitownertype", model.getValue("ownertype", index), index);
                model.setValue("transitowner", model.getValue("owner", index), index);
                break;
            default:
                break;
        }
    }

    protected void changeInWarehouse(PropertyChangedArgs e) {
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        int index = changeSet.getRowIndex();
        this.setLocationIsEnableByInWarehouse((DynamicObject)newValue, index);
    }

    /**
     * The in-location is always cleared first. It is then enabled only when the chosen warehouse
     * has "isopenlocation" set, and it stays disabled when no warehouse is chosen.
     */
    protected void setLocationIsEnableByInWarehouse(DynamicObject warehouse, int rowindex) {
        this.getModel().setValue("inlocation", null, rowindex);
        if (warehouse != null) {
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            this.getView().setEnable(isopenlocation, rowindex, "inlocation");
        } else {
            this.getView().setEnable(false, rowindex, "inlocation");
        }
    }

    /**
     * Applies the same transit-to-owner mapping as updateTransitOwnerByIndex to every entry row.
     * With a blank transit it returns without touching any row.
     */
    private void updateTransitOwner() {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("billentry");
        String transit = (String)model.getValue("transit");
        if (StringUtils.isBlank(transit)) {
            return;
        }
        switch (transit) {
            case TRANSIT_OUT:
                for (int i = 0; i < entryRowCount; i++) {
                    model.setValue("transitownertype", model.getValue("outownertype", i), i);
                    model.setValue("transitowner", model.getValue("outowner", i), i);
                }
                break;
            case TRANSIT_IN:
                for (int i = 0; i < entryRowCount; i++) {
                    model.setValue("transitownertype", model.getValue("ownertype", i), i);
                    model.setValue("transitowner", model.getValue("owner", i), i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重写changeInvScheme，先执行父方法，再更新在途标识、调入组织可用性并初始化分录
     */
    @Override
    protected void changeInvScheme(PropertyChangedArgs e) {
        super.changeInvScheme(e);
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newInvScheme = (DynamicObject)changeData.getNewValue();
        this.updateTransit(newInvScheme);
        DynamicObject inorg = (DynamicObject)this.getModel().getValue(this.getTransInOrgKey());
        DynamicObject outorg = this.getModel().getDataEntity().getDynamicObject(this.getTransOutOrgKey());
        // For a bill drawn from another bill, the in org is locked only when the scheme's
        // bizdirection is "1" and transtype is "B". Every other combination unlocks it, and a null
        // scheme leaves the enable state as it was.
        if (isDrawByBOTP()) {
            DynamicObject invScheme = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (invScheme != null) {
                String bizDirection = invScheme.getString("bizdirection");
                String transtype = (String)this.getModel().getValue("transtype");
                if ("1".equals(bizDirection) && "B".equals(transtype)) {
                    this.getView().setEnable(false, "inorg");
                } else {
                    this.getView().setEnable(true, "inorg");
                }
            }
        }
        // Gets the orgs read after updateTransit has run. The parent's changeInvScheme has already
        // run at the top of this method.
        this.initEntry(inorg, outorg);
    }

    /**
     * Transit becomes "A" only when the scheme updates both transfer-in and transfer-out stock.
     * For example, isinupdate true with isoutupdate false clears transit. A null scheme leaves
     * transit unchanged.
     */
    private void updateTransit(DynamicObject invScheme) {
        if (invScheme == null) {
            return;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");// 是否更新调入库存
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");// 是否更新调出库存
        if (isInUpdate && isOutUpdate) {
            this.getModel().setValue("transit", TRANSIT_OUT);
        } else {
            this.getModel().setValue("transit", null);
        }

    }

    /**
     * Does nothing when the out org or the transfer type is missing. Otherwise the in org takes
     * the out org's key only when the out org is flagged "fisinventory" and the type is "A", and
     * it is cleared in every other case.
     */
    private void setOrg(Object transType) {
        DynamicObject outOrg = this.getModel().getDataEntity().getDynamicObject(this.getTransOutOrgKey());
        if (outOrg == null) {
            return;
        }
        if (transType == null) {
            return;
        }
        boolean isInv = outOrg.getBoolean("fisinventory");
        if (isInv && TRANSIT_OUT.equals(transType)) {
            this.getModel().setValue(this.getTransInOrgKey(), outOrg.getPkValue());
        } else {
            this.getModel().setValue(this.getTransInOrgKey(), null);
        }
    }

    /**
     * Reads transtype from the data entity, so it reflects any value already written by setOrg or
     * propertyChanged.
     */
    private void setInOrgEnable() {
        String transType = this.getModel().getDataEntity().getString("transtype");
        boolean transInOrg = TRANSIT_OUT.equals(transType);
        this.getView().setEnable(!transInOrg, getTransInOrgKey());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();// 字段标识
        IDataModel bill = this.getModel();
        // Any lookup on a field that ImBillEditHelper does not accept for the current main org is
        // cancelled before the field-specific filters are applied.
        boolean isMainOrg = ImBillEditHelper.isMainOrgByF7(this.getView(), bill, fieldKey);
        if (!isMainOrg) {
            e.setCancel(true);
            return;
        }

        switch (fieldKey) {
            case "org":
                beforeSelectOrg(e);
                break;
            case "inwarehouse":
                DynamicObject inOrg = (DynamicObject)bill.getValue("inorg");
                DynamicObject outOrg = (DynamicObject)bill.getValue("org");
                inWareHouseFilter(outOrg, inOrg, e);
                break;
            case "inlocation":
                BeforeF7SelectListener listener = new TransBillCommonBeforeF7SelectListener(getView());
                listener.beforeF7Select(e);
                break;
            default:
                super.beforeF7Select(e);
                break;
        }

    }

    /**
     * Replaces the org lookup's list filter with an "id in" filter over the inventory org ids that
     * the helper returns for this form and the current app.
     */
    protected void beforeSelectOrg(BeforeF7SelectEvent e) {
        String formid = this.getModel().getDataEntityType().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        Object[] orgIdList =
            NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(formid, this.getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "in", orgIdList);
        showParameter.getListFilterParameter().setFilter(filter);
        return;
    }

    @Override
    protected String getTransOutOrgKey() {
        return "org";
    }

    @Override
    protected String getTransInOrgKey() {
        return "inorg";
    }

    @Override
    protected void handleVisible() {
        super.handleVisible();
        this.update4InScheme();
    }

    /**
     * Gift rows get read-only price and amount. Non-gift rows get them editable.
     */
    private void initPriceField(boolean isPresent, int rowIndex) {
        IFormView view = getView();
        boolean isEnable = !isPresent;
        // 价格、金额可编辑性
        view.setEnable(isEnable, rowIndex, "price");
        view.setEnable(isEnable, rowIndex, "amount");
    }

    @Override
    protected void setBillEntryEnable(RowDataEntity row) {
        super.setBillEntryEnable(row);
        // 按是否赠品控制价格、金额是否可以改
        DynamicObject dynamicObject = (DynamicObject)row.getDataEntity();
        // Runs each time the parent sets row enable states, so the gift lock is applied again
        // whenever rows are refreshed.
        Boolean isPresent = dynamicObject.getBoolean("isfreegift");
        initPriceField(isPresent, row.getRowIndex());
    }

    @Override
    protected void setBillEntryEnable4IsDraw(RowDataEntity row, boolean isDraw) {
        super.setBillEntryEnable4IsDraw(row, isDraw);
        // 是否赠品是否可以改
        IFormView view = this.getView();
        int index = row.getRowIndex();

        // 引单不可填
        if (isDraw) {
            view.setEnable(!isDraw, index, "isfreegift");
        }
    }

    /**
     * Checking the gift flag locks the row's price and amount and sets both to Constants.ZERO.
     * Unchecking it unlocks them but does not restore the earlier values.
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        boolean isPresent = (boolean)newValue;
        initPriceField(isPresent, rowIndex);
        if (isPresent) {
            // 是赠品 价格、金额设置为0
            model.setValue("price", Constants.ZERO, rowIndex);
            model.setValue("amount", Constants.ZERO, rowIndex);
        }
    }

    private void update4InScheme() {
        IDataModel bill = this.getModel();
        DynamicObject scheme = (DynamicObject)bill.getValue("invscheme");// 库存管理事务类型
        DynamicObject invScheme = null;
        if (scheme == null || scheme.getPkValue() == null) {
            return;
        }
        // The scheme is loaded again from the cache by its key, so the flag comes from the stored
        // im_invscheme record and not from the field's own copy.
        invScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "im_invscheme");
        boolean isInUpdate = invScheme.getBoolean("isinupdate");// 是否调入仓更新

        // 控制以下这些字段的显隐性
        if (!isInUpdate) {// 调入仓不更新
            // 显示货主、货主类型
            this.getView().setVisible(Boolean.TRUE, new String[] {"owner", "ownertype"});
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets the in-warehouse and transit-owner visibility for an opened bill, then the enable
        // state of each row's in-location.
        handleIsVisible();
        initInWarehouse();
        this.setInOrgEnable();
        // This check runs after setInOrgEnable, so its setEnable wins. For example, with transtype
        // "A" and bizdirection "2", the in org is first locked and then unlocked here.
        if (isDrawByBOTP()) {
            DynamicObject invScheme = (DynamicObject)this.getModel().getValue("invscheme");
            if (invScheme != null) {
                String bizDirection = invScheme.getString("bizdirection");
                String transtype = (String)this.getModel().getValue("transtype");
                if ("1".equals(bizDirection) && "B".equals(transtype)) {
                    this.getView().setEnable(false, "inorg");
                } else {
                    this.getView().setEnable(true, "inorg");
                }
            }
        }
    }

    /**
     * In-warehouse and in-location are visible only when the scheme updates in-stock. The transit
     * owner columns are visible only when the scheme updates both sides, which is the same rule
     * that makes updateTransit set transit to "A".
     */
    private void handleIsVisible() {
        IDataModel model = this.getModel();
        DynamicObject invScheme = (DynamicObject)model.getValue("invscheme");// 库存管理事务类型
        if (invScheme == null) {
            return;
        }
        // 更新调入仓库、仓位可见性
        boolean isInUpdate = invScheme.getBoolean("isinupdate");// 是否更新调入库存
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");// 是否更新调出库存
        this.getView().setVisible(isInUpdate, "inwarehouse", "inlocation");
        // 更新虚拟仓可见性
        this.getView().setVisible(isInUpdate && isOutUpdate, "transitownertype", "transitowner");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // A new row gets its transit owner and its in-location enable state set in the same way as
        // the existing rows.
        this.updateTransitOwner();
        initInWarehouse();
    }

    /**
     * 调出-调入仓库过滤条件 1 调出仓库-调出组织 2 调入仓库-调入组织
     */
    private void inWareHouseFilter(DynamicObject outOrg, DynamicObject inOrg, BeforeF7SelectEvent e) {
        // Without both organizations the lookup is cancelled. Otherwise a warehouse filter is
        // built for each org, and an org without a custom isolation filter falls back to "id in"
        // all of that org's warehouse ids.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // 调入、调出组织不能为空
        if (outOrg != null && inOrg != null) {
            String formId = this.getModel().getDataEntityType().getName();
            QFilter outWhsF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, outOrg);
            QFilter inWhsF7Filter = WareHouseIsolateHelper.getCustomWarehouseF7Filter(formId, inOrg);

            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            if (outWhsF7Filter == null) {
                Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(outOrg.getPkValue().toString()));
                outWhsF7Filter = new QFilter("id", "in", allWhs);
            }
            if (inWhsF7Filter == null) {
                Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(inOrg.getPkValue().toString()));
                inWhsF7Filter = new QFilter("id", "in", allWhs);
            }
            // Existing quick filters are cleared so that only the filter set below applies.
            // Transit "A" uses the out org and its filter, and any other value, including null and
            // "B", uses the in org.
            filterParameter.getQFilters().clear();
            Object value = this.getModel().getValue("transit");
            if (TRANSIT_OUT.equals(value)) {
                showParameter.setUseOrgId(outOrg.getLong("id"));// 调出仓参数
                filterParameter.setFilter(outWhsF7Filter);
            } else {
                showParameter.setUseOrgId(inOrg.getLong("id"));// 调入仓参数
                filterParameter.setFilter(inWhsF7Filter);
            }
        } else {
            e.setCancel(true);
        }
    }
}
