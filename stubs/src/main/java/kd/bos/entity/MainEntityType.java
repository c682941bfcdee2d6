// Stand-in for the platform's main entity type: the head of a bill, base data or form.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends EntityType {
    private String mainOrg = "org";
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy of the type with its own list of properties (the properties themselves are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().addAll(getProperties());
        copy.mainOrg = mainOrg;
        copy.appId = appId;
        return copy;
    }

    /** The fields of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    /** The app the entity belongs to. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The field of the entity's main org. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** A field of the entity or of any of its entries ("<reference>_id": the reference's pk property). */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            if (type.getProperty(name) != null) {
                return type.getProperty(name);
            }
        }
        IDataEntityProperty base = name.endsWith("_id") ? findProperty(name.substring(0, name.length() - 3)) : null;
        return base instanceof BasedataProp ? ((BasedataProp) base).getRefIdProp() : null;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public void registerComplexProperty(DynamicProperty property) {
        addProperty(property);
    }

    /** The entity itself and all its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        addEntries(this, entities);
        return entities;
    }

    private static void addEntries(EntityType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                EntityType entry = (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                entities.put(p.getName(), entry);
                addEntries(entry, entities);
            }
        }
    }
}
