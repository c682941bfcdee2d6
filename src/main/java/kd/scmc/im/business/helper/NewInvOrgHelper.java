/*
 * Works out which organizations the current user may use on a form, and which of those have
 * inventory started. getPermissionOrgsByAppId is the root: it fetches permitted org ids and turns
 * them into id/number/name maps. The other methods filter that list against inventory start
 * records with status B, or reshape it into combo items or id arrays. Org ids travel as strings
 * inside the maps and are parsed back to Long wherever they are compared or returned.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 库存组织帮助类：当前用户有权限的组织，及其中已启用库存（库存启用状态 B）的组织。
 */
public class NewInvOrgHelper {
    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47156aff000000ac";
    /** 库存已启用 */
    private static final String STARTED = "B";

    /**
     * 当前用户对该单据有权限的组织，每个组织为 id、number、name。
     */
    public static List<Map<String, String>> getPermissionOrgsByAppId(String formId, String appId) {
        // Permission is checked for the fixed query permission item, within the given app and
        // form.
        List<Long> orgIds = PermissionServiceHelper.getAllPermissionOrgs(UserServiceHelper.getCurrentUserId(), appId, formId, QUERY_PERM_ITEM);
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
        List<Map<String, String>> result = new ArrayList<>();
        // Iterating orgIds instead of the loaded map keeps the permission service's order. Ids
        // with no loaded org record are dropped.
        for (Long orgId : orgIds) {
            DynamicObject org = orgs.get(orgId);
            if (org != null) {
                Map<String, String> item = new HashMap<>();
                item.put("id", String.valueOf(orgId));
                item.put("number", org.getString("number"));
                item.put("name", org.getString("name"));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 有权限的组织中已启用库存的组织
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(List<Map<String, String>> permissionOrgs) {
        List<Long> orgIds = new ArrayList<>();
        for (Map<String, String> org : permissionOrgs) {
            orgIds.add(Long.valueOf(org.get("id")));
        }
        Set<Long> startedOrgIds = new HashSet<>();
        // One query covers all ids. An org with several started records still counts once because
        // of the set.
        QFilter filter = new QFilter("org", "in", orgIds).and("startstatus", "=", STARTED);
        for (DynamicObject row : QueryServiceHelper.query("im_invstart", "org", filter.toArray())) {
            startedOrgIds.add(row.getLong("org"));
        }
        List<Map<String, String>> started = new ArrayList<>();
        // The output keeps the input order and reuses the same map objects.
        for (Map<String, String> org : permissionOrgs) {
            if (startedOrgIds.contains(Long.valueOf(org.get("id")))) {
                started.add(org);
            }
        }
        return started;
    }

    /**
     * 有权限的组织中已启用库存的，作为过滤下拉项：显示组织名称，值为组织id。
     */
    public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(List<Map<String, String>> permissionOrgs) {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, String> org : getHasPermissionAndStartedInvOrg(permissionOrgs)) {
            // The label is the org name and the value is the id string.
            items.add(new ComboItem(new LocaleString(org.get("name")), org.get("id")));
        }
        return items;
    }

    /**
     * 当前用户对该单据有权限的组织id
     */
    public static Object[] getHasPermission(String formId, String appId) {
        List<Object> orgIds = new ArrayList<>();
        for (Map<String, String> org : getPermissionOrgsByAppId(formId, appId)) {
            orgIds.add(Long.valueOf(org.get("id")));
        }
        return orgIds.toArray();
    }

    /**
     * 组织是否已启用库存
     */
    public static boolean isStartInv(Long orgId) {
        // Checks one org with an exists query, without building any list.
        return QueryServiceHelper.exists("im_invstart", new QFilter("org", "=", orgId).and("startstatus", "=", STARTED).toArray());
    }

    /**
     * 当前用户有权限且已启用库存的组织id
     */
    public static Object[] getHasPermissionAndStartedInvOrgIds(String formId, String appId) {
        List<Object> orgIds = new ArrayList<>();
        for (ComboItem item : getHasPermissionAndStartedInvOrgFilterColumns(getPermissionOrgsByAppId(formId, appId))) {
            // Goes through the combo items, so the id strings are parsed back to Long here.
            orgIds.add(Long.valueOf(item.getValue()));
        }
        return orgIds.toArray();
    }
}
