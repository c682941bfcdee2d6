// Stand-in for the platform's property of a dynamic entity: reads and writes its value in a data entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private int ordinal;
    private String alias;
    private boolean dbIgnore;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stand-in's metadata has no captions: a field is shown by its name unless one is set. */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The property's place in its type (-1: let the type give one). */
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The column of the property in its table. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** A copy of the property, not yet in any type. */
    @Override
    public Object clone() {
        try {
            DynamicProperty copy = (DynamicProperty) super.clone();
            copy.parent = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    protected String key() {
        return name.toLowerCase(Locale.ENGLISH);
    }

    public Object getValue(DynamicObject obj) {
        return obj.getDataStorage().get(key());
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.getDataStorage().put(key(), convert(value));
    }

    /** The value a new data entity starts with. */
    public Object getDefaultValue() {
        return null;
    }

    protected Object convert(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
