// Replacement for the shared payroll library's base utilities.
package kd.swc.hsbp.common.util;

import com.alibaba.fastjson.JSON;

public class SWCBaseUtils {
    public static String pojo2Json(Object pojo) {
        return JSON.toJSONString(pojo);
    }
}
