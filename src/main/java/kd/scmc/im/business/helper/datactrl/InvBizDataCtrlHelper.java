/*
 * Combines several data control schemes into one set of allowed ids for the current user.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 库存业务数据控制：按数据控制方案取当前用户可用的数据
 */
public class InvBizDataCtrlHelper {
    private final DataCtrlSchemeResultHandle[] handles;

    /**
     * Instances come only from buildLimitHelper.
     */
    private InvBizDataCtrlHelper(DataCtrlSchemeResultHandle[] handles) {
        this.handles = handles;
    }

    public static InvBizDataCtrlHelper buildLimitHelper(DataCtrlSchemeResultHandle[] handles) {
        return new InvBizDataCtrlHelper(handles);
    }

    /**
     * 组织下单据字段当前用户可用的数据：各方案结果的并集，空集合表示不限制
     */
    public Set<Long> getDataByUser(List<Long> orgIds, String billType, String fieldKey) {
        Set<Long> data = new HashSet<>();
        for (DataCtrlSchemeResultHandle handle : handles) {
            // Results are unioned: {1, 2} and {2, 3} give {1, 2, 3}, and with no handles the set
            // stays empty.
            data.addAll(handle.getData(orgIds, billType, fieldKey));
        }
        return data;
    }
}
