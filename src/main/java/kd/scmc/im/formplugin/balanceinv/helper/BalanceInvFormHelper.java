/*
 * Gates the opening of a balance-inventory form on a license check. Unless the product version
 * string equals "1.0", it queries the PRO_BAL perform group. When no license is held, it cancels
 * the open and passes on the cancel form parameters from the license result.
 */
package kd.scmc.im.formplugin.balanceinv.helper;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * @desc 平衡库存相关单据公共控件类
 */
public class BalanceInvFormHelper {

    /**
     * 打开表单前检查授权
     */
    public static void checkLicense(PreOpenFormEventArgs e) {
        String version = LicenseServiceHelper.getProductVersion();
        // 产品版本为1.0时不校验授权
        if (!"1.0".equals(version)) {
            // 校验权限组 PRO_BAL
            LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_BAL");
            if (!result.getHasLicense()) {
                e.setCancel(true);
                e.setCancelFormShowParameter(result.getCancelFormShowParameter());
            }
        }
    }
}
