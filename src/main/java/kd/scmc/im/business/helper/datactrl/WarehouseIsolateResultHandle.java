/*
 * Warehouse isolation as a data control scheme: one setup query over all the given organizations
 * yields the warehouses the current user operates.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 仓库隔离：组织的仓库设置（im_warehousesetup）指定了操作员时，当前用户是操作员的仓库
 */
public class WarehouseIsolateResultHandle implements DataCtrlSchemeResultHandle {
    @Override
    public Set<Long> getData(List<Long> orgIds, String billType, String fieldKey) {
        Set<Long> warehouseIds = new HashSet<>();
        long userId = UserServiceHelper.getCurrentUserId();
        boolean hasOperator = false;
        for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup",
                "warehouse,operatorentity.operatoruser.operatorid as operatorid", new QFilter("org", QCP.in, orgIds).toArray())) {
            // Any row with a non-zero operator id marks isolation, whichever user it names.
            hasOperator |= setup.getLong("operatorid") != 0L;
            if (setup.getLong("operatorid") == userId) {
                warehouseIds.add(setup.getLong("warehouse"));
            }
        }
        // The sentinel is added only when operators exist and none matched; if there is no
        // operator at all, the empty set passes through as unrestricted.
        if (hasOperator && warehouseIds.isEmpty()) {
            // 已指定操作员但当前用户不是任何仓库的操作员：返回不存在的仓库id，使结果为空
            warehouseIds.add(0L);
        }
        return warehouseIds;
    }
}
