// Replacement for the shared payroll library's import task write types.
package kd.swc.hsbp.common.enums;

public enum WriteTaskTypeEnum {
    COMMON("1");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
