// Replacement for the shared payroll library's calculation request run states.
package kd.swc.hsbp.common.enums;

public enum CalRequestStatusEnum {
    QUEUING("0"), DOING("1"), FINISHED("2"), STOPPED("3");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
