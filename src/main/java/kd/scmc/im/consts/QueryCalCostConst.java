/*
 * Lists the mappable cost-record entry fields; each call builds a new fixed-size list.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 查询核算成本常量
 */
public class QueryCalCostConst {
    /**
     * 核算成本记录（cal_costrecord_subentity）可映射的字段：单位实际成本、实际成本
     */
    public static List<String> getCostRecordField() {
        return Arrays.asList("entry.unitactualcost", "entry.actualcost");
    }
}
