// Stand-in for the platform's user settings: a user's setting under a key is a row of bos_usersetting
// (user, key, setting).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_usersetting", "setting",
                new QFilter("user", "=", userId).and("key", "=", key).toArray());
        return row == null ? null : row.getString("setting");
    }
}
