// Replacement for the shared payroll library's pay statuses of a calculation person.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
