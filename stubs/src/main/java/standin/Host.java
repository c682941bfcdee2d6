// The stand-in of the host platform: opens forms and lists from their metadata, creates the plug-ins
// the metadata lists and fires their events in the platform's order; runs F7 lists, clicks,
// operations, confirm answers and child-form callbacks.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class Host {
    /** What an F7 list showed: whether it was cancelled, its filters and the rows they let through. */
    public static class F7 {
        public final boolean cancel;
        public final List<QFilter> filters;
        public final List<DynamicObject> rows;

        F7(boolean cancel, List<QFilter> filters, List<DynamicObject> rows) {
            this.cancel = cancel;
            this.filters = filters;
            this.rows = rows;
        }
    }

    /** The message of the last opening that a plug-in cancelled. */
    public String lastCancelMessage;
    /** The views opened, by page id. */
    final Map<String, View> views = new LinkedHashMap<>();

    public View open(String formId) {
        return open(formId, null, null);
    }

    public View open(String formId, Object pk) {
        return open(formId, pk, null);
    }

    /** Opens a form: a new data entity, or the stored one with the pk; custom params pass through JSON. */
    @SuppressWarnings("unchecked")
    public View open(String formId, Object pk, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(customParams)));
        }
        return open(parameter, pk);
    }

    /**
     * Opens a form with its show parameters: the plug-ins may give it another entity type and add
     * controls to its layout first.
     */
    View open(FormShowParameter parameter, Object pk) {
        return open(parameter, pk, false);
    }

    /** Opens a form, or with copy a new record copied from the stored one with the pk. */
    private View open(FormShowParameter parameter, Object pk, boolean copy) {
        String formId = parameter.getFormId();
        View view = start(Metadata.of(formId), parameter, Metadata.of(formId).plugins);
        if (view == null) {
            return null;
        }
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(Metadata.entityType(formId));
        for (AbstractFormPlugin p : view.plugins) {
            p.getEntityType(entityType);
        }
        view.model = new Model(view, entityType.getNewEntityType() != null ? entityType.getNewEntityType() : Metadata.entityType(formId));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin p : view.plugins) {
            p.loadCustomControlMetas(metas);
        }
        if (!metas.getItems().isEmpty()) {
            view.record("custom controls " + JSON.toJSONString(metas.getItems()));
        }
        EventObject e = initialize(view);
        if (pk == null) {
            view.model.createNewData();
            for (AbstractFormPlugin p : view.plugins) {
                p.afterCreateNewData(e);
            }
        } else {
            DynamicObject data = Store.get().find(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " with id " + pk);
            }
            view.model.load(copy ? newCopy(data) : data);
            for (AbstractFormPlugin p : view.plugins) {
                if (copy) {
                    p.afterCopyData(e);
                } else {
                    p.afterLoadData(e);
                }
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.afterBindData(e);
        }
        view.bindEntryGrids();
        return view;
    }

    /** A new record copied from the data: no ids (nor of its rows), no bill number, status A. */
    private static DynamicObject newCopy(DynamicObject data) {
        DynamicObject copy = Store.copy(data);
        clearIds(copy);
        if (copy.containsProperty("billno")) {
            copy.set("billno", null);
        }
        if (copy.containsProperty("billstatus")) {
            copy.set("billstatus", "A");
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(Host::clearIds);
            }
        }
    }

    /** Fires initialize and registerListener; gives the event object of the later events. */
    static EventObject initialize(View view) {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.registerListener(e);
        }
        return e;
    }

    /** Creates the plug-ins and fires preOpenForm; null when a plug-in cancels the opening. */
    private View start(Metadata meta, FormShowParameter parameter, List<String> pluginClasses) {

        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.app);
        }
        View view = new View(this, meta, parameter);
        views.put(parameter.getPageId(), view);
        for (String name : pluginClasses) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(view);
                view.plugins.add(p);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + name, ex);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : view.plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            lastCancelMessage = pre.getCancelFormShowParameter() == null ? pre.getCancelMessage()
                    : "show " + pre.getCancelFormShowParameter().getFormId() + " " + JSON.toJSONString(pre.getCancelFormShowParameter().getCustomParams());
            return null;
        }
        return view;
    }

    public View list(String formId) {
        return list(formId, null);
    }

    /**
     * Opens the list of an entity (from a parent view, or null): the list plug-ins set up its filter
     * panel, may install a data provider, then the first page is read.
     */
    public View list(String formId, View parent) {
        return list(formId, parent, null);
    }

    /** Opens the list with custom params, which pass through JSON as the platform sends them. */
    @SuppressWarnings("unchecked")
    public View list(String formId, View parent, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        if (customParams != null) {
            parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(customParams), Map.class));
        }
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getEntityId());
        }
        Metadata meta = Metadata.of(formId);
        View view = start(meta, parameter, meta.listPlugins);
        if (view == null) {
            return null;
        }
        initialize(view);
        for (String field : meta.listFilters) {
            view.filterColumns.add(new CommonFilterColumn(field));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(view.filterColumns));
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).filterContainerInit(init);
        }
        for (FilterColumn c : view.filterColumns) {
            CommonFilterColumn column = (CommonFilterColumn) c;
            view.record("filter " + c.getFieldName() + " options " + column.getComboItems() + " default " + column.getDefaultValues());
        }
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(view);
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).beforeCreateListDataProvider(provider);
        }
        view.provider = provider.getListDataProvider() == null ? new ListDataProvider() : provider.getListDataProvider();
        refresh(view);
        return view;
    }

    /** Reads the list's page again: the panel's chosen values and the plug-ins' filters apply. */
    void refresh(View view) {
        view.listFilters.clear();
        for (FilterColumn c : view.filterColumns) {
            String field = c.getFieldName().replaceAll("\\.(name|id|number)$", "");
            List<String> values = ((CommonFilterColumn) c).getDefaultValues();
            if (!values.isEmpty() && view.meta.entityType.getProperty(field) instanceof BasedataProp) {
                view.listFilters.add(new QFilter(field, "in", values));
            }
        }
        SetFilterEvent filter = new SetFilterEvent(view);
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).setFilter(filter);
        }
        view.listFilters.addAll(filter.getQFilters());
        BillList list = view.getControl("billlistap");
        String columns = "id," + String.join(",", view.meta.listColumns);
        view.provider.setQuery(view.meta.number, columns, view.listFilters, list.getEntryState().isSelectAllRows());
        view.pageData = view.provider.getData(0, Integer.MAX_VALUE);
        BeforePackageDataEvent e = new BeforePackageDataEvent(view, view.pageData);
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).beforePackageData(e);
        }
    }

    /** A person chooses values in a column of the list's filter panel. */
    public void filter(View view, String field, List<String> values) {
        for (FilterColumn c : view.filterColumns) {
            if (c.getFieldName().equals(field)) {
                ((CommonFilterColumn) c).setDefaultValue(null);
                ((CommonFilterColumn) c).getDefaultValues().addAll(values);
                refresh(view);
                return;
            }
        }
        throw new IllegalArgumentException("no filter column " + field);
    }

    /** A person selects rows of the list (by index), or all rows (null). */
    public void select(View view, int... rows) {
        BillList list = view.getControl("billlistap");
        if (view.pageData == null) {
            list.select(rows);
            return;
        }
        boolean all = rows == null;
        boolean reload = all != list.getEntryState().isSelectAllRows();
        list.getEntryState().setSelectAllRows(all);
        if (reload) {
            refresh(view);
        }
        list.getSelectedRows().clear();
        for (int i = 0; i < view.pageData.size(); i++) {
            if (all || contains(rows, i)) {
                list.getSelectedRows().add(new ListSelectedRow(view.pageData.get(i).getPkValue()));
            }
        }
    }

    private static boolean contains(int[] rows, int row) {
        for (int r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    /** A person opens the F7 list of a field of the list's filter panel. */
    public F7 filterF7(View view, String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(field);
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
        }
        String[] path = field.split("\\.");
        String entity = view.meta.number;
        for (int i = 0; i < path.length - 1; i++) {
            entity = ((BasedataProp) Metadata.entityType(entity).getProperty(path[i])).getBaseEntityId();
        }
        return new F7(false, e.getCustomQFilters(), Store.get().select(entity, e.getCustomQFilters().toArray(new QFilter[0])));
    }

    /** A person opens the F7 list of a field (in the given entry row); a use-org limits it to that org's base data. */
    public F7 f7(View view, String field, int row) {
        Model.Field f = view.model.locate(field);
        if (f == null || !(f.prop instanceof BasedataProp)) {
            throw new IllegalArgumentException(field + " is no base-data field");
        }
        DynamicObject target = view.model.getDataEntity();
        if (f.entry != null) {
            view.model.setEntryCurrentRowIndex(f.entry, row);
            target = view.model.getEntryRowEntity(f.entry, row);
        }
        String entity = ((BasedataProp) f.prop).getBaseEntityId(target);
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_listf7");
        sp.setBillFormId(entity);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(view.getControl(field), f.prop, row, sp);
        ((BasedataEdit) view.getControl(field)).fireBeforeF7Select(e);
        List<QFilter> filters = filters(sp);
        filters.addAll(e.getCustomQFilters());
        if (sp.getUseOrgId() != 0) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, sp.getUseOrgId()));
        }
        if (sp.getCustomParam("orgFuncId") != null) {
            filters.add(new QFilter("orgfunc", "like", "%" + sp.getCustomParam("orgFuncId") + "%"));
        }
        List<DynamicObject> rows = e.isCancel() || entity == null || entity.isEmpty() ? new ArrayList<DynamicObject>()
                : Store.get().select(entity, filters.toArray(new QFilter[0]));
        return new F7(e.isCancel(), filters, rows);
    }

    static List<QFilter> filters(ListShowParameter sp) {
        List<QFilter> filters = new ArrayList<>();
        if (sp.getListFilterParameter().getFilter() != null) {
            filters.add(sp.getListFilterParameter().getFilter());
        }
        filters.addAll(sp.getListFilterParameter().getQFilters());
        return filters;
    }

    /** The schedule service runs the page's last background task; its end is recorded. */
    public void runTask(View view) {
        String taskId = (String) view.backgroundTasks.get(view.backgroundTasks.size() - 1)[1];
        String failure = ScheduleServiceHelper.run(taskId);
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        view.record("task " + taskId + " progress " + task.getProgress() + (failure == null ? " ended" : " failed: " + failure));
    }

    /** A person clicks the page's last background task: its click class hears it. */
    public void clickTask(View view) {
        Object[] task = view.backgroundTasks.get(view.backgroundTasks.size() - 1);
        JobFormInfo info = (JobFormInfo) task[0];
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
            click.init(info, (String) task[1], view);
            ClickEventArgs e = new ClickEventArgs();
            click.click(e);
            if (e.isClearTask()) {
                view.backgroundTasks.remove(task);
                view.record("task " + task[1] + " cleared");
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A person batch-fills an entry's column: the cell of the row goes into the rows below it (the plug-ins may narrow which). */
    public void batchFill(View view, String entry, String field, int row) {
        ((AbstractGrid) view.getControl(entry)).getEntryState().setFocusField(field);
        int filled = view.getModel().batchFillEntry(entry, row, Collections.singletonList(view.getModel().getProperty(field)),
                new Object[] {view.getModel().getValue(field, row)}, false);
        view.record("batch fill " + field + ": " + filled + " rows");
    }

    /**
     * A person clicks a control, or else a toolbar item (an item of a Toolbar control), which the plug-ins
     * may cancel; an item whose layout names an operationKey then runs that operation.
     */
    public void click(View view, String key) {
        JSONObject item = view.meta.layout.stream().filter(i -> key.equals(i.getString("key"))).findFirst().orElse(new JSONObject());
        boolean toolbarItem = "Toolbar".equals(view.meta.controls.get(item.getString("parent")));
        String operationKey = item.containsKey("operationKey") ? item.getString("operationKey") : "";
        Control c = toolbarItem ? null : view.getControl(key);
        if (c != null) {
            c.click();
            return;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, key, operationKey);
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            view.record("click " + key + " cancelled");
            return;
        }
        view.record("click " + key);
        ItemClickEvent e = new ItemClickEvent(view, key);
        for (AbstractFormPlugin p : view.plugins) {
            p.itemClick(e);
        }
        if (!operationKey.isEmpty()) {
            operate(view, operationKey);
        }
        if ("tblcopy".equals(key) && view.pageData != null && view.getSelectedRows().size() == 1) {
            Object pk = view.getSelectedRows().get(0).getPrimaryKeyValue();
            FormShowParameter copy = new FormShowParameter();
            copy.setFormId(view.meta.number);
            copy.setParentPageId(view.getPageId());
            view.record("copy " + pk + " opens " + view.meta.number);
            open(copy, pk, true);
        }
    }

    /**
     * Runs an operation: the plug-ins may cancel it; save, submit and audit write the bill, an
     * operation that the metadata names in statusOps sets the bill status and writes the bill, and
     * one that it names in newRowOps adds a row to its entry, and one in deleteRowOps deletes the
     * entry's focused row; audit and unaudit write back to the source bills.
     */
    public void operate(View view, String key) {
        operate(view, key, new OperateOption());
    }

    /** An operation with the options its caller gives. */
    public void operate(View view, String key, OperateOption option) {
        FormOperate operate = new FormOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            view.record("operation " + key + " cancelled");
            return;
        }
        String options = operate.getOption().toString();
        view.record("operation " + key + ("{}".equals(options) ? "" : " " + options));
        // Save, submit and audit only write the data entity here. No operation validation and no
        // operation-service plug-ins run, unlike the platform, where these can refuse the
        // operation.
        if (view.model != null && (key.equals("save") || key.equals("submit") || key.equals("audit"))) {
            Store.get().save(view.model.getDataEntity());
        }
        if (view.model != null && (key.equals("audit") || key.equals("unaudit"))) {
            writeBack(view, key);
        }
        if (view.model != null && view.meta.statusOps.containsKey(key)) {
            view.model.beginInit();
            view.model.setValue("billstatus", view.meta.statusOps.get(key));
            view.model.endInit();
            Store.get().save(view.model.getDataEntity());
        }
        if (view.meta.newRowOps.containsKey(key)) {
            view.model.createNewEntryRow(view.meta.newRowOps.get(key));
        }
        String deleteEntry = view.meta.deleteRowOps.get(key);
        if (deleteEntry != null) {
            view.model.deleteEntryRow(deleteEntry, view.model.getEntryCurrentRowIndex(deleteEntry));
        }
        if (view.pageData != null && key.equals("refresh")) {
            refresh(view);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key);
        for (AbstractFormPlugin p : view.plugins) {
            p.afterDoOperation(after);
        }
    }

    /**
     * The split-row operation: the entry row is copied into n new rows at the end of the entry, then
     * the entry-row-op plug-ins that the metadata names share out its quantities; when one refuses,
     * the new rows go again.
     */
    public void splitRow(View view, String entry, int row, int n) {
        DynamicObjectCollection rows = view.model.getEntryEntity(entry);
        List<Integer> newRows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            DynamicObject copy = Store.copy(rows.get(row));
            copy.set("id", 0L);
            rows.add(copy);
            newRows.add(rows.size() - 1);
            view.model.changes.add(entry + ": row " + (rows.size() - 1) + " split from row " + row);
        }
        try {
            for (String name : view.meta.entryRowOpPlugins) {
                IEntryRowOpFormPlugin p = (IEntryRowOpFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.calQtyTypeFields(new EntryRowOpArgs(view, entry, row, newRows));
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create an entry-row-op plug-in", ex);
        } catch (RuntimeException ex) {
            rows.subList(rows.size() - n, rows.size()).clear();
            view.model.changes.add(entry + ": split undone");
            throw ex;
        }
    }

    /** A person clicks a row of an entry grid: it is focused and the grid's row-click listeners hear of it. */
    public void clickRow(View view, String entry, int row) {
        ((EntryGrid) view.getControl(entry)).clickRow(row);
    }

    /**
     * The write-back of an audit or unaudit: the source bills that the bill's rows link to
     * (billentry_lk: sentity, sbillid) are read with the fields the write-back plug-ins ask for, and the
     * plug-ins see them after they are saved.
     */
    void writeBack(View view, String opType) {
        Map<String, List<Object>> sources = new LinkedHashMap<>();
        for (DynamicObject row : view.model.getEntryEntity("billentry")) {
            for (DynamicObject link : row.containsProperty("billentry_lk") ? row.getDynamicObjectCollection("billentry_lk")
                    : new ArrayList<DynamicObject>()) {
                sources.computeIfAbsent(link.getString("sentity"), k -> new ArrayList<>()).add(link.get("sbillid"));
            }
        }
        for (Map.Entry<String, List<Object>> source : sources.entrySet()) {
            BillEntityType type = (BillEntityType) Metadata.entityType(source.getKey());
            for (String name : view.meta.writeBackPlugins) {
                try {
                    AbstractWriteBackPlugIn p = (AbstractWriteBackPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                    p.setOpType(opType);
                    BeforeReadSourceBillEventArgs before = new BeforeReadSourceBillEventArgs(type);
                    p.beforeReadSourceBill(before);
                    view.record("write back " + opType + " to " + type.getName() + " " + source.getValue() + " reading " + before.getFieldKeys());
                    List<DynamicObject> bills = Store.get().select(type.getName(), new QFilter("id", "in", source.getValue()));
                    p.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(type, bills.toArray(new DynamicObject[0])));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("cannot create write-back plug-in " + name, ex);
                }
            }
        }
    }

    /**
     * The platform's push (convert) of source bills by a rule (metadata/RULE.json: source, target,
     * sourceEntry and targetEntry (default billentry), fieldMaps {target field: source field},
     * groupBy (source fields; default: one target bill per source bill), plugins). The source rows
     * (one per source entry row) are queried with the rule's fields and those the plug-ins add; each
     * makes one row of the target entry, linked back to it (<entry>_lk). A plug-in's exception stops
     * the push. The target bills are saved and returned.
     */
    public List<DynamicObject> push(String ruleNumber, List<Object> pks, Map<String, String> variables) {
        List<DynamicObject> targets = convert(ruleNumber, pks, variables);
        for (DynamicObject target : targets) {
            Store.get().save(target);
        }
        return targets;
    }

    /** The push without saving: the target bills in memory. */
    public static List<DynamicObject> convert(String ruleNumber, List<Object> pks, Map<String, String> variables) {
        return convert(ruleNumber, pks, new ArrayList<>(), variables);
    }

    /** The push of the source bills' entry rows (all, or those of the entry ids given) without saving. */
    public static List<DynamicObject> convert(String ruleNumber, List<Object> pks, List<Object> entryIds, Map<String, String> variables) {
        JSONObject rule = Metadata.read(ruleNumber);
        String srcEntry = rule.containsKey("sourceEntry") ? rule.getString("sourceEntry") : "billentry";
        String tgtEntry = rule.containsKey("targetEntry") ? rule.getString("targetEntry") : "billentry";
        MainEntityType srcType = Metadata.entityType(rule.getString("source"));
        MainEntityType tgtType = Metadata.entityType(rule.getString("target"));
        List<FieldMapItem> maps = new ArrayList<>();
        List<String> fields = new ArrayList<>(Arrays.asList("id", srcEntry + ".id"));
        for (Map.Entry<String, Object> map : rule.getJSONObject("fieldMaps").entrySet()) {
            maps.add(new FieldMapItem(map.getKey(), (String) map.getValue()));
            fields.add((String) map.getValue());
        }
        String groupBy = rule.containsKey("groupBy") ? rule.getString("groupBy") : "";
        List<String> groupFields = Arrays.asList((groupBy.trim().isEmpty() ? "id" : groupBy.replace(" ", "")).split(","));
        fields.addAll(groupFields);
        OperateOptionPrivate option = new OperateOptionPrivate();
        option.getVariables().putAll(variables);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins")) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName((String) name).getDeclaredConstructor().newInstance();
                p.initialize(new ConvertRuleElement(ruleNumber, maps, groupBy), srcType, tgtType, option);
                plugins.add(p);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create convert plug-in " + name, ex);
            }
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(fields);
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        StringBuilder select = new StringBuilder();
        for (String field : new LinkedHashSet<>(fields)) {
            String path = field;
            for (Map.Entry<String, EntityType> entity : srcType.getAllEntities().entrySet()) {
                if (!field.contains(".") && entity.getValue() != srcType && entity.getValue().getProperty(field) != null) {
                    path = entity.getKey() + "." + field;
                }
            }
            select.append(select.length() == 0 ? "" : ",").append(srcType.getProperty(field) != null ? field : path).append(" as ").append(field);
        }
        QFilter sourceFilter = new QFilter("id", "in", pks);
        if (!entryIds.isEmpty()) {
            sourceFilter.and(srcEntry + ".id", "in", entryIds);
        }
        DynamicObjectCollection queried = Store.get().query(srcType.getName(), select.toString(), sourceFilter);
        Map<String, DynamicProperty> fld = new LinkedHashMap<>();
        for (String field : fields) {
            fld.put(field, queried.getDynamicObjectType().getProperty(field));
        }
        List<DynamicObject> sourceRows = new ArrayList<>(queried);
        ExtendedDataEntitySet created = new ExtendedDataEntitySet();
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sourceRows, fld, created);
        plugins.forEach(p -> p.afterGetSourceData(got));
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : sourceRows) {
            List<Object> key = new ArrayList<>();
            groupFields.forEach(f -> key.add(fld.get(f).getValue(row)));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<ExtendedDataEntity> bills = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject bill = new DynamicObject(tgtType);
            for (Map.Entry<String, Object> d : Metadata.of(tgtType.getName()).defaults.entrySet()) {
                if (tgtType.getProperty(d.getKey()) != null && !(tgtType.getProperty(d.getKey()) instanceof EntryProp)) {
                    bill.set(d.getKey(), "currentorg".equals(d.getValue()) ? RequestContext.get().getOrgId() : d.getValue());
                }
            }
            for (DynamicObject row : group) {
                created.setRowSource(bill.getDynamicObjectCollection(tgtEntry).addNew(), Collections.singletonList(row));
            }
            ExtendedDataEntity ext = new ExtendedDataEntity(bill, bills.size(), 0);
            ext.setValue("ConvertSource", group);
            bills.add(ext);
        }
        created.AddExtendedDataEntities(tgtType.getName(), bills);
        AfterCreateTargetEventArgs create = new AfterCreateTargetEventArgs(sourceRows, fld, created);
        plugins.forEach(p -> p.afterCreateTarget(create));
        for (ExtendedDataEntity ext : bills) {
            for (FieldMapItem map : maps) {
                DynamicProperty from = fld.get(map.getSourceFieldKey());
                if (tgtType.getProperty(map.getTargetFieldKey()) != null) {
                    ext.getDataEntity().set(map.getTargetFieldKey(), from.getValue((DynamicObject) ((List<?>) ext.getValue("ConvertSource")).get(0)));
                    continue;
                }
                for (DynamicObject row : ext.getDataEntity().getDynamicObjectCollection(tgtEntry)) {
                    row.set(map.getTargetFieldKey(), from.getValue((DynamicObject) ((List<?>) created.getRowSource(row)).get(0)));
                }
            }
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(sourceRows, fld, created);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        AfterConvertEventArgs converted = new AfterConvertEventArgs(sourceRows, fld, mapped.getTargetExtDataEntitySet());
        plugins.forEach(p -> p.afterConvert(converted));
        List<DynamicObject> targets = new ArrayList<>();
        Long tableId = ConvertMetaServiceHelper.loadTableDefine(srcType.getName(), srcEntry).getTableId();
        for (ExtendedDataEntity ext : converted.getTargetExtDataEntitySet().FindByEntityKey(tgtType.getName())) {
            targets.add(ext.getDataEntity());
            for (DynamicObject row : ext.getDataEntity().getDynamicObjectCollection(tgtEntry)) {
                String lk = tgtEntry + "_lk";
                if (!row.containsProperty(lk) || !row.getDynamicObjectCollection(lk).isEmpty() || created.getRowSource(row) == null) {
                    continue;
                }
                for (Object src : (List<?>) created.getRowSource(row)) {
                    DynamicObject link = row.getDynamicObjectCollection(lk).addNew();
                    link.set(lk + "_stableid", tableId);
                    link.set(lk + "_sbillid", ((DynamicObject) src).get("id"));
                    link.set(lk + "_sid", fld.get(srcEntry + ".id").getValue((DynamicObject) src));
                }
            }
        }
        return targets;
    }

    /**
     * The platform's early-warning run: the data source of the class gives the rows the warning fires
     * on, under the warning's custom condition (a filter condition as JSON, or null).
     */
    public DynamicObjectCollection earlyWarn(String dataSourceClass, String conditionJson) {
        Map<String, Object> customCondition = new HashMap<>();
        if (conditionJson != null) {
            customCondition.put("filterConditionString", conditionJson);
        }
        return dataSource(dataSourceClass).getData(dataSourceClass, new ArrayList<QFilter>(), new EarlyWarnContext(customCondition));
    }

    /** The early-warning data source of the class. */
    public IEarlyWarnDataSource dataSource(String dataSourceClass) {
        try {
            return (IEarlyWarnDataSource) Class.forName(dataSourceClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create data source " + dataSourceClass, ex);
        }
    }

    /** A custom control of the form sends an event. */
    public void customEvent(View view, String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(view, key, eventName, eventArgs);
        for (AbstractFormPlugin p : view.plugins) {
            p.customEvent(e);
        }
    }

    /**
     * A row of import data goes into the opened new form: the plug-ins may rewrite it first, then each
     * value is set (a reference given as {"id": ..} or {"number": ..}), then afterImportData fires.
     */
    public void importData(View view, Map<String, Object> sourceData) {
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, sourceData);
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeImportData(before);
        }
        for (Map.Entry<String, Object> field : sourceData.entrySet()) {
            Object value = field.getValue();
            if (value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                String entity = ((BasedataProp) view.model.locate(field.getKey()).prop).getBaseEntityId();
                List<DynamicObject> found = ref.get("id") != null ? null : Store.get().select(entity, new QFilter("number", "=", ref.get("number")));
                value = found == null ? ref.get("id") : found.isEmpty() ? null : found.get(0).getPkValue();
            }
            view.model.setValue(field.getKey(), value);
        }
        ImportDataEventArgs after = new ImportDataEventArgs(view);
        for (AbstractFormPlugin p : view.plugins) {
            p.afterImportData(after);
        }
    }

    /** A person exports the list: its rows are read whole, and the list plug-ins see them. */
    public DynamicObject[] export(View view) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : view.pageData) {
            rows.add(Store.get().find(view.meta.number, row.getPkValue()));
        }
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(view, rows.toArray(new DynamicObject[0]));
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).afterQueryOfExport(e);
        }
        return e.getQueryValues();
    }

    /** The page of the form opened last. */
    public View lastPage(String formId) {
        View last = null;
        for (View v : views.values()) {
            last = v.getEntityId().equals(formId) ? v : last;
        }
        return last;
    }

    /** A person clicks the hyperlink of a list row's field; unless a plug-in cancels it, the record opens. */
    public void hyperLink(View view, String field, int row) {
        ListSelectedRow clicked = new ListSelectedRow(view.pageData.get(row).getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(field, new BillListHyperLinkClickEvent(clicked));
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).billListHyperLinkClick(args);
        }
        view.record(args.isCancel() ? "link " + field + " handled by the list" : "link " + field + " opens " + clicked.getPrimaryKeyValue());
    }

    /** A person answers the confirm box with the callback id; the answer carries the box's custom value. */
    public void confirm(View view, String callBackId, boolean yes) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, yes ? MessageBoxResult.Yes : MessageBoxResult.No,
                view.confirmValues.get(callBackId));
        for (AbstractFormPlugin p : view.plugins) {
            p.confirmCallBack(e);
        }
    }

    /** A child form closes and returns its data to the callback with the action id. */
    public void closed(View view, String actionId, Object returnData) {
        for (FormShowParameter shown : view.shown) {
            if (shown instanceof ListShowParameter && shown.getCloseCallBack() != null && actionId.equals(shown.getCloseCallBack().getActionId())
                    && returnData instanceof List) {
                // A lookup list returns the rows picked in it: the pks given.
                ListSelectedRowCollection picked = new ListSelectedRowCollection();
                for (Object pk : (List<?>) returnData) {
                    picked.add(new ListSelectedRow(pk));
                }
                returnData = picked;
            }
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, actionId, returnData);
        for (FormShowParameter shown : view.shown) {
            if (shown.getCloseCallBack() != null && actionId.equals(shown.getCloseCallBack().getActionId())
                    && shown.getCloseCallBack().getPlugin() instanceof String) {
                // A callback given by class name: a new one of the class hears it.
                try {
                    ((ICloseCallBack) Class.forName((String) shown.getCloseCallBack().getPlugin()).getDeclaredConstructor().newInstance())
                            .closedCallBack(e);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
                return;
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.closedCallBack(e);
        }
    }

    /** How a value reads to a person. */
    public static String show(Object value) {
        return value == null ? "null" : value.toString();
    }
}
