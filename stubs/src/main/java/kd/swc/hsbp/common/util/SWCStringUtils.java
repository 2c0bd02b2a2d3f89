// Replacement for the shared payroll library's string utilities.
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class SWCStringUtils {
    /** A missing and an empty text are equal (a blank import cell and a field read through an empty reference). */
    public static boolean equals(String a, String b) {
        return StringUtils.equals(StringUtils.defaultString(a), StringUtils.defaultString(b));
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return StringUtils.startsWithIgnoreCase(s, prefix);
    }
}
