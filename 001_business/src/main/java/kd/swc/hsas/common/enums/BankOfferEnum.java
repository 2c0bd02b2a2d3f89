package kd.swc.hsas.common.enums;

/**
 * Bank offer state of a pay detail.
 */
public enum BankOfferEnum {
    NOT_EXPORTED("0"),
    EXPORTED("1"),
    INVALIDATED("2");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The states a detail may still be offered or changed in: not exported or invalidated.
     */
    public static String[] getBankOfferArray() {
        // A new array is made on every call, so a caller may change it without affecting others.
        return new String[] {NOT_EXPORTED.getCode(), INVALIDATED.getCode()};
    }
}
