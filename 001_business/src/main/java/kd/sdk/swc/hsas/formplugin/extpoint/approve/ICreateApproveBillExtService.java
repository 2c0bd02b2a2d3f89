/*
 * Extension point whose default hook does nothing, leaving the event's calculation person set
 * unchanged.
 */
package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEvent;

/**
 * 生成审批单前设置核算人员的扩展点
 */
public interface ICreateApproveBillExtService {
    default void setCalPersonSet(CreateApproveBillCalPersonDealEvent event) {
    }
}
