/*
 * Extension point whose default filter does nothing, so the event's id lists stay as given.
 */
package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEvent;

/**
 * 审批单明细打开报表前的扩展点
 */
public interface IApproveInvokeReportFormExtService {
    default void filter(ApproveInvokeReportFormEvent event) {
    }
}
