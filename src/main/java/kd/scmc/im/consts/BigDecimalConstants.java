package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * 数值常量
 */
public class BigDecimalConstants {
    /** 一 */
    public static final BigDecimal ONE = BigDecimal.ONE;
    /** 一百 */
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
