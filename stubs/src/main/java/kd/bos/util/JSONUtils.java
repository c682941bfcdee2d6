// Stand-in for the platform's JSON utilities.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String text, Class<T> type) throws IOException {
        return JSON.parseObject(text, type);
    }
}
