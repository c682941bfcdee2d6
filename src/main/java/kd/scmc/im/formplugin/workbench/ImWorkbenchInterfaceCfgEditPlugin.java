/*
 * Edit form for a workbench interface definition that fills its combo lists from metadata at
 * runtime. The interface-field and target-field combos list the fields of an entity, the wbtab
 * combo lists the tab pages of im_workbench_dltab, and the btn combo lists the toolbar buttons of
 * im_workbench_editlist. Values already used in entry rows appear as disabled items, so the lists
 * are rebuilt whenever rows are deleted or those fields change. Changing task type, source bill or
 * target bill clears botp, whose F7 list is filtered by the chosen source and target bills. Preset
 * records are shown with editing and saving disabled.
 */
package kd.scmc.im.formplugin.workbench;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.utils.FormUtils;

/**
 * @Description 工作台接口定义表单插件
 **/
public class ImWorkbenchInterfaceCfgEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Registers this form as the F7 listener for botp, which is where beforeF7Select applies its
     * filters.
     */
    @Override
    public void registerListener(EventObject e) {
        // BOTP字段绑定F7事件监听器
        FormUtils.addF7Listener(this, "botp");
    }

    /**
     * Builds all four dynamic combo lists before the data is bound; the two field lists disable
     * values already in entryentity, and the button list disables those already in entrybtentity.
     */
    @Override
    public void beforeBindData(EventObject e) {

        // 加载接口字段
        loadEntryInterfaceField();

        // 加载对接单据字段
        loadEntryTarBillField();

        // 加载工作台标签列表
        loadEntryTabField();

        // 加载按钮操作
        loadBtEntryBtField();


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 预设的不能改
        Boolean isPreset = (Boolean) this.getModel().getValue("ispreset");
        // Preset records get the content panel and the save button disabled, so they cannot be
        // edited here.
        this.getView().setEnable(!isPreset, "conentpanel");
        this.getView().setEnable(!isPreset, "bar_save");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        // A deleted row frees the values it had selected, so the lists are rebuilt to enable them
        // again. entryentity feeds both field combos, while entrybtentity feeds only the button
        // combo.
        EntryProp entryProp = e.getEntryProp();
        if ("entryentity".equals(entryProp.getName())) {
            interfaceFieldChange();
            tarBillFieldChange();
        } else if ("entrybtentity".equals(entryProp.getName())) {
            loadBtEntryBtField();
        }
    }

    /**
     * 加载接口字段
     */
    private void loadEntryInterfaceField() {

        // 获取接口字段已选择的数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The interfacefield values of all rows become the disabled items of the rebuilt list.
        Set<String> hasSelectedInterfaceFields = entryEntity.stream().map(row -> row.getString("interfacefield"))
                .collect(Collectors.toSet());

        // 构建下拉项
        buildEntityComboItems("im_workbench_modal", "interfacefield", hasSelectedInterfaceFields);
    }

    /**
     * 加载对接单据字段
     */
    private void loadEntryTarBillField() {
        // With no target bill chosen, the tarbillfield combo is not rebuilt and keeps its current
        // items.
        DynamicObject tarBill = (DynamicObject) this.getModel().getValue("tarbill");

        if (tarBill != null) {
            // The bill's number is used as the entity number whose fields are listed.
            String number = tarBill.getString("number");

            // 获取对接单据字段已选择的数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Set<String> hasSelectedTarFields = entryEntity.stream().map(row -> row.getString("tarbillfield"))
                    .collect(Collectors.toSet());

            // 构建下拉项
            buildEntityComboItems(number, "tarbillfield", hasSelectedTarFields);
        }
    }

    /**
     * 加载工作台标签列表
     */
    private void loadEntryTabField() {
        String id = MetadataDao.getIdByNumber("im_workbench_dltab", MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        // Each tab page of the form becomes one wbtab item, with the page name as text and its key
        // as value; other controls are ignored.
        List<ControlAp<?>> items = formMeta.getItems();

        List<ComboItem> comboItems = new ArrayList<>(16);
        for (ControlAp<?> item : items) {
            if (item instanceof TabPageAp) {
                comboItems.add(new ComboItem(item.getName(), item.getKey()));
            }
        }

        ComboEdit comboEdit = this.getView().getControl("wbtab");
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Narrows botp choices to rules whose source and target entity numbers match the primary
        // keys of the chosen bills. With neither bill chosen, no condition is added.
        String f7FiledKey = evt.getProperty().getName();
        if ("botp".equals(f7FiledKey)) {
            DynamicObject srcBill = (DynamicObject) this.getModel().getValue("srcbill");
            DynamicObject tarBill = (DynamicObject) this.getModel().getValue("tarbill");

            List<QFilter> qFilterList = new ArrayList<>(2);
            if (srcBill != null) {
                qFilterList.add(new QFilter("sourceentitynumber", "=", srcBill.getPkValue()));
            }
            if (tarBill != null) {
                qFilterList.add(new QFilter("targetentitynumber", "=", tarBill.getPkValue()));
            }
            evt.setCustomQFilters(qFilterList);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read, and it is used only for tasktype.
        Object newValue = changeSet[0].getNewValue();

        switch (propertyName) {
            case "tasktype":
                taskTypeChange(newValue);
                break;
            case "srcbill":
                srcBillChange();
                break;
            case "tarbill":
                tarBillChange();
                break;
            case "tarbillfield":
                tarBillFieldChange();
                break;
            case "interfacefield":
                interfaceFieldChange();
                break;
            case "btn":
                btnChange();
                break;
            default:
                break;
        }
    }

    private void taskTypeChange(Object newValue) {
        // mustInput is updated only when a task type is set, so clearing the task type leaves the
        // last setting in place.
        if (Objects.nonNull(newValue)) {
            DynamicObject taskType = (DynamicObject) newValue;
            // 是否关联创建
            boolean isRelationCreate = taskType.getBoolean("isrelationcreate");

            // 关联创建，源单必录
            BasedataEdit srcBillEdit = (BasedataEdit) this.getControl("srcbill");
            srcBillEdit.setMustInput(isRelationCreate);
        }

        // botp and srcbill are cleared for every task type change, including one to null.
        this.getModel().setValue("botp", null);
        this.getModel().setValue("srcbill", null);
    }

    private void srcBillChange() {
        // A botp rule is picked by its source and target bills (see beforeF7Select), so changing
        // either bill drops the chosen rule.
        this.getModel().setValue("botp", null);
    }

    private void tarBillChange() {
        this.getModel().setValue("botp", null);

        // 清空单据字段
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Values set between beginInit and endInit do not raise property-changed events, so the
        // loop does not trigger tarBillFieldChange once per row. updateView then refreshes the
        // grid to show the cleared cells.
        this.getModel().beginInit();
        for (DynamicObject entryData : entryEntity) {
            entryData.set("tarbillfield", null);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");

        // 加载单据字段
        loadEntryTarBillField();
    }

    private void tarBillFieldChange() {
        // 加载单据字段
        loadEntryTarBillField();
    }

    private void interfaceFieldChange() {
        // 加载接口字段
        loadEntryInterfaceField();
    }

    private void btnChange() {
        // Rebuilds the button list so the newly chosen button is disabled for other rows. opcode
        // is then cleared because it belonged to the previous choice.
        loadBtEntryBtField();

        this.getModel().setValue("opcode", null);
    }

    /**
     * 构建实体下拉项
     *
     * @param entityNumber 实体编码
     * @param comboKey 下拉字段标识
     * @param hasSelectedTarFields 已选择的字段，对应下拉项置为禁用
     */
    public void buildEntityComboItems(String entityNumber, String comboKey, Set<String> hasSelectedTarFields) {
        // Lists every field of the entity as a combo item whose key is a dotted path from the
        // header. For example, a header field qty gives key qty; qty in entry billentry gives
        // billentry.qty; and qty in subentry sub under billentry gives billentry.sub.qty. Display
        // names are joined the same way.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        List<ComboItem> comboItems = new ArrayList<>(16);
        IDataEntityType parent = null;
        String key = null;
        LocaleString name = null;
        for (IDataEntityProperty pro : allFields.values()) {
            parent = pro.getParent();
            if (parent instanceof MainEntityType) {
                key = pro.getName();
                name = pro.getDisplayName();
            } else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
                key = parent.getName() + '.' + pro.getName();
                // The name is built from the locale values of the entry and field display names,
                // for example an entry named Details and a field named Qty give Details.Qty.
                name = new LocaleString(parent.getDisplayName().getLocaleValue() + '.' + pro.getDisplayName().getLocaleValue());
            } else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
                EntryType grandParent = (EntryType) parent.getParent();
                key = grandParent.getName() + '.' + parent.getName() + '.' + pro.getName();
                name = new LocaleString(grandParent.getDisplayName().getLocaleValue() + '.' + parent.getDisplayName().getLocaleValue() + '.' + pro.getDisplayName().getLocaleValue());
            }

            // Selected keys are still listed, but disabled, so a row's current value keeps its
            // label while it cannot be picked again.
            if (!hasSelectedTarFields.contains(key)) {
                comboItems.add(new ComboItem(name, key));
            } else {
                comboItems.add(new ComboItem(name, key, true, null));
            }
        }

        ComboEdit comboEdit = this.getView().getControl(comboKey);
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 加载按钮操作实体的按钮字段
     */
    private void loadBtEntryBtField() {
        // 获取已选择按钮
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrybtentity");
        // The btn values of all rows in entrybtentity become disabled items in the rebuilt list.
        Set<String> hasSelectedBtnSet = entryEntity.stream().map(row -> row.getString("btn"))
                .collect(Collectors.toSet());

        // 加载按钮实体
        String id = MetadataDao.getIdByNumber("im_workbench_editlist", MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> items = formMeta.getItems();

        List<ComboItem> comboItems = new ArrayList<>(16);
        for (ControlAp<?> item : items) {
            if (item instanceof ButtonAp) {

                boolean invisible = item.isInvisible();
                String visible = item.getVisible();
                // Buttons marked invisible, or whose visible setting is blank, are skipped.
                if (invisible || StringUtils.isBlank(visible)) {
                    continue;
                }

                String parentId = item.getParentId();
                ControlAp<?> parentItem = formMeta.getItem(parentId);
                String parentItemKey = parentItem.getKey();
                // Only buttons whose direct parent is searchflexpanelap or optoolbarap are
                // offered.
                if (!"searchflexpanelap".equals(parentItemKey) && !"optoolbarap".equals(parentItemKey)) {
                    continue;
                }

                // The third argument disables the item when the button is already used in a row.
                comboItems.add(new ComboItem(item.getName(), item.getKey(), hasSelectedBtnSet.contains(item.getKey()), null));
            }
        }

        ComboEdit comboEdit = this.getView().getControl("btn");
        comboEdit.setComboItems(comboItems);
    }
}
