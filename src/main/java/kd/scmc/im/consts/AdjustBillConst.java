package kd.scmc.im.consts;

/**
 * 调整单常量：预置业务类型的id
 */
public class AdjustBillConst {
    /** 状态调整 */
    public static final Long BIZTYPE_STATUSADJUST = 701L;
    /** 序列号调整 */
    public static final Long BIZTYPE_SNADJUST = 702L;
    /** 单位调整 */
    public static final Long BIZTYPE_UNITADJUST = 703L;
    /** 其他调整 */
    public static final Long BIZTYPE_OTHERADJUST = 704L;
    /** 检验调整 */
    public static final Long BIZTYPE_INSPECTADJUST = 705L;
    /** 批号调整 */
    public static final Long BIZTYPE_LOTADJUST = 706L;
    /** 物料调整 */
    public static final Long BIZTYPE_MATERIALADJUST = 707L;
}
