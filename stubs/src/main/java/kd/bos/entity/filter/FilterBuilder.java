// Stand-in for the platform's filter builder: a filter condition becomes a filter on the entity, all
// of its rows at once.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (Map<String, Object> row : condition.getFilterRow()) {
            String field = String.valueOf(row.get("fieldName"));
            if (type.findProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException("no field " + field + " on " + type.getName());
            }
            QFilter f = new QFilter(field, String.valueOf(row.get("compareType")), row.get("value"));
            filter = filter == null ? f : filter.and(f);
        }
    }

    /** The condition as a formula ([0], the filter's text) and as text a person reads ([1]). */
    public String[] buildFilterScript() {
        buildFilter();
        List<String> text = new ArrayList<>();
        for (Map<String, Object> row : condition.getFilterRow()) {
            String field = String.valueOf(row.get("fieldName"));
            text.add(type.findProperty(field.split("\\.")[0]).getDisplayName().getLocaleValue() + field.replaceFirst("^[^.]*", "")
                    + " " + row.get("compareType") + " " + row.get("value"));
        }
        return new String[] {filter == null ? "" : filter.toString(), String.join(" 并且 ", text)};
    }

    public QFilter getQFilter() {
        return filter;
    }
}
