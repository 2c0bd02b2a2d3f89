package kd.swc.hsas.common.enums;

/**
 * 银行报盘状态：未引出、已引出、已失效
 */
public enum BankOfferEnum {
    UNEXPORTED("0"),
    EXPORTED("1"),
    INVALID("2");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 可以引出报盘的状态：未引出、已失效
     */
    public static String[] getBankOfferArray() {
        return new String[] {UNEXPORTED.code, INVALID.code};
    }
}
