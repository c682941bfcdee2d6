/*
 * Exposes the real-time inventory balance entity key through a static getter, keeping the constant
 * private.
 */
package kd.scmc.im.consts;

/**
 * 库存账常量
 */
public class InvAccConst {
    /** 即时库存余额 */
    private static final String BAL_TB = "im_inv_realbalance";

    /**
     * 即时库存余额实体
     */
    public static String getBalTb() {
        return BAL_TB;
    }
}
