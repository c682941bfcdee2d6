// Stand-in for the base-data module's type of an item of a lot-number rule (bd_lotcodeitem.type) (a sibling module); a value is kept by its name.
package kd.bd.sbd.enums;

public enum LotCodeItemTypeEnum {
    TXT, DATE, SERIALNUM, CONST, SEQ;

    public static LotCodeItemTypeEnum getLotCodeItemTypeEnumByValue(String value) {
        for (LotCodeItemTypeEnum e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
