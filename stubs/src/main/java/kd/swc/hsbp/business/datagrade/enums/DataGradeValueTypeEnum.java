// Replacement for the shared payroll library's value types of a data grade item: the number of the
// value type base data (hsbs_datatype) and the description used in control keys.
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {
    TEXT("text", "text"), INTEGER("integer", "integer"), DECIMAL("decimal", "decimal"), DATE("date", "date"),
    AMOUNT("amount", "amount");

    private final String code;
    private final String desc;

    DataGradeValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
