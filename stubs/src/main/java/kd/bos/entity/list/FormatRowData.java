// Stand-in for the platform's cells of a list row by column key.
package kd.bos.entity.list;

import java.util.LinkedHashMap;

public class FormatRowData extends LinkedHashMap<String, FormatFieldData> {
    private static final long serialVersionUID = 1L;

    public FormatFieldData get(String key) {
        return super.get(key);
    }
}
