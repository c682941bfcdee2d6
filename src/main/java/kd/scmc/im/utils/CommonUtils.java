/*
 * Static helpers for emptiness checks, guarding the quantity range, and formatting error-code
 * messages.
 */
package kd.scmc.im.utils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 通用工具类
 */
public class CommonUtils {
    /** 数量字段可保存的最大值（整数部分 13 位） */
    private static final BigDecimal MAX_QTY = new BigDecimal("1E13");

    /**
     * 为 null，或为空的字符串、集合、Map 时返回 true。
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // Only the empty string counts here; whitespace such as " " is not null, and any other
            // type, arrays included, falls through to false.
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
     * 数量超出字段可保存的范围时报错
     */
    public static void showQtyErrorTip(BigDecimal qty) {
        // The bound is exclusive: 9999999999999.99 passes, while 1E13 or −1E13 throws with the
        // plain-string quantity in the message. Null passes.
        if (qty != null && qty.abs().compareTo(MAX_QTY) >= 0) {
            throw new KDBizException(ResManager.loadKDString("数量{0}超出范围。", "CommonUtils_0", "scmc-im-business", qty.toPlainString()));
        }
    }

    /**
     * 错误码的提示信息，参数按 {0}、{1} 的位置填入。
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
        // Without arguments the raw message is returned, so literal braces survive. With arguments
        // MessageFormat fills the placeholders, so "{0} missing" with "qty" gives "qty missing".
        return args == null || args.length == 0 ? errorCode.getMessage() : MessageFormat.format(errorCode.getMessage(), args);
    }
}
