// Stand-in for the platform's design of a field: its caption, must-input flag, and the editor its
// runtime property gets.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.metadata.entity.EntityItem;

/**
 * buildServerEditor chooses the editor from the runtime property's type in the entity named by
 * setEntityNumber; with no entity number, or a property of another type, it returns a plain
 * FieldEdit.
 */
public class Field<T> extends EntityItem<T> {
    private String entityNumber;
    private boolean mustInput;
    private String bizDataType;
    private int features;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getBizDataType() {
        return bizDataType;
    }

    public void setBizDataType(String bizDataType) {
        this.bizDataType = bizDataType;
    }

    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    /** The editor of the field at run time, by its property's type. */
    public FieldEdit buildServerEditor() {
        IDataEntityProperty p = entityNumber == null ? null : EntityMetadataCache.getDataEntityType(entityNumber).findProperty(getKey());
        FieldEdit edit = p instanceof FlexProp ? new FlexEdit() : p instanceof UnitProp ? new UnitEdit()
                : p instanceof ItemClassProp ? new ItemClassEdit() : p instanceof BasedataProp ? new BasedataEdit()
                : p instanceof ComboProp ? new ComboEdit() : new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}
