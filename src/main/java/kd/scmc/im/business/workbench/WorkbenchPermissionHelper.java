/*
 * Checks that the current user holds a permission item for every given bill. The allowed
 * organizations are loaded once for the user, the app, the entity and the item. Then each bill's
 * main organization field is loaded, and the check fails on the first bill whose organization is
 * empty or outside that set.
 */
package kd.scmc.im.business.workbench;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 工作台单据权限：当前用户对每张单据的主组织都有该权限项时才有权限。
 */
public class WorkbenchPermissionHelper {
    public static boolean checkPermission(MainEntityType entityType, Set<Object> billIds, String permItemId) {
        String orgField = entityType.getMainOrg();
        List<Long> orgIds = PermissionServiceHelper.getAllPermissionOrgs(UserServiceHelper.getCurrentUserId(), entityType.getAppId(),
                entityType.getName(), permItemId);
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityType.getName(), orgField,
                new QFilter("id", "in", billIds).toArray())) {
            DynamicObject org = bill.getDynamicObject(orgField);
            if (org == null || !orgIds.contains((Long) org.getPkValue())) {
                // A bill with no main organization counts as lacking permission.
                return false;
            }
        }
        // Also true when no bills are loaded, for example for an empty id set.
        return true;
    }
}
