/*
 * Read-only view over a loaded balanceinv_scheme object. Each getter reads the wrapped object
 * again on every call and applies a default where a field is blank. Demand-source settings are
 * read from the demandentry rows.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 平衡利库方案（balanceinv_scheme）：平衡组织、结果输出单据（默认利库建议）、建议的拆分规则字段（逗号分隔），
 * 以及各需求来源单据（分录 demandentry：需求单据、转换规则、需求分录）
 */
public class BalanceInventoryScheme {
    private final DynamicObject scheme;

    public BalanceInventoryScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public Object getId() {
        return scheme.getPkValue();
    }

    public Long getBalanceOrgId() {
        DynamicObject org = scheme.getDynamicObject("balanceorg");
        return org == null ? null : (Long) org.getPkValue();
    }

    public DemandModel getDemandModel() {
        String output = scheme.getString("outputentity");
        // A blank output entity defaults to im_balanceinv_advice, and a new DemandModel is built
        // on each call.
        return new DemandModel(StringUtils.isBlank(output) ? "im_balanceinv_advice" : output);
    }

    /** 拆分规则字段，没有时为空列表 */
    public List<String> getSplitRuleFields() {
        String fields = scheme.getString("splitrulefields");
        // Values are split on commas without trimming, so "a, b" gives "a" and " b"; the returned
        // list is a new mutable list.
        return StringUtils.isBlank(fields) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(fields.split(",")));
    }

    /** 需求来源单据 - 转换规则 */
    public Map<String, Object> getDemandDsMap() {
        Map<String, Object> rules = new HashMap<>();
        for (DynamicObject demand : scheme.getDynamicObjectCollection("demandentry")) {
            // The map is keyed by demand bill, so when two rows name the same bill the later row's
            // rule wins.
            rules.put(demand.getString("demandbill"), demand.getString("botprule"));
        }
        return rules;
    }

    /** 需求来源单据的分录标识，没有配置时为 billentry */
    public String getDemandEntryField(String demandBill) {
        for (DynamicObject demand : scheme.getDynamicObjectCollection("demandentry")) {
            // The first row for the bill that has a non-blank entry field wins; rows with a blank
            // entry field are skipped.
            if (demandBill.equals(demand.getString("demandbill")) && StringUtils.isNotBlank(demand.getString("entryfield"))) {
                return demand.getString("entryfield");
            }
        }
        return "billentry";
    }

    /** 生成的利库建议是否自动投放 */
    public boolean isAutoOutPut() {
        return scheme.getBoolean("autooutput");
    }
}
