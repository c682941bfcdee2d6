// Stand-in for the platform portal's page opening: the view records the menu it was asked to open.
package kd.bos.portal.util;

import kd.bos.form.IFormView;

public class OpenPageUtils {
    public static void openMenu(IFormView view, String menuId, String appId) {
        ((standin.View) view).record("open menu " + menuId + " of app " + appId);
    }
}
