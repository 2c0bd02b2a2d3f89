// Replacement for the shared payroll library's JSON utilities.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;

public class SWCJSONUtils {
    /** Data objects are written as their values. */
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj, (ValueFilter) (o, k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).values() : v);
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
