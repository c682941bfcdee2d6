// Stand-in for the platform's builder of a data set from rows of values in the order of its fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            row.put(names[i], values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return DataSet.of(rows);
    }
}
