/*
 * Applies warehouse isolation to lists and F7 pickers. An organization counts as isolated once any
 * of its warehouse setup rows has an operator; from then on only warehouses whose operator is the
 * current user are offered. getIsolateFilter holds the per-organization rule and feeds the F7 and
 * classification methods. The list filter runs a single query over all main organizations instead.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 仓库隔离帮助类：组织的仓库设置（im_warehousesetup）指定了操作员时，该组织的仓库只对这些操作员开放。
 */
public class WareHouseIsolateHelper {
    /**
     * 列表按仓库隔离：隔离组织下只显示分录仓库为当前用户可用仓库的单据行。
     */
    public static void setWareHoseFilterByDataCtrl(String appId, SetFilterEvent e, List<Long> mainOrgIds, String entityName) {
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entityName).getProperty("billentry");
        // No filter is added when there are no organizations or when the entity has no billentry
        // with a warehouse field.
        if (mainOrgIds == null || mainOrgIds.isEmpty() || entry == null
                || entry.getDynamicCollectionItemPropertyType().getProperty("warehouse") == null) {
            return;
        }
        // Only setup rows that have an operator are read, so every organization collected below is
        // isolated.
        QFilter setupFilter = new QFilter("org", QCP.in, mainOrgIds).and("operatorentity.operatoruser", "is not null", null);
        List<Object> isolateOrgIds = new ArrayList<>();
        List<Object> warehouseIds = new ArrayList<>();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup",
                "org,warehouse,operatorentity.operatoruser.operatorid as operatorid", setupFilter.toArray())) {
            if (!isolateOrgIds.contains(setup.get("org"))) {
                isolateOrgIds.add(setup.get("org"));
            }
            if (setup.getLong("operatorid") == userId && !warehouseIds.contains(setup.get("warehouse"))) {
                warehouseIds.add(setup.get("warehouse"));
            }
        }
        if (!isolateOrgIds.isEmpty()) {
            // A row passes when its organization is not isolated or its entry warehouse is one the
            // user operates. With orgs [1, 2], org 1 isolated and the user operating warehouse 7,
            // org 2 shows every row and org 1 only rows with warehouse 7.
            e.getQFilters().add(new QFilter("org", QCP.not_in, isolateOrgIds).or("billentry.warehouse", QCP.in, warehouseIds));
        }
    }

    /**
     * 仓库F7：组织已设置的仓库；组织隔离时只列出当前用户是操作员的仓库
     */
    public static void setWarehouseQFilterByDataCtrl(long orgId, ListShowParameter showParameter, String formId, DynamicObject entry, String fieldKey) {
        QFilter isolateFilter = getIsolateFilter(orgId);
        // Without isolation the picker falls back to every warehouse set up for the organization.
        showParameter.getListFilterParameter().setFilter(isolateFilter != null ? isolateFilter
                : new QFilter("id", QCP.in, WarehouseHelper.getAllWarehouseIDs(orgId)));
    }

    /**
     * 分录行所在单据的组织隔离时，当前用户是操作员的仓库；不隔离时为 null
     */
    public static QFilter getWarehouseIsolateQFilterByDataCtrl(DynamicObject entry, String formId, String fieldKey) {
        // The organization comes from the entry's parent bill; a missing entry, parent or org
        // yields null.
        DynamicObject org = entry == null || entry.getParent() == null ? null : entry.getParent().getDynamicObject("org");
        return org == null ? null : getIsolateFilter((Long) org.getPkValue());
    }

    /**
     * 组织隔离时仓库F7只列出当前用户是操作员的仓库，并返回 true
     */
    public static Boolean setWareHouseIsolateF7Filter(String formId, DynamicObject org, ListShowParameter showParameter) {
        QFilter isolateFilter = getCustomWarehouseF7Filter(formId, org);
        if (isolateFilter != null) {
            showParameter.getListFilterParameter().setFilter(isolateFilter);
        }
        return isolateFilter != null;
    }

    /**
     * 隔离组织中当前用户是操作员的仓库；组织不隔离时为 null
     */
    public static QFilter getCustomWarehouseF7Filter(String formId, DynamicObject org) {
        return getIsolateFilter((Long) org.getPkValue());
    }

    /**
     * 把组织分为仓库隔离的组织和不隔离的组织
     */
    public static void buildIsolateList(List<Long> orgIds, List<Long> isolateOrgIds, List<Long> notIsolateOrgIds) {
        // Each organization costs one setup query.
        for (Long orgId : orgIds) {
            (getIsolateFilter(orgId) != null ? isolateOrgIds : notIsolateOrgIds).add(orgId);
        }
    }

    private static QFilter getIsolateFilter(long orgId) {
        List<Object> userWarehouseIds = new ArrayList<>();
        boolean isolate = false;
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup",
                "warehouse,operatorentity.operatoruser.operatorid as operatorid", new QFilter("org", QCP.equals, orgId).toArray())) {
            // One setup row with an operator is enough to isolate the whole organization.
            isolate = isolate || setup.get("operatorid") != null;
            if (setup.getLong("operatorid") == userId) {
                userWarehouseIds.add(setup.get("warehouse"));
            }
        }
        // Rows whose operator is another user are left out, so in an isolated organization where
        // the user operates nothing the filter is id in an empty list.
        return isolate ? new QFilter("id", QCP.in, userWarehouseIds) : null;
    }
}
