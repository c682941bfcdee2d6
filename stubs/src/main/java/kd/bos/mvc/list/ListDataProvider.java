// Stand-in for the platform's data provider of a list: reads a page of rows with the list's columns;
// when all rows are selected and only pks are asked for, the rows hold only the pk.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider {
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public DynamicObjectCollection getData(String entity, String columns, List<QFilter> filters, boolean selectAll) {
        return Store.get().query(entity, selectAll && isOnlyPK4SelectedAllRows() ? "id" : columns,
                filters.toArray(new QFilter[0]));
    }
}
