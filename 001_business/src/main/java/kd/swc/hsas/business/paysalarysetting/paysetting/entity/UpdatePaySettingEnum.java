package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

/**
 * 发放设置的更新方式
 */
public enum UpdatePaySettingEnum {
    /** 覆盖更新 */
    UPDATE_COVER
}
