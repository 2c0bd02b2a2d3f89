// Replacement for the shared payroll library's code rule helper: numbers as entity prefix, org and a counter.
package kd.swc.hsbp.business.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(DynamicObject obj, String orgId) {
        String entity = obj.getDynamicObjectType().getName();
        long n = COUNTERS.computeIfAbsent(entity + "#" + orgId, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%s-%06d", entity.substring(entity.indexOf('_') + 1).toUpperCase(), orgId, n);
    }

    /** The message of a code rule failure, or null when the exception is not one. */
    public static String getCodeRuleExceptionInfo(Exception e) {
        return e instanceof CodeRuleException ? e.getMessage() : null;
    }

    /** A failure to give a number. */
    public static class CodeRuleException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public CodeRuleException(String message) {
            super(message);
        }
    }
}
