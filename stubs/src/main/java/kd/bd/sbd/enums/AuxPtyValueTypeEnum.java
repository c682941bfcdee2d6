// Stand-in for the base-data module's value types of an aux property (a sibling module): "3" is a
// value typed in by hand.
package kd.bd.sbd.enums;

public enum AuxPtyValueTypeEnum {
    BYHANDINPUT("3");

    private final String value;

    AuxPtyValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
