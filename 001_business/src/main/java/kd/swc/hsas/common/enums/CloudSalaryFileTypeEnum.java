package kd.swc.hsas.common.enums;

/**
 * 云协同薪资档案的保存方式
 */
public enum CloudSalaryFileTypeEnum {
    /** 新增薪资档案 */
    NEW,
    /** 确认变动 */
    CONFIRM_CHANGE,
    /** 修改发薪起止日期 */
    UPDATE_PAY_START_END_DATE,
    /** 新增组织团队 */
    ADD_ORG_TEAM
}
