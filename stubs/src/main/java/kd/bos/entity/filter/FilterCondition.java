// Stand-in for the platform's filter condition of a filter grid: its rows, each a field (fieldName), an
// operator (compareType: =, !=, >, >=, <, <=, in, like) and a value (value; a list for in).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }

    @Override
    public String toString() {
        return filterRow.toString();
    }
}
