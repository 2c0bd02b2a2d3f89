package kd.swc.hsas.common.enums;

/**
 * Agency pay state of a pay detail: whether an agency pay bill was made for it.
 */
public enum AgencyPayStateEnum {
    /**
     * The codes are the strings "0" and "1". Compare them through getCode.
     */
    NOT_GENERATE("0"),
    GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
