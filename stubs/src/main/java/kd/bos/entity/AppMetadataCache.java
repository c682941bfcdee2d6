// Stand-in for the platform's app metadata: apps are rows of bos_app (number, orgfunc) and their menus
// rows of bos_appmenu (app, formid) in the store.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppMetadataCache {
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        for (DynamicObject menu : Store.get().select("bos_appmenu", new QFilter("app", "=", appId))) {
            menus.add(new AppMenuInfo(String.valueOf(menu.getPkValue()), menu.getString("formid")));
        }
        return menus;
    }

    public static AppInfo getAppInfo(String appId) {
        List<DynamicObject> apps = Store.get().select("bos_app", new QFilter("number", "=", appId));
        return new AppInfo(appId, apps.isEmpty() ? null : apps.get(0).getString("orgfunc"));
    }
}
