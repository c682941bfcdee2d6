// Stand-in for the platform's reader of a rule's bill-type map; the stand-in's rules map no bill types,
// so every source bill type may push to all target bill types.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BillTypeMapParser {
    private final List<Long> outBillTypeIds = new ArrayList<>();

    /**
     * Ignores policy and source type, unlike the platform's parser.
     */
    public void tryGetTargetBillTypeIds(ConvertRuleElement.BillTypeMapPolicy policy, Long srcBillTypeId, DynamicObject[] targetBillTypes) {
        outBillTypeIds.clear();
        for (DynamicObject type : targetBillTypes == null ? new DynamicObject[0] : targetBillTypes) {
            outBillTypeIds.add((Long) type.getPkValue());
        }
    }

    public boolean isCannotPushAnyOne() {
        return false;
    }

    public boolean isCanPushAll() {
        return true;
    }

    public List<Long> getOutCannotPushBillTypeIds() {
        return new ArrayList<>();
    }

    public List<Long> getOutBillTypeIds() {
        return outBillTypeIds;
    }
}
