package kd.swc.hsas.formplugin.web.approve;

import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveInvokeReportFormExtService;

/**
 * 审批单明细打开报表前的默认实现：核算记录与发放明细不变
 */
public class DefaultApproveInvokeReportFormExtService implements IApproveInvokeReportFormExtService {
}
