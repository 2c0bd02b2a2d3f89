// Stand-in for the platform's application cache: one in-JVM map a region, values kept as objects.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

/**
 * Values live only in this JVM, so other processes never see them, unlike the platform's shared
 * cache.
 */
public class AppCache {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        Map<String, Object> values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return TypeUtils.castToJavaBean(values.get(key), type);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }

            @Override
            public void clear() {
                values.clear();
            }
        };
    }
}
