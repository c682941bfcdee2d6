package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 仓库帮助类：仓库（bd_warehouse）的分录列出它的仓位。
 */
public class WarehouseHelper {
    /**
     * 仓库的仓位
     */
    public static QFilter buildLocationQFilter(DynamicObject warehouse) {
        List<Object> locationIds = new ArrayList<>();
        for (DynamicObject row : warehouse.getDynamicObjectCollection("entryentity")) {
            locationIds.add(row.get("location_id"));
        }
        return new QFilter("id", "in", locationIds);
    }
}
