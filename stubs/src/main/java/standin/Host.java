// The stand-in of the host platform: opens forms and lists from their metadata, creates the plug-ins
// the metadata lists and fires their events in the platform's order; runs F7 lists, clicks,
// operations, confirm answers and child-form callbacks.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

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
            parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(customParams), Map.class));
        }
        View view = start(Metadata.of(formId), parameter, Metadata.of(formId).plugins);
        if (view == null) {
            return null;
        }
        view.model = new Model(view);
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.registerListener(e);
        }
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
            view.model.load(data);
            for (AbstractFormPlugin p : view.plugins) {
                p.afterLoadData(e);
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.afterBindData(e);
        }
        return view;
    }

    /** Creates the plug-ins and fires preOpenForm; null when a plug-in cancels the opening. */
    private View start(Metadata meta, FormShowParameter parameter, List<String> pluginClasses) {
        View view = new View(this, meta, parameter);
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
            lastCancelMessage = pre.getCancelMessage();
            return null;
        }
        return view;
    }

    /** The message of the last opening that a plug-in cancelled. */
    public String lastCancelMessage;

    /** Opens the list of an entity; the list plug-ins set its filters. */
    public ListView list(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        Metadata meta = Metadata.of(formId);
        View view = start(meta, parameter, meta.listPlugins);
        if (view == null) {
            return null;
        }
        ListView list = new ListView(view);
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.registerListener(e);
        }
        SetFilterEvent filter = new SetFilterEvent(view);
        for (AbstractFormPlugin p : view.plugins) {
            ((AbstractListPlugin) p).setFilter(filter);
        }
        list.filters.addAll(filter.getQFilters());
        list.rows.addAll(Store.get().select(formId, list.filters.toArray(new QFilter[0])));
        return list;
    }

    /** A list opened by the host: its view, its filters and the rows they let through. */
    public static class ListView {
        public final View view;
        public final List<QFilter> filters = new ArrayList<>();
        public final List<DynamicObject> rows = new ArrayList<>();

        ListView(View view) {
            this.view = view;
        }
    }

    /** A person opens the F7 list of a field (in the given entry row). */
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

    /** A person clicks a control. */
    public void click(View view, String key) {
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        c.click();
    }

    /** Runs an operation: the plug-ins may cancel it; save, submit and audit write the bill. */
    public void operate(View view, String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            view.record("operation " + key + " cancelled");
            return;
        }
        view.record("operation " + key);
        if (view.model != null && (key.equals("save") || key.equals("submit") || key.equals("audit"))) {
            Store.get().save(view.model.getDataEntity());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key);
        for (AbstractFormPlugin p : view.plugins) {
            p.afterDoOperation(after);
        }
    }

    /** A person answers the confirm box with the callback id. */
    public void confirm(View view, String callBackId, boolean yes) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, yes ? MessageBoxResult.Yes : MessageBoxResult.No, null);
        for (AbstractFormPlugin p : view.plugins) {
            p.confirmCallBack(e);
        }
    }

    /** A child form closes and returns its data to the callback with the action id. */
    public void closed(View view, String actionId, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, actionId, returnData);
        for (AbstractFormPlugin p : view.plugins) {
            p.closedCallBack(e);
        }
    }

    /** How a value reads to a person. */
    public static String show(Object value) {
        return value == null ? "null" : value.toString();
    }
}
