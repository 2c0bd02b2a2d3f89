package kd.swc.hsas.business.payrolltask.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Payroll task queries.
 */
public class PayRollTaskHelper {

    /**
     * The scene chosen in a payroll group's scene history record and the scene's period type, by field
     * key; null when the record is gone.
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long payRollGrpSceneHisId) {
        DynamicObject history = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne(payRollGrpSceneHisId);
        if (history == null) {
            return null;
        }
        Map<String, Long> resultMap = new HashMap<>(4);
        resultMap.put("payrollgroup", history.getLong("payrollgroup.id"));
        resultMap.put("payrollscene", history.getLong("payrollscene.id"));
        resultMap.put("periodtype", history.getLong("payrollscene.periodtype.id"));
        return resultMap;
    }
}
