// Stand-in for the platform's string utilities of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
