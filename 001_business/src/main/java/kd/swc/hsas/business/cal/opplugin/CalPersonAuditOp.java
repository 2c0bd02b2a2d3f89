package kd.swc.hsas.business.cal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算人员审核、反审核：审核置为已审核，反审核回到计算完成
 */
public class CalPersonAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean audit = !e.getOperationKey().contains("unaudit");
        for (DynamicObject calPerson : e.getDataEntities()) {
            calPerson.set("calstatus", audit ? CalStateEnum.AUDIT.getCode() : CalStateEnum.ALL_CALED.getCode());
        }
    }
}
