// Stand-in for the platform's answer of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form that tells a person why the licence check failed. */
    public kd.bos.form.FormShowParameter getCancelFormShowParameter() {
        return kd.bos.servicehelper.license.LicenseServiceHelper.buildNoticeFormShowParameter(msg, new java.util.ArrayList<>());
    }
}
