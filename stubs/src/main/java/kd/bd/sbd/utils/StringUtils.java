// Stand-in for the base-data module's string utilities (a sibling module).
package kd.bd.sbd.utils;

public class StringUtils {
    public static boolean isNotNull(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
