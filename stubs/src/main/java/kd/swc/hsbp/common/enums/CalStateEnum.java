// Replacement for the shared payroll library's calculation states of a calculation person.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("1", "未计算"), CALING("2", "计算中"), PRECAL_CALED("3", "税前计算完成"), PRECAL_ERROR("4", "税前计算失败"),
    PUSHTAX_ERROR("5", "推送个税失败"), TAXCAL_ERROR("6", "个税计算失败"), PULLTAX_ERROR("7", "拉取个税失败"),
    TAX_CALED("8", "个税计算完成"), AFTERCAL_ERROR("9", "税后计算失败"), ALL_CALED("10", "计算完成"),
    PARTIAL_CALED("11", "部分计算完成"), CANCELCAL_ERROR("12", "计算回滚失败"), AUDIT("13", "已审核"),
    APPROVALING("14", "审批中"), WAIT_APPROVALED("15", "待审批"), APPROVALED_NOT_PASS("16", "审批不通过"),
    CANCELCALING("17", "计算回滚中");

    private final String code;
    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static String getDesc(String code) {
        for (CalStateEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return null;
    }
}
