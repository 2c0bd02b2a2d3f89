// Replacement for the shared payroll library's outcome of one person in a calculation record.
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    SUCCESS("1"), FAIL("2");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
