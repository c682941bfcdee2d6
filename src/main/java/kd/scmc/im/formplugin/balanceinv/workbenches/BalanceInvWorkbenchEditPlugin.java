/*
 * Form plugin that runs before the balance-inventory workbench opens and passes the open event to
 * the license check once the base class has handled it.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.im.formplugin.balanceinv.helper.BalanceInvFormHelper;

/**
 * 平衡利库工作台：打开前检查授权
 */
public class BalanceInvWorkbenchEditPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BalanceInvFormHelper.checkLicense(e);
    }
}
