/*
 * Extension point whose default hook does nothing, leaving the event's rule result unchanged.
 */
package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEvent;

/**
 * 审批单特殊规则校验后的扩展点
 */
public interface IApproveSpecialRuleVerifyExtPlugin {
    default void afterVerifySpecialRule(AfterVerifySpecialRuleEvent event) {
    }
}
