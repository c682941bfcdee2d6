/*
 * Field keys of the computation log and its status codes: A means running and D means stopped by
 * hand.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 平衡利库运算日志（im_balanceinv_log）：状态 A 运算中、B 完成、C 异常终止、D 手工终止
 */
public class BalanceInvLogConstants {
    public static final String STATUS = "status";
    public static final String CAL_NUM = "calnum";
    public static final String STATUS_RUNNING = "A";
    public static final String STATUS_USER_STOP = "D";
}
