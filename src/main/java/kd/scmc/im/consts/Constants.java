package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 常量
 */
public class Constants {
    /** 零 */
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
