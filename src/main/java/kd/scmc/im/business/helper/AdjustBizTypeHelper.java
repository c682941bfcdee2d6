/*
 * Maps each adjust-bill business type to the fields it changes. Field lists for the
 * after-conversion entry are derived from that map: the copy list is every field, and the lock and
 * sync lists are every field the type does not adjust. A type id not in the map gets empty lists.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.im.consts.AdjustBillConst;

/**
 * 调整单业务类型帮助类：每种调整只调整部分字段，转换后分录的其余字段与转换前一致。
 */
public class AdjustBizTypeHelper {
    /** 转换前后对应的字段（转换后字段加后缀 1） */
    private static final List<String> FIELDS = Arrays.asList("material", "unit", "qty", "baseunit", "baseqty",
            "warehouse", "location", "invstatus", "invtype", "ownertype", "owner", "keepertype", "keeper", "lot",
            "lotnumber", "producedate", "expirydate");
    /** 各业务类型调整的字段 */
    private static final Map<Long, List<String>> ADJUSTED_FIELDS = new HashMap<>();

    static {
        ADJUSTED_FIELDS.put(AdjustBillConst.BIZTYPE_STATUSADJUST, Arrays.asList("invstatus"));
        // Serial-number adjustment changes none of these fields, so all 17 are locked and synced.
        ADJUSTED_FIELDS.put(AdjustBillConst.BIZTYPE_SNADJUST, Arrays.<String>asList());
        ADJUSTED_FIELDS.put(AdjustBillConst.BIZTYPE_UNITADJUST, Arrays.asList("unit", "qty"));
        ADJUSTED_FIELDS.put(AdjustBillConst.BIZTYPE_OTHERADJUST, Arrays.asList("warehouse", "location", "invstatus",
                "invtype", "ownertype", "owner", "keepertype", "keeper"));
        ADJUSTED_FIELDS.put(AdjustBillConst.BIZTYPE_INSPECTADJUST, Arrays.asList("warehouse", "location", "invstatus"));
        ADJUSTED_FIELDS.put(AdjustBillConst.BIZTYPE_LOTADJUST, Arrays.asList("lot", "lotnumber", "producedate", "expirydate"));
        ADJUSTED_FIELDS.put(AdjustBillConst.BIZTYPE_MATERIALADJUST, Arrays.asList("material", "unit", "qty", "baseunit",
                "baseqty", "lot", "lotnumber", "producedate", "expirydate"));
    }

    /**
     * 转换后分录锁定的字段：业务类型不调整的字段
     */
    public static List<String> getNeedLockFields(Object bizTypeId) {
        return getUnadjustedFields(bizTypeId);
    }

    /**
     * 新增转换后分录时从转换前分录复制的字段
     */
    public static List<String> getNeedCopyFields(Object bizTypeId) {
        // The shared constant list itself is returned, not a copy. Keys are Long, so containsKey
        // matches only a Long id, not, for example, an Integer.
        return ADJUSTED_FIELDS.containsKey(bizTypeId) ? FIELDS : new ArrayList<String>();
    }

    /**
     * 转换前分录修改时同步到转换后分录的字段：业务类型不调整的字段
     */
    public static List<String> getNeedSyncFields(Object bizTypeId) {
        return getUnadjustedFields(bizTypeId);
    }

    private static List<String> getUnadjustedFields(Object bizTypeId) {
        List<String> fields = new ArrayList<>();
        if (ADJUSTED_FIELDS.containsKey(bizTypeId)) {
            fields.addAll(FIELDS);
            // Example: status adjustment takes the 17 fields minus invstatus, giving 16 locked
            // fields.
            fields.removeAll(ADJUSTED_FIELDS.get(bizTypeId));
        }
        return fields;
    }
}
