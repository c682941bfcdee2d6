// The stand-in's form view: builds the controls of a form and records what a person would see
// (notifications, forms shown, visibility, operations, data returned, close); a modal or embedded form
// that has metadata opens as its child page, whose close hands its data to the close callback.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class View extends ListView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.container."};
    final Host host;
    final Metadata meta;
    final FormShowParameter parameter;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    Model model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    /** The custom value of each confirm box shown, by callback id. */
    final Map<String, String> confirmValues = new HashMap<>();
    /** What the view showed, in order. */
    public final List<String> log = new ArrayList<>();
    /** The forms the plug-ins showed, last one last. */
    public final List<FormShowParameter> shown = new ArrayList<>();
    /** On a list: the filter panel's columns, the data provider, the filters and the rows shown. */
    final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<Long> selectedMainOrgIds;
    ListDataProvider provider;
    public final List<QFilter> listFilters = new ArrayList<>();
    public DynamicObjectCollection pageData;
    /** What the form returned to its parent. */
    public Object returnedData;

    View(Host host, Metadata meta, FormShowParameter parameter) {
        this.host = host;
        this.meta = meta;
        this.parameter = parameter;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public IFormView getViewNoPlugin(String pageId) {
        return host.views.get(pageId);
    }

    public IFormView getParentView() {
        return host.views.get(parameter.getParentPageId());
    }

    /** The main orgs chosen in a list's filter panel (the column of the entity's main org), unless set. */
    public List<Long> getSelectedMainOrgIds() {
        if (selectedMainOrgIds != null) {
            return selectedMainOrgIds;
        }
        List<Long> ids = new ArrayList<>();
        String mainOrg = meta.entityType.getMainOrg();
        for (FilterColumn c : filterColumns) {
            if (c.getFieldName().equals(mainOrg + ".name") || c.getFieldName().equals(mainOrg + ".id")) {
                for (String v : ((CommonFilterColumn) c).getDefaultValues()) {
                    ids.add(Long.valueOf(v));
                }
            }
        }
        return ids;
    }

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        selectedMainOrgIds = orgIds;
    }

    /** The values chosen in the list's filter panel, by field (columns with no value chosen have none). */
    public ControlFilters getControlFilters() {
        Map<String, List<ControlFilter>> filters = new HashMap<>();
        for (FilterColumn c : filterColumns) {
            List<Object> values = new ArrayList<Object>(((CommonFilterColumn) c).getDefaultValues());
            if (!values.isEmpty()) {
                filters.put(c.getFieldName(), Arrays.asList(new ControlFilter(values)));
            }
        }
        return new ControlFilters(filters);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /** The list reads its page again. */
    public void refresh() {
        host.refresh(this);
        record("refresh");
    }

    public void record(String what) {
        log.add(what);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = fromPlugins(key);
        if (c == null) {
            c = controls.get(key);
        }
        if (c == null) {
            c = newControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            if (c instanceof Container) {
                for (JSONObject item : meta.layout) {
                    if (key.equals(item.getString("parent"))) {
                        ((Container) c).getItems().add(getControl(item.getString("key")));
                    }
                }
            }
        }
        return (T) c;
    }

    /** The entry grids show their rows, and a list control on the form reads its rows. */
    void bindEntryGrids() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData(model.getEntryEntity(c.getKey()));
            }
            if (c instanceof BillList && ((BillList) c).getBillFormId() != null) {
                ((BillList) c).refresh();
            }
        }
    }

    /** As on the platform, a control is built for each request: a plug-in may build it, under the key it gives it. */
    private Control fromPlugins(String key) {
        OnGetControlArgs args = new OnGetControlArgs(key);
        for (AbstractFormPlugin p : plugins) {
            p.onGetControl(args);
        }
        return args.getControl();
    }

    /**
     * A new request: the platform builds the controls and plug-ins afresh, so the controls lose the
     * listeners of the last request and the plug-ins' initialize and registerListener run again.
     */
    public void newRequest() {
        for (Control c : controls.values()) {
            for (Class<?> type = c.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                    if (f.getName().toLowerCase().endsWith("listeners") && List.class.isAssignableFrom(f.getType())) {
                        try {
                            f.setAccessible(true);
                            ((List<?>) f.get(c)).clear();
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        Host.initialize(this);
    }

    private Control newControl(String key) {
        if ("billlistap".equals(key) && parameter instanceof ListShowParameter) {
            return new BillList();
        }
        String type = meta.controls.get(key);
        if (type != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // try the next package
                }
            }
            throw new IllegalArgumentException("no control class " + type);
        }
        for (JSONObject item : meta.layout) {
            if (key.equals(item.getString("key"))) {
                return new Control();
            }
        }
        Model.Field f = model == null ? null : model.locate(key);
        if (f == null) {
            return null;
        }
        if (f.prop instanceof EntryProp) {
            return f.entry == null ? new EntryGrid() : new SubEntryGrid();
        }
        if (f.prop instanceof ComboProp) {
            return new ComboEdit();
        }
        if (f.prop instanceof BasedataProp) {
            return f.prop instanceof ItemClassProp ? new ItemClassEdit() : f.prop instanceof FlexProp ? new FlexEdit()
                    : f.prop instanceof OrgProp ? new OrgEdit() : new BasedataEdit();
        }
        return f.prop instanceof DateTimeProp ? new DateEdit() : new FieldEdit();
    }

    public IDataModel getModel() {
        return model;
    }

    /** The controls a plug-in built at run time become controls of the view. */
    public void createControlIndex(List<Control> items) {
        List<String> keys = new ArrayList<>();
        for (Control c : items) {
            c.setView(this);
            controls.put(c.getKey(), c);
            keys.add(c.getKey());
        }
        record("controls " + keys);
    }

    /** The page cache, or else the client proxy, which records the number formats it is given. */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        return (T) (IClientViewProxy) (key, fmt) -> record("format " + key + " " + fmt);
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    public String getEntityId() {
        return meta.number;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /**
     * Records nothing, unlike the keyed overloads; on the platform this sends the whole view to
     * the client again.
     */
    public void updateView() {
    }

    public void updateView(String key) {
        record("update " + key);
    }

    public void updateView(String key, int row) {
        record("update " + key + " row " + row);
    }

    public void updateView(String key, int row, int parentRow) {
        record("update " + key + " row " + row + " of " + parentRow);
    }

    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    /**
     * The duration is ignored and only the message is recorded; on the platform it sets how long
     * the tip stays on screen.
     */
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    /** The loading mask is not recorded. */
    public void showLoading(LocaleString message) {
    }

    public void hideLoading() {
    }

    public void showMessage(String message) {
        record("message: " + message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + " | " + detail);
    }

    /**
     * The button options are ignored and no callback is kept, so nothing can answer this box; only
     * the message is recorded.
     */
    public void showConfirm(String message, MessageBoxOptions options) {
        record("confirm: " + message);
    }

    /** A control's client metadata changes (e.g. the text of a tab). */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record(key + ": metadata " + JSON.toJSONString(metadata));
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, null, callBack, null, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        if (callBack == null) {
            record("confirm: " + message + (detail == null || detail.isEmpty() ? "" : " " + detail.trim()));
        } else {
            showConfirm(message + (detail == null || detail.isEmpty() ? "" : " " + detail.trim()), detail, options, type, callBack, null, null);
        }
    }

    /** A confirm box: what it asks, and its callback id with the custom value that the answer carries. */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, callBack, buttonNames, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames, String customValue) {
        confirmValues.put(callBack.getCallBackId(), customValue);
        record("confirm " + callBack.getCallBackId() + ": " + message);
    }

    /** The stand-in sends nothing to a client: what the view did is recorded as it happens. */
    public void sendFormAction(IFormView view) {
    }

    /** Custom params pass through JSON, as the platform sends them. */
    @SuppressWarnings("unchecked")
    public void showForm(FormShowParameter p) {
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
        StringBuilder sb = new StringBuilder("show " + p.getFormId());
        if (p instanceof ListShowParameter) {
            sb.append(" list ").append(((ListShowParameter) p).getBillFormId());
            sb.append(" filters ").append(Host.filters((ListShowParameter) p));
        }
        if (p instanceof BaseShowParameter) {
            sb.append(" pk ").append(((BaseShowParameter) p).getPkId()).append(" status ").append(((BaseShowParameter) p).getStatus());
        }
        if (p.getCaption() != null) {
            sb.append(" caption ").append(p.getCaption());
        }
        if (!p.getCustomParams().isEmpty()) {
            sb.append(" params ").append(JSON.toJSONString(p.getCustomParams()));
        }
        if (p.getOpenStyle().getShowType() != null) {
            sb.append(" as ").append(p.getOpenStyle().getShowType());
        }
        if (p.getCloseCallBack() != null) {
            sb.append(" callback ").append(p.getCloseCallBack().getActionId());
        }
        shown.add(p);
        record(sb.toString());
        ShowType showType = p.getOpenStyle().getShowType();
        if ((showType == ShowType.InContainer || showType == ShowType.Modal) && !(p instanceof ListShowParameter) && Metadata.exists(p.getFormId())) {
            p.setParentPageId(getPageId());
            p.setParentFormId(getEntityId());
            p.setRootPageId(parameter.getRootPageId() != null ? parameter.getRootPageId() : getPageId());
            host.open(p, p instanceof BaseShowParameter ? ((BaseShowParameter) p).getPkId() : p.getCustomParam("pkId"));
        }
    }

    public void invokeOperation(String operateKey, OperateOption option) {
        host.operate(this, operateKey, option);
    }

    public void invokeOperation(String operateKey) {
        host.operate(this, operateKey);
    }

    /** The data the form returned to its parent (data entities shown as data-file rows). */
    public void returnDataToParent(Object data) {
        returnedData = data;
        Object shown = data;
        if (data instanceof DynamicObject) {
            shown = Store.toJson((DynamicObject) data);
        } else if (data instanceof java.util.Collection) {
            List<Object> rows = new ArrayList<>();
            for (Object row : (java.util.Collection<?>) data) {
                rows.add(row instanceof DynamicObject ? Store.toJson((DynamicObject) row) : row);
            }
            shown = rows;
        }
        record("return " + JSON.toJSONString(shown));
    }

    /** The form closes; a child page's data goes back to its parent's close callback. */
    /** The background tasks the page shows: each task's job form and id. */
    public final List<Object[]> backgroundTasks = new ArrayList<>();

    public void addBackgroundTask(kd.bos.schedule.form.JobFormInfo jobFormInfo, String taskId) {
        backgroundTasks.add(new Object[] {jobFormInfo, taskId});
        record("background task " + jobFormInfo.getJobInfo().getName() + " " + taskId);
    }

    /** The form closes unless a plug-in keeps it open (beforeClosed). */
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        record("close");
        View parent = host.views.get(parameter.getParentPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            host.closed(parent, parameter.getCloseCallBack().getActionId(), returnedData);
        }
    }

    /**
     * Only recorded: a control's own visibility is not changed, while the platform hides or shows
     * the controls on the client.
     */
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + Arrays.toString(keys) + " " + visible);
    }

    public void setEnable(Boolean enable, String... keys) {
        record("enable " + Arrays.toString(keys) + " " + enable);
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        record("enable " + Arrays.toString(keys) + " row " + row + " " + enable);
    }
}
