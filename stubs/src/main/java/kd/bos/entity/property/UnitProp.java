// Stand-in for the platform's unit field: a reference to a unit of measure.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
