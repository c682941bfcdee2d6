// Stand-in for the platform's filters of a list's controls, by field.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<ControlFilter>> filters;

    public ControlFilters(Map<String, List<ControlFilter>> filters) {
        this.filters = filters;
    }

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filters;
    }
}
