/*
 * Looks up the warehouses set up for each organization and the locations listed on a warehouse.
 * getAllWarehouseIDs is the base query; the multi-organization and started-inventory variants
 * reuse it.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库帮助类：组织的仓库是它设置（im_warehousesetup）的仓库，仓库（bd_warehouse）的分录列出它的仓位。
 */
public class WarehouseHelper {
    /**
     * 组织已设置（im_warehousesetup）的全部仓库
     */
    public static Long[] getAllWarehouseIDs(Long orgId) {
        List<Long> warehouseIds = new ArrayList<>();
        for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup", "warehouse", new QFilter("org", "=", orgId).toArray())) {
            warehouseIds.add(setup.getLong("warehouse"));
        }
        return warehouseIds.toArray(new Long[0]);
    }

    /**
     * 各组织已设置的全部仓库
     */
    public static List<Long> getAllWarehouse(List<Object> orgIds) {
        List<Long> warehouseIds = new ArrayList<>();
        for (Object orgId : orgIds) {
            // Each organization id is read as a Number and queried separately; the contains check
            // keeps a warehouse shared by several organizations only once, at its first position.
            for (Long warehouseId : getAllWarehouseIDs(((Number) orgId).longValue())) {
                if (!warehouseIds.contains(warehouseId)) {
                    warehouseIds.add(warehouseId);
                }
            }
        }
        return warehouseIds;
    }

    /**
     * 库存启用（im_invstart）中该状态的记录
     */
    public static DynamicObject[] getSetupOrgWarehouse(String status, QFilter filter) {
        // The status filter and the caller's filter are passed as two elements of one filter
        // array.
        return BusinessDataServiceHelper.load("im_invstart", "org,startstatus,startdate",
                new QFilter[] {new QFilter("startstatus", "=", status), filter});
    }

    /**
     * 已启用库存（完成初始化）的组织的全部仓库
     */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        // Organizations whose inventory has not started get an empty array instead of their
        // setups.
        return NewInvOrgHelper.isStartInv(orgId) ? getAllWarehouseIDs(orgId) : new Long[0];
    }

    /**
     * 仓库的仓位
     */
    public static QFilter buildLocationQFilter(DynamicObject warehouse) {
        List<Object> locationIds = new ArrayList<>();
        for (DynamicObject row : warehouse.getDynamicObjectCollection("entryentity")) {
            // A warehouse without location rows gives an id filter over an empty list.
            locationIds.add(row.get("location_id"));
        }
        return new QFilter("id", "in", locationIds);
    }
}
