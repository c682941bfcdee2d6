/*
 * Holds the entity key and field names of the balance-workbench submission log, which keeps one
 * record per user, balancing organization and scheme. It also holds the two single-letter codes
 * for its inventory-calculation and result-view steps.
 */
package kd.scmc.im.consts;

/**
 * 平衡利库工作台提报日志（每个用户、平衡组织、方案一条）
 */
public class BalanceInvWorkbenchLogConstant {
    public static final String ENTITY_NUMBER = "im_balanceinv_benchlog";
    public static final String ID = "id";
    public static final String OP_USER = "opuser";
    public static final String BALANCE_ORG = "balanceorg";
    public static final String SCHEME = "scheme";
    public static final String CAL_NUMBER = "calnumber";
    public static final String STEP = "step";
    public static final String CREATE_DATE = "createdate";
    public static final String MODIFY_DATE = "modifydate";
    /** 步骤：库存运算 */
    public static final String STEP_INV = "A";
    /** 步骤：查看运算结果 */
    public static final String STEP_RESULT_VIEW = "B";
}
