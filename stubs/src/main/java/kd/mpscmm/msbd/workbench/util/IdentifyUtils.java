// Stand-in for a sibling module's workbench utilities: runs an action of a form, logging what fails, and
// asks for the AI privacy agreements.
package kd.mpscmm.msbd.workbench.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IdentifyUtils {
    private static final Log log = LogFactory.getLog(IdentifyUtils.class);

    /**
     * Whether the privacy agreements of the AI service are accepted; the stand-in keeps no acceptance,
     * so it opens the tenant agreement with the callback "tenantAgreement" to the plug-in.
     */
    public static boolean checkGaiPrivacy(IFormView view, Object plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_privacy_agreement");
        parameter.setCustomParam("agreementType", "tenantAgreement");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "tenantAgreement"));
        view.showForm(parameter);
        return false;
    }

    public static void executeWithCatchException(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            log.error("执行失败", e);
        }
    }
}
