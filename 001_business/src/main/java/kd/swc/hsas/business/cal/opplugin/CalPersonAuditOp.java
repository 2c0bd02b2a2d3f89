/*
 * Operation plugin shared by audit and unaudit of calculation persons, told apart by whether the
 * operation key contains unaudit. Before the transaction it keeps only persons in the required
 * source status and records one error per rejected person. Inside the transaction it sets each
 * remaining person to the target status.
 */
package kd.swc.hsas.business.cal.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算人员审核、反审核：审核只对计算完成的人员，置为已审核；反审核只对已审核的人员，回到计算完成
 */
public class CalPersonAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Any key without the text unaudit is treated as audit.
        boolean audit = !e.getOperationKey().contains("unaudit");
        String from = audit ? CalStateEnum.ALL_CALED.getCode() : CalStateEnum.AUDIT.getCode();
        List<DynamicObject> valid = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject calPerson : e.getDataEntities()) {
            if (from.equals(calPerson.getString("calstatus"))) {
                valid.add(calPerson);
            } else {
                String msg = audit ? ResManager.loadKDString("{0}：只有计算完成的核算记录才能审核。", "CalPersonAuditOp_0",
                    "swc-hsas-opplugin", calPerson.getString("filenumber"))
                    : ResManager.loadKDString("{0}：只有已审核的核算记录才能反审核。", "CalPersonAuditOp_1",
                        "swc-hsas-opplugin", calPerson.getString("filenumber"));
                getOperationResult().getValidateResult().getAllErrorInfo().add(new OperateErrorInfo(msg, calPerson.getPkValue()));
            }
        }
        // Replacing the entities means the status change below runs only on persons that passed
        // the check.
        e.setDataEntities(valid.toArray(new DynamicObject[0]));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean audit = !e.getOperationKey().contains("unaudit");
        for (DynamicObject calPerson : e.getDataEntities()) {
            // The target status is worked out again from the key, because the two phases share no
            // field.
            calPerson.set("calstatus", audit ? CalStateEnum.AUDIT.getCode() : CalStateEnum.ALL_CALED.getCode());
        }
    }
}
