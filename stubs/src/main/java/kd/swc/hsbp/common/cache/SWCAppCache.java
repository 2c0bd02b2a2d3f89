// Replacement for the shared payroll library's application cache, on the platform stand-in's app cache.
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SWCAppCache {
    public static ISWCAppCache get(String region) {
        IAppCache cache = AppCache.get(region);
        return new ISWCAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public void clear() {
                cache.clear();
            }
        };
    }
}
