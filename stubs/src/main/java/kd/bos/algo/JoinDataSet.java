// Stand-in for the platform's join of two data sets being built: the pairs of fields it matches on
// and the fields it keeps ("field as alias").
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> values = new ArrayList<>();
        for (Row l : left.rows()) {
            List<Row> matches = new ArrayList<>();
            for (Row r : right.rows()) {
                if (on.stream().allMatch(f -> l.get(f[0]) != null && String.valueOf(l.get(f[0])).equals(String.valueOf(r.get(f[1]))))) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty() && type == JoinType.LEFT) {
                matches.add(null);
            }
            for (Row r : matches) {
                Map<String, Object> row = new LinkedHashMap<>();
                pick(row, l, leftFields);
                pick(row, r, rightFields);
                values.add(row);
            }
        }
        return DataSet.of(values);
    }

    private static void pick(Map<String, Object> row, Row from, String[] fields) {
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+as\\s+");
            row.put(parts.length > 1 ? parts[1] : parts[0], from == null ? null : from.get(parts[0]));
        }
    }
}
