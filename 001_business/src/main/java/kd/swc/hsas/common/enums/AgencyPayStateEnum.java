package kd.swc.hsas.common.enums;

/**
 * 代发状态
 */
public enum AgencyPayStateEnum {
    NOT_GENERATE("0");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
