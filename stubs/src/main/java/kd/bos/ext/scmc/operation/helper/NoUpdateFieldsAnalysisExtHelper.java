// Stand-in for the supply-chain extension's reader of a row's no-update fields: the field keys kept
// in one text, separated by commas.
package kd.bos.ext.scmc.operation.helper;

import java.util.ArrayList;
import java.util.List;

public class NoUpdateFieldsAnalysisExtHelper {
    public static List<String> getNoUpdateFieldsList(String value) {
        List<String> fields = new ArrayList<>();
        for (String field : value == null ? new String[0] : value.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }
}
