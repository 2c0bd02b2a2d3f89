package kd.swc.hsas.formplugin.web.approve;

import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;

/**
 * 生成审批单设置核算人员的默认实现：人员不变
 */
public class CreateApproveBillExtPlugin implements ICreateApproveBillExtService {
}
