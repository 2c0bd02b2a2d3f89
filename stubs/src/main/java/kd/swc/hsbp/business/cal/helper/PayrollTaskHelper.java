// Replacement for the shared payroll library's payroll task helper: the task mutex (one operation a task at a
// time, kept in the JVM) and the task status worked out from its calculation persons.
package kd.swc.hsbp.business.cal.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class PayrollTaskHelper {
    private static final Map<String, String> MUTEX = new ConcurrentHashMap<>();

    /** Takes the task for the operation; returns null when taken, else the mutex of the operation holding it. */
    public static CalPayRollTaskMutex tryLock(String entity, String id, String operationKey) {
        String held = MUTEX.putIfAbsent(entity + "#" + id, operationKey);
        return held == null ? null : new CalPayRollTaskMutex(CalPersonOperationEnum.getCalOperationEnum(held));
    }

    public static void release(String entity, String id, String operationKey) {
        MUTEX.remove(entity + "#" + id, operationKey);
    }

    /** No persons: created; all uncalculated: uncalculated; all audited: approved; else calculated. */
    public static void updateCalPayRollTaskStatus(Long taskId) {
        DynamicObject task = DataStore.get().load("hsas_calpayrolltask", taskId);
        if (task == null || CalPayrollTaskStateEnum.DISUSED.getCode().equals(task.getString("taskstatus"))) {
            return;
        }
        long total = 0;
        long uncal = 0;
        long audit = 0;
        for (DynamicObject p : QueryServiceHelper.query("hsas_calperson", "calstatus",
            new QFilter("caltask.id", "=", taskId).toArray())) {
            total++;
            uncal += CalStateEnum.UNCAL.getCode().equals(p.getString("calstatus")) ? 1 : 0;
            audit += CalStateEnum.AUDIT.getCode().equals(p.getString("calstatus")) ? 1 : 0;
        }
        CalPayrollTaskStateEnum state = total == 0 ? CalPayrollTaskStateEnum.CREATE
            : uncal == total ? CalPayrollTaskStateEnum.UNCAL
            : audit == total ? CalPayrollTaskStateEnum.APPROVALED : CalPayrollTaskStateEnum.CALED;
        task.set("taskstatus", state.getCode());
        DataStore.get().save(task);
    }
}
