// Stand-in for the platform's filter grid control: shows filter columns of an entity and holds a condition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    /** What the grid holds: the condition a person sees and edits. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    private final FilterGridState state = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition;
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
