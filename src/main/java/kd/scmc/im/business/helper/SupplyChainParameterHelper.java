/*
 * Reads one switch from the supply chain parameter form through SystemCallParamHelper.
 */
package kd.scmc.im.business.helper;

/**
 * 供应链参数：合并锁库与拣配的可用量（sbs_scmcapplevelparam 的 INV0007）
 */
public class SupplyChainParameterHelper {
    public static boolean getScmParam() {
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0007");
    }
}
