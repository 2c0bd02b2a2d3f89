/*
 * Sets the status of calculation tasks as they are saved or abandoned. An abandon marks every task
 * as disused and writes it at once, while any other operation gives only tasks with no status the
 * created status.
 */
package kd.swc.hsas.opplugin.calpayrolltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算任务的保存与废弃：新建的任务保存为已创建，废弃的任务置为已废弃
 */
public class CalPayrollTaskStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The operation key alone decides the path; every other key counts as a save.
        boolean abandon = "abandon".equals(e.getOperationKey());
        for (DynamicObject task : e.getDataEntities()) {
            if (abandon) {
                task.set("taskstatus", CalPayrollTaskStateEnum.DISUSED.getCode());
            } else if (SWCStringUtils.isEmpty(task.getString("taskstatus"))) {
                task.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
            }
        }
        if (abandon) {
            // Only the abandon path writes the tasks itself; the other path only changes the
            // objects passed in.
            new SWCDataServiceHelper("hsas_calpayrolltask").update(e.getDataEntities());
        }
    }
}
