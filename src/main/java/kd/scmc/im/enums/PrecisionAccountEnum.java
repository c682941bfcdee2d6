/*
 * Translates a measurement unit's precision-handling code into the RoundingMode used when scaling
 * BigDecimal quantities.
 */
package kd.scmc.im.enums;

import java.math.RoundingMode;

/**
 * 精度处理方式（计量单位的 precisionaccount）
 */
public enum PrecisionAccountEnum {
    /** 四舍五入 */
    ROUND(1, RoundingMode.HALF_UP),
    /** 舍位 */
    DISCARD(2, RoundingMode.DOWN),
    /** 进位 */
    CARRY(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * 精度处理方式对应的舍入方式，未设置时四舍五入
     */
    public static RoundingMode getEnumByVal(int value) {
        // Example: code 2 returns DOWN, so 1.239 at scale 2 becomes 1.23, and code 3 returns UP,
        // giving 1.24.
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.roundingMode;
            }
        }
        // Any code other than 1, 2 or 3, for example 0 for an unset value, falls back to HALF_UP.
        return RoundingMode.HALF_UP;
    }
}
