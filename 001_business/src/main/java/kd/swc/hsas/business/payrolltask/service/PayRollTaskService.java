package kd.swc.hsas.business.payrolltask.service;

/**
 * 核算任务服务
 */
public class PayRollTaskService {
    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }
}
