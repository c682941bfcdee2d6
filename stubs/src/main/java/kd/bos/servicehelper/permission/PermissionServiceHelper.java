// Stand-in for the platform's permission service over the store. A user's permitted orgs are the rows
// of perm_userorg (user, org); the stand-in keeps no per-app, per-entity or per-item permissions.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class PermissionServiceHelper {
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : Store.get().select("perm_userorg", new QFilter("user", "=", userId))) {
            orgIds.add((Long) row.get("org_id"));
        }
        return orgIds;
    }
}
