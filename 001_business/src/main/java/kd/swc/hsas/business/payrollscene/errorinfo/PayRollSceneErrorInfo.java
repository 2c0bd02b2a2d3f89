package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The tips of the payroll scene's fields that must be filled before the fields that depend on them.
 */
public class PayRollSceneErrorInfo {

    public static Map<String, String> getErrMsgMap() {
        // Keys are the field names org and country. A fresh map is built on each call.
        Map<String, String> errMsgMap = new HashMap<>(2);
        errMsgMap.put("org", ResManager.loadKDString("请先填写“薪资核算组织”。", "PayRollSceneErrorInfo_0", "swc-hsas-business", new Object[0]));
        errMsgMap.put("country", ResManager.loadKDString("请先填写“国家/地区”。", "PayRollSceneErrorInfo_1", "swc-hsas-business", new Object[0]));
        return errMsgMap;
    }
}
