// Replacement for the shared payroll library's payroll task mutex: the operation holding a task.
package kd.swc.hsbp.common.vo;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskMutex {
    private final CalPersonOperationEnum calPersonOperationEnum;

    public CalPayRollTaskMutex(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }
}
