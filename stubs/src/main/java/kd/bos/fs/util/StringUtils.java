// Stand-in for the platform's string utilities of its file service.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
