// Stand-in for the master-data module's operator group helper (a sibling module): the enabled groups
// of a type that the orgs may use (bd_operatorgroup created by one of them, or by no org).
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OperatorGroupHelper {
    public static List<Long> getAllOperatorGroupByOrgs(List<Long> orgIds, String groupType) {
        QFilter filter = new QFilter("operatorgrouptype", "=", groupType).and("enable", "=", Boolean.TRUE);
        filter.and(new QFilter("createorg", "in", orgIds).or("createorg", "is null", null));
        List<Long> groupIds = new ArrayList<>();
        for (DynamicObject group : Store.get().select("bd_operatorgroup", filter)) {
            groupIds.add((Long) group.getPkValue());
        }
        return groupIds;
    }
}
