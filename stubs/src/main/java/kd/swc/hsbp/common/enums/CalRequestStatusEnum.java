// Replacement for the shared payroll library's calculation request run states.
package kd.swc.hsbp.common.enums;

public enum CalRequestStatusEnum {
    QUEUING("queuing"), DOING("doing"), FINISHED("finished"), STOPPED("stopped");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
