package kd.swc.hsas.business.calpayrolltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务查询
 */
public class CalPayrollTaskHelper {
    public static DynamicObject queryTaskInfoById(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }
}
