/*
 * Picks the salary file handler by flow type: "flowin" gives the flow-in handler and "flowout" the
 * flow-out handler. Any other value, null included, throws a business exception that names the
 * type.
 */
package kd.swc.hsas.business.cloudcolla;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按流程类型创建薪资档案组装处理器：flowin 入职/调入，flowout 离职/调出
 */
public class CloudSalaryFileAssembleFactory {

    public static ICloudCollaSalaryFileHandler create(String flowType) {
        if ("flowin".equals(flowType)) {
            return new CloudSalaryFileFlowInHandler();
        }
        if ("flowout".equals(flowType)) {
            return new CloudSalaryFileFlowOutHandler();
        }
        throw new KDBizException(ResManager.loadKDString("不支持的流程类型：{0}", "CloudSalaryFileAssembleFactory_0",
                "swc-hsas-business", flowType));
    }
}
