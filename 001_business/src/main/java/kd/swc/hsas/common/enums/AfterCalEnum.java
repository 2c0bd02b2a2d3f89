/*
 * Codes for handling after calculation: PERSONALPAY is "1", AGENCYPAY is "2".
 */
package kd.swc.hsas.common.enums;

/**
 * 核算后处理方式
 */
public enum AfterCalEnum {
    PERSONALPAY("1"), AGENCYPAY("2");

    private final String code;

    AfterCalEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
