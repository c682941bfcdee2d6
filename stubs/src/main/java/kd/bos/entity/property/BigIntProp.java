// Stand-in for the platform's long integer field that may be the entity's primary key.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    /** Makes this field the primary key of its entity type. */
    public void setPrimaryKey(boolean primaryKey) {
        getParent().setPrimaryKeyName(primaryKey ? getName() : "id");
    }
}
