// Replacement for the shared payroll library's JSON utilities.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class SWCJSONUtils {
    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T cast(String text, Class<T> type) throws IOException {
        try {
            return text == null ? null : JSON.parseObject(text, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> T cast(String text, Class<T> type, boolean ignoreUnknown) throws IOException {
        return cast(text, type);
    }
}
