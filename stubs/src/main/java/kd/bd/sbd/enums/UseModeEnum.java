// Stand-in for the base-data module's use of an item's value in a lot number, cut to its length or whole (attusingmode) (a sibling module); a value is kept by its name.
package kd.bd.sbd.enums;

public enum UseModeEnum {
    CUT, TOTAL;

    public static UseModeEnum getUseModeEnumEnumByValue(String value) {
        for (UseModeEnum e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
