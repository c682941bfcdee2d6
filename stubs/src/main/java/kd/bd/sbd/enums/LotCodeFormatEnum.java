// Stand-in for the base-data module's letter case of a lot-number item (formatvalue) (a sibling module); a value is kept by its name.
package kd.bd.sbd.enums;

public enum LotCodeFormatEnum {
    LOW, UP;

    public static LotCodeFormatEnum getLotCodeFormatEnumByValue(String value) {
        for (LotCodeFormatEnum e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
