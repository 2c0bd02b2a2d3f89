package kd.swc.hsas.formplugin.web.approve;

import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveSpecialRuleVerifyExtPlugin;

/**
 * 特殊规则校验后的默认实现：保留校验结果
 */
public class ApproveSpecialRuleVerifyExtPlugin implements IApproveSpecialRuleVerifyExtPlugin {
}
