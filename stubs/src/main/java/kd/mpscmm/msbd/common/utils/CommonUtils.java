// Stand-in for a sibling module's common utilities.
package kd.mpscmm.msbd.common.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    /** Null, or an empty text, collection or map. */
    public static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty() || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }
}
