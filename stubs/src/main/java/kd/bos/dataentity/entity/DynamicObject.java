// Stand-in for the platform's dynamic data entity: values by property name (case-insensitive);
// get("org.number") follows references, get("org_id") gives a reference's pk and set("org_id", pk) sets it.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements IDataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> storage = new HashMap<>();
    private DynamicObject parent;
    private DynamicObjectCollection owner;
    /** The seq set on an entry row where it differs from the row's place (else seq is the place). */
    private Integer seqSet;
    private final DataEntityState state = new DataEntityState();

    /** A data entity of the type holding only its pk. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object value = dp.getDefaultValue();
            if (value != null) {
                dp.setValue(this, value);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The raw values, keyed by lower-case property name; the properties read and write it. */
    public Map<String, Object> getDataStorage() {
        return storage;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    void setOwner(DynamicObjectCollection owner, DynamicObject parent) {
        this.owner = owner;
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        String key = type.getPrimaryKeyName();
        return containsProperty(key) ? get(key) : null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (p == null) {
            String lower = name.toLowerCase(Locale.ENGLISH);
            if (lower.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                return storage.get(lower);
            }
            throw new IllegalArgumentException("属性" + name + "不存在: " + type.getName());
        }
        if ("seq".equalsIgnoreCase(name) && owner != null) {
            return seqSet != null ? seqSet : indexInOwner() + 1;
        }
        return p.getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    private int indexInOwner() {
        for (int i = 0; i < owner.size(); i++) {
            if (owner.get(i) == this) {
                return i;
            }
        }
        return -1;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.toLowerCase(Locale.ENGLISH).endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("属性" + name + "不存在: " + type.getName());
        }
        if ("seq".equalsIgnoreCase(name) && owner != null) {
            // A row keeps a seq set to other than its place until it is set again.
            seqSet = value == null || ((Number) value).intValue() == indexInOwner() + 1 ? null : ((Number) value).intValue();
        }
        p.setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** A multi-language text (a plain text is read as one). */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        Object number = containsProperty("number") ? get("number") : null;
        return type.getName() + "(" + getPkValue() + (number == null ? "" : " " + number) + ")";
    }
}
