// Stand-in for the platform's material field.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
    /** The type of the material record the field holds (its entity). */
    public kd.bos.dataentity.metadata.IDataEntityType getComplexType() {
        return standin.Metadata.entityType(getBaseEntityId());
    }
}
