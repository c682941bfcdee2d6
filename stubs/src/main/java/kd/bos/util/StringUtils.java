// Stand-in for the platform's string utilities, handed on to commons-lang3.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }
}
