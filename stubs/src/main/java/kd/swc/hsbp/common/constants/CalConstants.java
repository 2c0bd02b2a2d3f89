// Replacement for the shared payroll library's calculation constants.
package kd.swc.hsbp.common.constants;

public class CalConstants {
    public static final int SYN_CHECK_CERT_MAX_KEY = 5000;
}
