// Stand-in for the platform's property of a dynamic entity: reads and writes its value in a data entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private String name;
    private DynamicObjectType parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stand-in's metadata has no captions: a field is shown by its name. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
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
