// Replacement for the shared payroll library's grid utilities.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {
    /** Locks (or unlocks) the cells of the entry grid: field key -> row indexes, sent to the page. */
    public static void lockCell(IClientViewProxy proxy, String entryKey, Map<String, int[]> cellMap, boolean lock) {
        for (Map.Entry<String, int[]> cells : cellMap.entrySet()) {
            Map<String, Object> param = new HashMap<>(4);
            param.put("key", entryKey);
            param.put("fieldKey", cells.getKey());
            param.put("rows", cells.getValue());
            param.put("lock", lock);
            proxy.addAction("setCellLock", param);
        }
    }
}
