/*
 * Maps each salary report type code to the form id of its report and back.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪酬报表类型：报表类型编码与报表表单标识
 */
public enum SalaryRptTypeEnum {
    SALARY_DETAIL_RPT("1", "hsas_salarydetailrpt"),
    SALARY_SUM_RPT("2", "hsas_salarysumrpt");

    private final String code;
    private final String entityCode;

    SalaryRptTypeEnum(String code, String entityCode) {
        this.code = code;
        this.entityCode = entityCode;
    }

    public String getCode() {
        return code;
    }

    public String getEntityCode() {
        return entityCode;
    }

    /**
     * Reverse lookup by form id. For example, "hsas_salarysumrpt" gives SALARY_SUM_RPT with code
     * "2". Any unmatched id, including null, returns null, so callers must check before using the
     * result.
     */
    public static SalaryRptTypeEnum getEnumByEntityCode(String entityCode) {
        for (SalaryRptTypeEnum e : values()) {
            if (e.entityCode.equals(entityCode)) {
                return e;
            }
        }
        return null;
    }
}
