/*
 * Lists the reports an approval bill template view can reference, each with a code, a default
 * description and a resource id, and turns a code into localized text.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 审批单模板视图引用的报表
 */
public enum ApproveBillTplEnum {
    SALARY_DETAIL_RPT("1", "薪资明细表", "ApproveBillTplEnum_0"),
    SALARY_SUM_RPT("2", "薪资汇总表", "ApproveBillTplEnum_1"),
    PAY_DETAIL("3", "发放明细", "ApproveBillTplEnum_2");

    private final String code;
    private final String desc;
    private final String resId;

    ApproveBillTplEnum(String code, String desc, String resId) {
        this.code = code;
        this.desc = desc;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans every constant for the code and loads its text from the swc-hsas-common resources,
     * with the Chinese description as fallback. For example, "3" yields the text under
     * ApproveBillTplEnum_2. A null or unknown code matches nothing and returns "".
     */
    public static String getDesc(String code) {
        for (ApproveBillTplEnum e : values()) {
            if (e.code.equals(code)) {
                return ResManager.loadKDString(e.desc, e.resId, "swc-hsas-common", new Object[0]);
            }
        }
        return "";
    }
}
