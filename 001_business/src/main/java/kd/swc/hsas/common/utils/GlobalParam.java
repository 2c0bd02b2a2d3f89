/*
 * Keeps a parameter map per thread, created empty on first use; remove drops it so a reused thread
 * starts fresh.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters shared along one request's thread.
 */
public class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static void remove() {
        PARAMS.remove();
    }
}
