/*
 * Restricts bill lists and operator lookups to the business groups of the current user. Both
 * public methods share getUserGroupIds, which reads the user's operator records that are not
 * marked invalid.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.enums.InvalidEnum;

/**
 * 业务组帮助类
 */
public class OperatorGroupHelper {
    /**
     * 业务组隔离：主组织开启了业务组隔离（应用参数 foperatorgroupisolate）时，列表只显示这些组织下
     * 库存组为当前用户所在业务组的单据；未开启的组织不受限。
     */
    public static void setOperatorGroupFilter(String appId, SetFilterEvent e, List<Long> mainOrgIds, String entityName) {
        // Entities without an operatorgroup field, or a null org list, are not filtered.
        if (mainOrgIds == null || EntityMetadataCache.getDataEntityType(entityName).getProperty("operatorgroup") == null) {
            return;
        }
        List<Long> isolateOrgIds = new ArrayList<>();
        for (Long orgId : mainOrgIds) {
            // Boolean.TRUE.equals treats a null or non-boolean parameter as off.
            if (Boolean.TRUE.equals(AppParameterHelper.getAppParameterByFormId(entityName, orgId, "foperatorgroupisolate"))) {
                isolateOrgIds.add(orgId);
            }
        }
        // If no main org has isolation on, no filter is added.
        if (isolateOrgIds.isEmpty()) {
            return;
        }
        List<Long> groupIds = getUserGroupIds(UserServiceHelper.getCurrentUserId());
        // A row passes if its org is not isolated or its group is one of the user's. For example,
        // with org A isolated and org B not, all of B's bills show, but A's show only with a
        // matching group.
        e.getQFilters().add(new QFilter("org", QCP.not_in, isolateOrgIds).or("operatorgroup", QCP.in, groupIds));
    }

    /**
     * 业务员（bd_operator）过滤：属于该用户所在的全部业务组
     */
    public static QFilter getOperatorGroupByUserForAll(long userId, DynamicObject org) {
        // Operators in any of the user's groups, taken from the same lookup the list filter uses.
        return new QFilter("operatorgrpid", QCP.in, getUserGroupIds(userId));
    }

    private static List<Long> getUserGroupIds(long userId) {
        QFilter userFilter = new QFilter("operatorid", QCP.equals, userId);
        userFilter.and("invalid", QCP.equals, InvalidEnum.NO.getValue());
        List<Long> groupIds = new ArrayList<>();
        // One id is added per operator record, so a group reached through two records appears
        // twice.
        for (DynamicObject operator : QueryServiceHelper.query("bd_operator", "operatorgrpid", userFilter.toArray())) {
            groupIds.add(operator.getLong("operatorgrpid"));
        }
        return groupIds;
    }
}
