package kd.scmc.im.utils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * 通用工具类
 */
public class CommonUtils {
    /**
     * 为 null，或为空的字符串、集合、Map 时返回 true。
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * 错误码的提示信息，参数按 {0}、{1} 的位置填入。
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
        return args == null || args.length == 0 ? errorCode.getMessage() : MessageFormat.format(errorCode.getMessage(), args);
    }
}
