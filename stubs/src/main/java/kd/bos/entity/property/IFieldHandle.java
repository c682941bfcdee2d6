// Stand-in for the platform's field handling of a property: whether a batch fill may fill it and a copied row copies it.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isMultiFillable();

    boolean isCopyable();
}
