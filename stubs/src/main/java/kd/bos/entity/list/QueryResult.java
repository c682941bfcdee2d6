// Stand-in for the platform's rows read by a list control, with their cells as shown.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private final DynamicObjectCollection collection;
    private final List<FormatRowData> formatRowDatas;

    public QueryResult(DynamicObjectCollection collection, List<FormatRowData> formatRowDatas) {
        this.collection = collection;
        this.formatRowDatas = formatRowDatas;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public List<FormatRowData> getFormatRowDatas() {
        return formatRowDatas;
    }
}
