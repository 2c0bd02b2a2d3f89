/*
 * Pairs the form id of a blank page with the tip shown on it; its one constant covers viewing data
 * when there is none.
 */
package kd.swc.hsas.common.enums;

/**
 * 空白页面的类型：页面标识与提示语
 */
public enum DefaultEmptyPageEnum {
    /** 查看数据时无数据 */
    VIEW_DATA_PAGE_TYPE("hsas_defaultemptypage", "暂无数据");

    private final String formId;

    private final String tips;

    DefaultEmptyPageEnum(String formId, String tips) {
        this.formId = formId;
        this.tips = tips;
    }

    public String getFormId() {
        return formId;
    }

    public String getTips() {
        return tips;
    }
}
