// Stand-in for the lot-number service of the base-data module (a sibling module). A material's lot
// rule is a row of bd_lotcoderule (material, prefix, seqlength, lastserial): each lot number is the
// prefix and the next serial, padded to seqlength; the rule keeps the last serial given out.
package kd.bd.sbd.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class LotCodeRuleService {
    /**
     * Lot numbers for the rows whose material is lot-managed and whose lot number (param lotmap) is
     * blank, by row number from 1; "ERROR" and a message for a row whose material has no rule.
     */
    public Map<Integer, String> getLotCode(DynamicObject bill, List<DynamicObject> rows, Map<String, String> param) {
        Map<Integer, String> lotNumbers = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject material = rows.get(i).getDynamicObject(param.get("material"));
            if (material == null || !material.getBoolean("enablelot") || StringUtils.isNotBlank(rows.get(i).getString(param.get("lotmap")))) {
                continue;
            }
            List<DynamicObject> rules = Store.get().select("bd_lotcoderule", new QFilter("material", "=", material.get("masterid_id")));
            if (rules.isEmpty()) {
                lotNumbers.put(i + 1, "ERROR第" + (i + 1) + "行：物料" + material.getString("masterid.number") + "没有批号规则。");
                continue;
            }
            DynamicObject rule = rules.get(0);
            rule.set("lastserial", rule.getInt("lastserial") + 1);
            Store.get().save(rule);
            lotNumbers.put(i + 1, rule.getString("prefix") + StringUtils.leftPad(rule.getString("lastserial"), rule.getInt("seqlength"), '0'));
        }
        return lotNumbers;
    }
}
