// Stand-in for the platform's licence service. It never grants a licence, and its product version
// ("6.0") is never one that skips a check; the notice it builds is the form that tells a person so.
package kd.bos.servicehelper.license;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static String getProductVersion() {
        return "6.0";
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, "当前用户没有许可分组" + groupId + "的许可。");
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "没有性能分组" + group + "的许可。");
    }

    public static FormShowParameter buildNoticeFormShowParameter(String message, List<String> details) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_notice");
        parameter.setCustomParam("message", message);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
