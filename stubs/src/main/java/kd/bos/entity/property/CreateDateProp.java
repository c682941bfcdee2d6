// Stand-in for the platform's creation-time field: a record saved without it gets the time of its save.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
