/*
 * Maps the discount-method codes stored on bill entries to enum constants and back, through
 * getValue and get.
 */
package kd.scmc.im.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
    /** 折扣率（%） */
    DISRATE("A"),
    /** 单位折扣额 */
    UNITDIS("B"),
    /** 折扣额 */
    DISAMT("C"),
    /** 无 */
    NULL("NULL");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 折扣方式编码对应的折扣方式，未知编码为 null
     */
    public static DiscountTypeEnum get(String value) {
        // Linear scan over all constants. A null or unknown code returns null, while the string
        // "NULL" matches the NULL constant rather than a Java null.
        for (DiscountTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
