// The stand-in's data model of a form: the data entity of the bill, its entry rows and focused rows.
// setValue fires propertyChanged and adding a row fires afterAddRow to the plug-ins, except between
// beginInit() and endInit(); deleting a row asks beforeDeleteRow first; every change is recorded.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model implements IDataModel {
    /** A field and the entry that holds it (null for a head field). */
    static class Field {
        final String entry;
        final DynamicProperty prop;

        Field(String entry, DynamicProperty prop) {
            this.entry = entry;
            this.prop = prop;
        }
    }

    private final View view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, String> entryParents = new LinkedHashMap<>();
    private final Map<String, Integer> focused = new HashMap<>();
    private int init;
    private boolean changed;
    /** The values that changed, in order. */
    public final List<String> changes = new ArrayList<>();

    Model(View view, MainEntityType type) {
        this.view = view;
        this.type = type;
        collectEntries(type, null);
    }

    private void collectEntries(DynamicObjectType t, String parent) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                entryParents.put(p.getName(), parent);
                collectEntries(((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName());
            }
        }
    }

    void load(DynamicObject data) {
        this.data = data;
    }

    void createNewData() {
        beginInit();
        data = type.createInstance();
        applyDefaults(data, null);
        endInit();
    }

    private void applyDefaults(DynamicObject obj, String entry) {
        for (Map.Entry<String, Object> d : view.meta.defaults.entrySet()) {
            Field f = locate(d.getKey());
            if (f == null || !Objects.equals(f.entry, entry)) {
                continue;
            }
            if (f.prop instanceof EntryProp) {
                for (int i = 0; i < ((Number) d.getValue()).intValue(); i++) {
                    createNewEntryRow(d.getKey());
                }
            } else {
                obj.set(d.getKey(), "currentorg".equals(d.getValue()) ? RequestContext.get().getOrgId() : d.getValue());
            }
        }
    }

    /** The field of the key; a reference's "<key>_id" is the reference's field. */
    Field locate(String key) {
        if (key.toLowerCase(Locale.ENGLISH).endsWith("_id") && !key.equalsIgnoreCase("id") && locate(key.substring(0, key.length() - 3)) != null) {
            return locate(key.substring(0, key.length() - 3));
        }
        if (type.getProperty(key) != null) {
            return new Field(null, type.getProperty(key));
        }
        for (String entry : entryParents.keySet()) {
            DynamicProperty p = entryType(entry).getProperty(key);
            if (p != null && !"id".equals(key) && !"seq".equals(key)) {
                return new Field(entry, p);
            }
        }
        return null;
    }

    private DynamicObjectType entryType(String entry) {
        String parent = entryParents.get(entry);
        DynamicObjectType holder = parent == null ? type : entryType(parent);
        return ((EntryProp) holder.getProperty(entry)).getDynamicCollectionItemPropertyType();
    }

    private Field field(String key) {
        Field f = locate(key);
        if (f == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        return f;
    }

    private DynamicObject target(Field f, int row) {
        if (f.entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(f.entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row of a sub-entry field under the given parent row (a negative parent: the focused one). */
    private DynamicObject target(Field f, int row, int parentRow) {
        String parent = f.entry == null ? null : entryParents.get(f.entry);
        if (parent == null || parentRow < 0) {
            return target(f, row);
        }
        DynamicObject holder = getEntryRowEntity(parent, parentRow);
        DynamicObjectCollection rows = holder == null ? new DynamicObjectCollection() : holder.getDynamicObjectCollection(f.entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored here, and the held data entity comes back as it is. On
     * the platform, true asks for the entry rows to be loaded along with the head.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public Object getValue(String key) {
        Field f = field(key);
        return getValue(key, f.entry == null ? 0 : getEntryCurrentRowIndex(f.entry));
    }

    public Object getValue(String key, int row) {
        DynamicObject target = target(field(key), row);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) {
        Field f = field(key);
        setValue(key, value, f.entry == null ? 0 : getEntryCurrentRowIndex(f.entry));
    }

    public Object getValue(String key, int row, int parentRow) {
        DynamicObject target = target(field(key), row, parentRow);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        Field f = field(key);
        DynamicObject target = target(f, row, parentRow);
        if (target == null) {
            throw new IndexOutOfBoundsException(key + " row " + row);
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        changed = true;
        changes.add(key + (f.entry == null ? "" : "[" + row + "]") + " = " + Host.show(now));
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            if (p instanceof ItemClassProp && key.equalsIgnoreCase(((ItemClassProp) p).getBaseEntityId())
                    && target.get(p.getName() + "_id") != null) {
                target.set(p.getName(), null);
                changes.add(p.getName() + (f.entry == null ? "" : "[" + row + "]") + " = null");
            }
        }
        if (init == 0) {
            String parent = f.entry == null ? null : entryParents.get(f.entry);
            int parentIndex = parent == null ? -1 : parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
            PropertyChangedArgs e = new PropertyChangedArgs(f.prop, new ChangeData[] {new ChangeData(row, parentIndex, target, old, now)});
            for (AbstractFormPlugin p : view.plugins) {
                p.propertyChanged(e);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowKeys) {
        return rowKeys;
    }

    public int getFilterEntryRowCount(String entryKey) {
        return getEntryRowCount(entryKey);
    }

    public int batchFillEntry(String entryKey, int row, List<IDataEntityProperty> properties, Object[] values, boolean fillNull) {
        BeforeBatchFillEntryArgs e = new BeforeBatchFillEntryArgs();
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeBatchFillEntry(e);
        }
        int filled = 0;
        for (int i = row + 1; i < getEntryRowCount(entryKey); i++) {
            if (e.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(i))) {
                for (int j = 0; j < properties.size(); j++) {
                    if (values[j] != null || fillNull) {
                        setValue(properties.get(j).getName(), values[j], i);
                    }
                }
                filled++;
            }
        }
        return filled;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryParents.get(entryKey);
        DynamicObject holder = parent == null ? data : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return holder == null ? new DynamicObjectCollection() : holder.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = focused.get(entryKey);
        // A focus past the last row (its rows were deleted) falls on the last row.
        return row == null ? 0 : Math.min(row, Math.max(getEntryEntity(entryKey).size() - 1, 0));
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focused.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, getEntryEntity(entryKey).size(), null);
    }

    public int insertEntryRow(String entryKey, int row) {
        return createNewEntryRow(entryKey, row, null);
    }

    /** Adds a row at the index: the given data entity, or a new one with the entry's defaults. */
    public int createNewEntryRow(String entryKey, int at, DynamicObject data) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = data != null ? data : new DynamicObject(rows.getDynamicObjectType());
        int index = Math.min(at, rows.size());
        rows.add(index, row);
        setEntryCurrentRowIndex(entryKey, index);
        if (data == null) {
            applyDefaults(row, entryKey);
        }
        changes.add(entryKey + ": row " + index + " added");
        if (init == 0) {
            AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) field(entryKey).prop,
                    new RowDataEntity[] {new RowDataEntity(index, row)});
            for (AbstractFormPlugin p : view.plugins) {
                p.afterAddRow(e);
            }
        }
        return index;
    }

    public int[] appendEntryRow(String entryKey, int row, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryKey, row + 1 + i);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs((EntryProp) field(entryKey).prop, new int[] {row});
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeDeleteRow(e);
        }
        if (e.isCancel()) {
            changes.add(entryKey + ": row " + row + " not deleted");
            return;
        }
        getEntryEntity(entryKey).remove(row);
        changes.add(entryKey + ": row " + row + " deleted");
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs((EntryProp) field(entryKey).prop, new int[] {row});
        for (AbstractFormPlugin p : view.plugins) {
            p.afterDeleteRow(after);
        }
    }

    /** Deletes the rows (the highest first, so the others keep their index). */
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changes.add(entryKey + ": all rows deleted");
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init--;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean getDataChanged() {
        return changed;
    }
}
