/*
 * Carries one approval bill and the result of its special-rule check to extensions; the bill is
 * fixed at construction, while the result and a related special object can be replaced through
 * setters.
 */
package kd.sdk.swc.hsas.common.events.approve;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审批单特殊规则校验后事件：扩展可否决已满足的规则
 */
public class AfterVerifySpecialRuleEvent {
    private DynamicObject approveBill;

    private Boolean conformRule;

    /**
     * The constructor does not set this, so it stays null until setSpecialDy is called.
     */
    private DynamicObject specialDy;

    public AfterVerifySpecialRuleEvent(DynamicObject approveBill, Boolean conformRule) {
        this.approveBill = approveBill;
        this.conformRule = conformRule;
    }

    public DynamicObject getApproveBill() {
        return approveBill;
    }

    public Boolean getConformRule() {
        return conformRule;
    }

    public void setConformRule(Boolean conformRule) {
        this.conformRule = conformRule;
    }

    public DynamicObject getSpecialDy() {
        return specialDy;
    }

    public void setSpecialDy(DynamicObject specialDy) {
        this.specialDy = specialDy;
    }
}
