// Stand-in for the platform's field that names the entity of an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
}
