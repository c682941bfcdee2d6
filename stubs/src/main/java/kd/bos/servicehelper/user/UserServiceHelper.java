// Stand-in for the platform's user service: the signed-in user, and a user's departments (the orgs of
// the user's entry entryentity.dpt).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<Long> getUserDepartment(Long userId, Boolean includeSub) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = Store.get().find("bos_user", userId);
        for (DynamicObject row : user == null ? new ArrayList<DynamicObject>() : user.getDynamicObjectCollection("entryentity")) {
            depts.add(row.getLong("dpt"));
        }
        return depts;
    }
}
