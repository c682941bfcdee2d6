// Stand-in for the platform's design of a bill-type field.
package kd.bos.metadata.entity.businessfield;

public class BillTypeField extends BasedataField {
}
