/*
 * Contract for one data control scheme that returns the allowed base data ids for a set of
 * organizations.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.List;
import java.util.Set;

/**
 * 数据控制方案的结果处理：组织下当前用户可用的数据（基础资料 id），空集合表示不限制
 */
public interface DataCtrlSchemeResultHandle {
    Set<Long> getData(List<Long> orgIds, String billType, String fieldKey);
}
