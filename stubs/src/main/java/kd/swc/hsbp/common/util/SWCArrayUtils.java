// Replacement for the shared payroll library's array utilities.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static String objectArray2String(Object[] array, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; array != null && i < array.length; i++) {
            s.append(i == 0 ? "" : separator).append(array[i]);
        }
        return s.toString();
    }
}
