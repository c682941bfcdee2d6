// Stand-in for the platform's quantity field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
