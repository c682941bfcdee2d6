/*
 * Groups match-result rows by the values of chosen fields, in first-seen order. Each group keeps
 * its field values, a running BigDecimal total of the sum field, and the list of its rows.
 * setGroup and setSum must be called before addMatchResultInfo, because both the key and the
 * totals depend on them.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配结果按分组字段汇总：每组一个映射，含分组字段的值、汇总字段之和及该组的匹配行（resultList）
 */
public class SumMatchInfo {
    private List<String> groupFields = new ArrayList<>();
    private String sumField;
    /**
     * The key is the list of group-field values in setGroup order; LinkedHashMap keeps groups in
     * the order they first appear.
     */
    private final Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();

    public void setGroup(String... fields) {
        this.groupFields = Arrays.asList(fields);
    }

    public void setSum(String field) {
        this.sumField = field;
    }

    @SuppressWarnings("unchecked")
    public void addMatchResultInfo(DynamicObject matchResult) {
        List<Object> key = new ArrayList<>();
        groupFields.forEach(f -> key.add(matchResult.get(f)));
        // A new group starts its total at zero and its row list empty; the group values are copied
        // from the key.
        Map<String, Object> group = groups.computeIfAbsent(key, k -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < groupFields.size(); i++) {
                values.put(groupFields.get(i), k.get(i));
            }
            values.put(sumField, BigDecimal.ZERO);
            values.put("resultList", new ArrayList<DynamicObject>());
            return values;
        });
        BigDecimal qty = matchResult.getBigDecimal(sumField);
        // A null quantity counts as zero: rows with qty 5, null and 3 in one group give a total of
        // 8 and three rows in resultList.
        group.put(sumField, ((BigDecimal) group.get(sumField)).add(qty == null ? BigDecimal.ZERO : qty));
        ((List<DynamicObject>) group.get("resultList")).add(matchResult);
    }

    public Iterable<Map<String, Object>> getGroupedCollection() {
        return groups.values();
    }
}
