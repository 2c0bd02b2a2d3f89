// Stand-in for the platform's value converter.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean nullAsDefault) {
        return TypeUtils.castToJavaBean(value, type);
    }
}
