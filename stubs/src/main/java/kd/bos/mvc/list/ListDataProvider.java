// Stand-in for the platform's data provider of a list: reads a page of rows with the list's columns
// and filters, which the host sets before it asks; when all rows are selected and only pks are asked
// for, the rows hold only the pk.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider {
    private String entity;
    private String columns;
    private List<QFilter> filters;
    private boolean selectAll;

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** The host's query of the list: its entity, columns and filters, and whether all rows are selected. */
    public void setQuery(String entity, String columns, List<QFilter> filters, boolean selectAll) {
        this.entity = entity;
        this.columns = columns;
        this.filters = filters;
        this.selectAll = selectAll;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = Store.get().query(entity, selectAll && isOnlyPK4SelectedAllRows() ? "id" : columns,
                filters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
