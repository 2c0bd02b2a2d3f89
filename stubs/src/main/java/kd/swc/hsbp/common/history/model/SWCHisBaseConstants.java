// Replacement for the shared payroll library's history base data constants.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
