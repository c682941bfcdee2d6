// Stand-in for the platform's parameters: a user's option of a form is the user setting
// "<form>.<option>" (see UserConfigServiceHelper), read as a boolean.
package kd.bos.data;

import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ParameterHelper {
    public static Object getUserOption(long userId, String formId, String appId, String option) {
        String setting = UserConfigServiceHelper.getSetting(userId, formId + "." + option);
        return setting == null ? null : Boolean.valueOf(setting);
    }
}
