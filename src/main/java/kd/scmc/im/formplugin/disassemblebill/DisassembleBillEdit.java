/*
 * Form plugin for a disassembly bill. Each parent row in "billentry" holds a material to take
 * apart, and its nested "afterentity" rows hold the resulting materials. Quantities stay linked
 * both ways: a sub-row's qty1 is the parent qty times its usagerate, and editing qty1 recomputes
 * usagerate as qty1 / qty. Inventory type, status, owner and keeper pass from parent to sub-rows
 * when rows are added or the parent value changes. The plugin also locks keeper and location
 * cells, narrows F7 lookups, fills lot numbers through a remote lot-code service, and sets the
 * bill currency from the org on new data and after import.
 */
package kd.scmc.im.formplugin.disassemblebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.LotMainFileHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.FormUtils;

import org.apache.commons.lang3.StringUtils;

public class DisassembleBillEdit extends ImTransformBillEditPlugin implements RowClickEventListener {

    // ==================[新增、复制、导入]=====================

    /**
     * 添加按钮点击时事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This toolbar key is the only one itemClick's switch acts on; it starts lot number
        // generation for the after-rows.
        this.addItemClickListeners(new String[] { "scmcgenlotnum" });

        // 拆卸前物料分录的行点击事件
        EntryGrid grid = this.getControl("billentry");
        // Both grids share this plugin as their row-click listener, so entryRowClick runs for
        // clicks in either grid.
        grid.addRowClickListener(this);

        this.addItemClickListeners(new String[] { "advcontoolbarap1" });

        // 拆卸后物料分录的行点击事件
        EntryGrid afterGrid = this.getControl("afterentity");
        afterGrid.addRowClickListener(this);
    }

    /**
     * 拆卸后分录页面渲染
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Keeper locking reads the parent rows and location locking reads the after-rows, so both
        // are reapplied once data is bound.
        this.setAfterMaterialEntryKeeperEnable();
        setBeforeMaterialEntryLocationEnable();
    }

    /**
     * 表格行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Any row click, in either grid, reapplies location locking and the sub-entry setup for
        // the after-rows the model currently returns.
        setBeforeMaterialEntryLocationEnable();
    }

    /**
     * 根据是否启用仓位，来锁定仓位列
     */
    private void setBeforeMaterialEntryLocationEnable() {
        IDataModel model = this.getModel();
        // Despite its name, this method works on the "afterentity" rows and their
        // warehouse1/location1 fields.
        DynamicObjectCollection collections = model.getEntryEntity("afterentity");
        if (collections == null || collections.size() == 0) {
            return;
        }

        for (int i = 0; i < collections.size(); i++) {
            DynamicObject single = collections.get(i);
            DynamicObject warehouse = single.getDynamicObject("warehouse1");
            // This only disables; a row with no warehouse keeps whatever enable state it had, and
            // re-enabling happens in afterWarehousePropertyChange.
            if (warehouse != null && !warehouse.getBoolean("isopenlocation")) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] { "location1" });
            }
            // 根据物料及主物料设置子分录
            DynamicObject material = single.getDynamicObject("material1");
            DynamicObject masterMaterial = null;
            if (material != null) {
                masterMaterial = material.getDynamicObject("masterid");
            }
            // Called for every row, with a null master material when the row has no material yet.
            setSubEntryByMaterial(material, masterMaterial, i);

        }
    }

    /**
     * 保管者类型为组织时，保管者不可编辑
     */
    private void setAfterMaterialEntryKeeperEnable() {
        IDataModel model = this.getModel();
        // Reads the parent "billentry" rows, where the keeper type lives.
        DynamicObjectCollection collections = model.getEntryEntity("billentry");
        if (collections == null || collections.size() == 0) {
            return;
        }
        for (int i = 0; i < collections.size(); i++) {
            DynamicObject single = collections.get(i);
            String keeperType = single.getString("keepertype");
            // Only keeper type "bos_org" locks the keeper cell; any other type leaves the cell as
            // it is.
            if (keeperType != null && "bos_org".equals(keeperType)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] { "keeper" });
            }
        }
    }

    /**
     * 边框工具栏条点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getView().getModel();

        // Keys other than "scmcgenlotnum" return here after super.itemClick has run.
        switch (itemKey) {
            case "scmcgenlotnum":
                // getLotCode throws when there are no after-rows, so saveLotMainFileInfo is never
                // reached in that case; if getLotCode returns early with nothing to fill, the save
                // step still runs.
                this.getLotCode(model);
                this.saveLotMainFileInfo(itemKey, model);
                break;
            default:
                return;
        }
    }

    /**
     * 生成批号规则
     */
    private void getLotCode(IDataModel model) {
        // The parameters tell the lot-code service which entry, material field and lot field to
        // read.
        Map<String, String> param = new HashMap<>(16);
        param.put("entryfield", "afterentity");
        param.put("material", "material1");
        param.put("lotmap", "lotnumber1");
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // seq is read from the parent of the first after-row, which is the billentry row, and
            // passed on plus one; for example a parent seq of 2 is sent as "3".
            int selectIndex = (int)((DynamicObject)entryEntity.get(0).getParent()).get("seq");
            param.put("seq", String.valueOf(selectIndex + 1));
            // The service is only called when at least one row has lot tracking enabled and a lot
            // number that is null or only whitespace; a null data entity also leaves flag false.
            boolean flag = false;
            if (dataEntity != null) {
                // 存在启用批号且批号为空的行时才生成批号
                for (Iterator rowIterator = entryEntity.iterator(); rowIterator.hasNext();) {
                    DynamicObject row = (DynamicObject)rowIterator.next();
                    String lotnum = row.getString("lotnumber1");
                    if (row.getBoolean("material1.enablelot") && (lotnum == null || StringUtils.isEmpty(lotnum.trim()))) {
                        flag = true;
                        break;
                    }
                }
            }

            if (!flag) {
                return;
            }

            // The returned map is keyed by row seq; each value is either a lot number or a message
            // that starts with "ERROR".
            Map<Integer, String> map = (Map)DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService", "getLotCode", new Object[]{dataEntity, entryEntity, param});
            String lotKey = "lotnumber1";
            StringBuilder sb = new StringBuilder();
            // beginInit keeps the setValue calls below from firing property-change handling, which
            // is why each changed row is refreshed by hand after endInit.
            this.getView().getModel().beginInit();
            List<Integer> index = new ArrayList();
            Iterator entryIterator = map.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<Integer, String> entry = (Map.Entry)entryIterator.next();
                Integer seq = (Integer)entry.getKey();
                String msg = (String)entry.getValue();
                // For example, {2: "ERRORno rule"} adds "no rule" to the error text, while {1:
                // "L001"} writes L001 into the row at index 0, since seq - 1 turns the seq into a
                // row index.
                if (msg.startsWith("ERROR")) {
                    sb.append(msg.substring("ERROR".length())).append('\n');
                } else {
                    this.getView().getModel().setValue(lotKey, msg, seq - 1);
                    index.add(seq - 1);
                }
            }

            this.getView().getModel().endInit();
            index.forEach((p) -> {
                this.getView().updateView(lotKey, p);
            });
            // Successful rows are already filled by this point; all failures are reported together
            // in one message.
            if (sb.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("生成批号异常", "DisassembleBillEdit_3", "scmc-im-formplugin", new Object[0]), sb.toString(), MessageTypes.Commit);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请添加拆卸后物料明细数据。", "DisassembleBillEdit_5", "scmc-im-formplugin", new Object[0]));
        }
    }

    /**
     * 保存批号规则信息
     */
    private void saveLotMainFileInfo(String itemKey, IDataModel model) {
        // Lot id path from bill through billentry and afterentity to lot1; the helper also
        // receives the lot number field name.
        final String lotidField = "billentry.afterentity.lot1";
        final String lotnumber = "lotnumber1";
        DynamicObject bill = model.getDataEntity();
        DynamicObjectCollection entryEntity = model.getEntryEntity("afterentity");
        // Raises the same missing-rows error as getLotCode.
        if (entryEntity.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请添加拆卸后物料明细数据。", "DisassembleBillEdit_5", "scmc-im-formplugin", new Object[0]));
        }
        LotMainFileHelper.handleLotMainFileNumber(this.getView(), bill, entryEntity, itemKey, lotidField, lotnumber);
    }

    /**
     * 设置货币
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill takes the base currency of its org.
        this.setCurrency();
    }

    /**
     * Currency is cleared when there is no org or when the helper returns no table; otherwise it
     * takes the "baseCurrencyID" value, which may itself be absent.
     */
    private void setCurrency() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("currency", null);
        } else {
            Long orgId = (Long)org.getPkValue();
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if (map == null) {
                this.getModel().setValue("currency", null);
            } else {
                this.getModel().setValue("currency", map.get("baseCurrencyID"));
            }
        }
    }

    // ==================[仓库和仓位过滤]=====================

    /**
     * F7选择前过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        switch (name) {
            /**
             * 动态过滤[拆卸后]
             */
            case "warehouse1":
                this.beforeWarehouseSelect(e);
                break;
            // Lot lookups on either grid are cancelled with a tip until an inventory org is
            // chosen; with an org, no extra filter is added here.
            case "lot":
            case "lot1":
                Object org = this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "DisassembleBillEdit_1", "scmc-im-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "material1":
                this.beforeMaterial1Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * 动态过滤，拆卸后物料不能与拆卸前物料相同
     */
    private void beforeMaterial1Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        // The material to compare against comes from the currently focused parent row; with no
        // material there, no filter is added.
        int parentindex = model.getEntryCurrentRowIndex("billentry");
        DynamicObject material = (DynamicObject)model.getValue("material", parentindex);
        if (material == null) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // The filter is on the master id, so every material sharing the parent's master is
        // excluded, not just the identical record; for example a parent with master 100 gets
        // masterid.id != 100.
        showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("masterid.id", "!=", material.getLong("masterid.id")));
    }

    /**
     * 仓库过滤
     */
    private void beforeWarehouseSelect(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject org = (DynamicObject)model.getValue("org");
        // A warehouse lookup without an org is cancelled with the standard no-org message.
        if (org == null) {
            this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
            e.setCancel(true);
            return;
        }
        String formId = this.getModel().getDataEntityType().getName();
        // When the isolation helper reports it applied no filter, the lookup falls back to every
        // warehouse of the org; setFilter replaces the list filter rather than adding to it.
        Boolean result = WareHouseIsolateHelper.setWareHouseIsolateF7Filter(formId, org, showParameter);
        if (!result) {
            Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(Long.valueOf(org.getPkValue().toString()));
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
        }
    }

    /**
     * 获取所有者
     */
    public ArrayList<Object> getOwnerList() {
        // Returns an empty list when there is no org; otherwise the org's owners plus the id of
        // the company found for the org, with no de-duplication.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        ArrayList<Object> array = new ArrayList<>();
        if (org != null) {
            Long orgId = (Long)org.getPkValue();
            ArrayList<Object> ownerArray = OwnerHelper.getOwners(orgId);
            array.addAll(ownerArray);
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            Object settleOrgId = null;
            if (companyByOrg != null) {
                settleOrgId = companyByOrg.get("id");
                array.add(settleOrgId);
            }
        }

        return array;
    }

    // ==================[数值变化关联处理]=====================

    /**
     * 属性变化监听 1. 拆卸前数量变化时，级联修改拆卸后明细的数量 2. 拆卸前比例或拆卸后物料变化时，重算拆卸后数量
     * 3. 拆卸前物料变化后，清空拆卸后明细 4. 拆卸后数量变化时，重算拆卸前比例
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only an explicit false in this thread-local flag suppresses handling; null or true goes
        // on, and super.propertyChanged is skipped too when suppressed.
        Boolean triggerChangeEventLocal = (Boolean)DataChangeHelper.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
            return;
        }
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        switch (propName) {
            case "qty":
                this.qtyPropetyChange(e);
                break;
            case "qtyunit2nd":
                this.qtyUnit2PropetyChange(e);
                break;
            case "usagerate":
            case "material1":
                this.useageratePropertyChange(e);
                break;
            case "material":
                this.materialPropertyChange(e);
                break;
            case "invtype":
            case "invstatus":
            case "owner":
            case "keeper":
                // Only the first changed row is used; the new parent value is copied into every
                // after-row under that parent.
                this.setAllSubEntryValueAsParent(propName, e.getChangeSet()[0].getRowIndex());
                break;
            case "qty1":
                this.afterQtyPropertyChange(e);
                break;
            case "qtyunit2nd1":
                this.afterQtyUnit2PropertyChange(e);
                break;
            case "warehouse1":
                this.afterWarehousePropertyChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * 联动设置所有子分录的值与父分录一致
     */
    private void setAllSubEntryValueAsParent(String parentKey, int parentIndex) {
        IDataModel model = this.getModel();
        // beginInit/endInit keep the copy from firing change handling for each sub-row; the view
        // is then refreshed by hand.
        model.beginInit();
        DynamicObject row = model.getEntryRowEntity("billentry", parentIndex);
        DynamicObjectCollection entries =
            row.getDynamicObjectCollection("afterentity");
        // Sub-entry fields use the parent key plus "1", for example "owner" becomes "owner1".
        String subkey = parentKey + "1";
        Object value = row.get(parentKey);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set(subkey, value);
            
        }
        model.endInit();
        // Refresh covers as many rows as the model reports for "afterentity".
        int entryRowCount = this.getModel().getEntryRowCount("afterentity");
        for (int i = 0; i < entryRowCount; i++) {
            this.getView().updateView(subkey, i); 
        }
        
    }

    /**
     * 仓库变化时，清空仓位
     */
    private void afterWarehousePropertyChange(PropertyChangedArgs e) {
        ChangeData data = e.getChangeSet()[0];
        DynamicObject newWarehouse = (DynamicObject)data.getNewValue();
        // Location is editable only when the new warehouse has locations enabled; a cleared
        // warehouse disables it.
        if (newWarehouse != null && newWarehouse.getBoolean("isopenlocation")) {
            this.getView().setEnable(Boolean.TRUE, data.getRowIndex(),
                new String[] { "location1" });
        } else {
            this.getView().setEnable(Boolean.FALSE, data.getRowIndex(),
                new String[] { "location1" });
        }
        // Location is cleared whatever the new warehouse is, so a location from the old warehouse
        // is never kept.
        this.setValue("location1", null, data.getRowIndex(), false);
    }

    /**
     * 拆卸后数量变化时，相应调整拆卸前比例
     */
    private void afterQtyPropertyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData data = e.getChangeSet()[0];
        BigDecimal beforeMaterialQty = (BigDecimal)data.getNewValue();
        // 父数量
        int parentRowIndex = data.getParentRowIndex();
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        BigDecimal useageRate = null;
        if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
            // usagerate = qty1 / qty, to 10 places rounded half up; for example qty1 3 and qty 7
            // give 0.4285714286. A parent qty that is null or zero gives 0.
            useageRate = beforeMaterialQty.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
        } else {
            useageRate = BigDecimal.ZERO;
        }
        int rowIndex = data.getRowIndex();
        /**
         * 批量赋值方式，不触发值变化事件
         */
        model.beginInit();
        model.setValue("usagerate", useageRate, rowIndex, parentRowIndex);
        model.endInit();
        this.getView().updateView("usagerate", rowIndex,parentRowIndex);
    }

    /**
     * 拆卸后辅助单位数量变化时，相应调整拆卸前比例
     */
    private void afterQtyUnit2PropertyChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData data = e.getChangeSet()[0];
        // The ratio uses the row's current main quantity qty1, not the secondary quantity that
        // changed.
        BigDecimal beforeMaterialQty = (BigDecimal)data.getDataEntity()
            .getBigDecimal("qty1");
        // 父数量
        int parentRowIndex = data.getParentRowIndex();
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        BigDecimal useageRate = null;
        if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
            useageRate = beforeMaterialQty.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
        } else {
            useageRate = BigDecimal.ZERO;
        }
        int rowIndex = data.getRowIndex();
        // The rate write here goes through the plugin's own setValue rather than a
        // beginInit/endInit block.
        setValue("usagerate", useageRate, rowIndex, false);
    }

    /**
     * 物料变化时，清空拆卸后分录
     */
    private void materialPropertyChange(PropertyChangedArgs e) {
        // Rows built for the old material are dropped as soon as the parent material changes.
        this.getModel().deleteEntryData("afterentity");
    }

    /**
     * 拆卸前数量变化时，相应调整子拆卸后的数量
     */
    private void qtyPropetyChange(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal qty = (BigDecimal)changeData.getNewValue();
        // The changed row is a parent row, so its index serves as the parent index for every
        // sub-row lookup.
        int parentRowIndex = changeData.getRowIndex();
        DynamicObjectCollection subEntrys =
            (DynamicObjectCollection)model.getValue("afterentity", parentRowIndex);
        int size = subEntrys.size();
        for (int i = 0; i < size; i++) {
            // Each after-row under this parent gets qty1 = new qty × its own usagerate.
            this.setBeforeDisassembleQty(i, qty, parentRowIndex);
        }
    }

    /**
     * 拆卸前辅助数量变化时，相应调整子拆卸后的数量
     */
    private void qtyUnit2PropetyChange(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        // The parent's current main qty is used, so a secondary-quantity edit rescales sub-rows
        // from the main quantity.
        BigDecimal qty = changeData.getDataEntity().getBigDecimal("qty");
        // The row count comes from getEntryEntity("afterentity"), not from the changed parent's
        // own collection as in qtyPropetyChange.
        int afterRows = model.getEntryEntity("afterentity").size();
        for (int i = 0; i < afterRows; i++) {
            this.setBeforeDisassembleQty(i, qty, changeData.getRowIndex());
        }
    }

    /**
     * 拆卸后数量，跟随拆卸前数量和拆卸前比例变化
     */
    private void useageratePropertyChange(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // 获取父数量
        int parentRowIndex = changeData.getParentRowIndex();
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", parentRowIndex);
        int rowIndex = changeData.getRowIndex();
        // Only the one changed sub-row is recomputed; a material1 change reuses its existing
        // usagerate.
        this.setBeforeDisassembleQty(rowIndex, qty, parentRowIndex);
    }

    // ==================[按钮操作]=====================
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = FormUtils.getOpKey(args);
        switch (key) {
            // Adding after-rows and querying inventory for them both need a material on the
            // focused parent row, or the operation is cancelled.
            case "newafterentry":
            case "after_scmcinvquery":
                IDataModel model = this.getModel();
                int parentindex = model.getEntryCurrentRowIndex("billentry");
                Object material = model.getValue("material", parentindex);
                if (material == null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择拆卸前的物料。", "DisassembleBillEdit_2", "scmc-im-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 添加行 1.拆卸后物料的库存类型、状态、所有者、保管者取自拆卸前物料 2.拆卸后物料的数量，受拆卸前物料数量影响
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows added to "afterentity" get extra handling.
        String name = e.getEntryProp().getName();
        switch (name) {
            case "afterentity":
                this.afterentryAddRow(e);
                break;
            default:
                break;
        }
    }

    /**
     * 拆卸后分录添加行
     */
    private void afterentryAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        // New sub-rows belong to the currently focused parent row.
        int parentRowIndex = model.getEntryCurrentRowIndex("billentry");
        BigDecimal qty = (BigDecimal)model.getValue("qty", parentRowIndex);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();
            // qty1 is set first, then the six parent fields are copied to their "1" counterparts,
            // e.g. "keepertype" to "keepertype1".
            this.setBeforeDisassembleQty(rowIndex, qty, parentRowIndex);
            this.setSubEntryValueFromParent(rowIndex, parentRowIndex, "invtype",
                "invstatus", "ownertype", "owner",
                "keepertype", "keeper");
        }
    }

    /**
     * 设置子数量
     */
    private BigDecimal setBeforeDisassembleQty(int rowIndex, BigDecimal qty, int parentRowIndex) {
        IDataModel model = this.getModel();

        BigDecimal useageRate = (BigDecimal)model.getValue("usagerate", rowIndex, parentRowIndex);
        // No rounding is applied to the product; for example qty 5 and usagerate 0.4 give 2.0.
        BigDecimal beforeDisassembleQty = qty.multiply(useageRate);
        // The tip check does not block the write; the value is set either way.
        this.showQtyErrorTip(beforeDisassembleQty);
        // This write is outside beginInit/endInit, unlike the rate write-back in
        // afterQtyPropertyChange, so it can reach propertyChanged's qty1 case, which derives
        // usagerate again from this result.
        model.setValue("qty1", beforeDisassembleQty, rowIndex, parentRowIndex);
        return beforeDisassembleQty;
    }

    public static void showQtyErrorTip(BigDecimal qtyAmount) {
        // A static wrapper, so setBeforeDisassembleQty's instance-style call reaches the shared
        // check in CommonUtils.
        CommonUtils.showQtyErrorTip(qtyAmount);

    }

    /**
     * 设置子分录值，从父分录
     */
    private void setSubEntryValueFromParent(int rowIndex, int parentIndex, String... parentKey) {
        IDataModel model = this.getModel();
        String subkey;
        for (String key : parentKey) {
            // Same naming rule as setAllSubEntryValueAsParent: the sub-entry field is the parent
            // key with "1" appended.
            subkey = key + "1";
            Object value = model.getValue(key, parentIndex);
            // Each value is read from the parent row by index and written into the given sub-row
            // one field at a time.
            this.setValue(subkey, value, rowIndex, true);
        }
    }

    /**
     * 批量导入后触发
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Imported bills get their org's base currency the same way new bills do.
        this.setCurrency();
    }

}
