// Stand-in for the platform's filter grid control: shows filter columns of an entity and a condition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    public void SetValue(FilterCondition condition) {
        record("condition " + condition);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> c : columns) {
            names.add(c.get("fieldName"));
        }
        record("columns " + names);
    }

    public void setEntityNumber(String entityNumber) {
        record("entity " + entityNumber);
    }
}
