// Replacement for the shared payroll library's calculation statuses of a calculation person.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    AUDIT("6"), WAIT_APPROVALED("7"), APPROVALING("8"), APPROVALED_NOT_PASS("9");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
