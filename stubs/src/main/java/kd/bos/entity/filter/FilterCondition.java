// Stand-in for the platform's filter condition of a filter grid: its rows of field, operator and value.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    @Override
    public String toString() {
        return filterRow.toString();
    }
}
