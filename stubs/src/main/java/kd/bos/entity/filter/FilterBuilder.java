// Stand-in for the platform's filter builder: a filter condition becomes a filter on the entity, all
// of its rows at once.
package kd.bos.entity.filter;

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

    public QFilter getQFilter() {
        return filter;
    }
}
