// Stand-in for the platform's data set: an in-memory set of rows, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<DynamicObject> values) {
        for (DynamicObject v : values) {
            rows.add(new Row(v));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }
}
