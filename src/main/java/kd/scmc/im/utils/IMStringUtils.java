/*
 * Concatenates items in order and writes null as nothing, so ("A", null, 1) gives "A1".
 */
package kd.scmc.im.utils;

/**
 * 字符串工具类
 */
public class IMStringUtils {
    /**
     * 依次拼接各项，null 拼接为空
     */
    public static String append(Object... items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            sb.append(item == null ? "" : item);
        }
        return sb.toString();
    }
}
