// Stand-in for the platform's entity type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    /** The field of the bill type: the stand-in's bills have none. */
    public String getBillType() {
        return null;
    }

    /** The field of the bill number. */
    public String getBillNo() {
        return "billno";
    }
}
