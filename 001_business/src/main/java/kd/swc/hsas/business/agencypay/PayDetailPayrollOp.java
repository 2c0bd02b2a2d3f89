/*
 * Filters the selected pay details before the transaction and marks the remaining ones paid inside
 * it; both steps use the same entity array, so only details that passed reach the update.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * Server side of "payroll" (complete payment) on pay details: an unpaid detail with no agency pay
 * bill, a complete bank card, no account change in progress, not stopped or on hold and not
 * abandoned becomes paid; any other fails.
 */
public class PayDetailPayrollOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> validDetails = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject detail : e.getDataEntities()) {
            String onHoldStatus = detail.getString("onholdstatus");
            // Every condition must hold; unlike the agency bill checks, cash integration and bank
            // offer status are not tested here.
            boolean valid = PayStateEnum.UNPAY.getCode().equals(detail.getString("paystate"))
                    && AgencyPayStateEnum.NOT_GENERATE.getCode().equals(detail.getString("agencypaystate"))
                    && !(detail.getBoolean("ismustbankcard") && detail.getLong("perbankcard.id") == 0L)
                    && (detail.getLong("acctmodifybill.id") == 0L || "E".equals(detail.getString("acctmodifybill.billstatus")))
                    && !String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)
                    && !String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)
                    && !String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHoldStatus)
                    && !detail.getBoolean("abandonedstatus");
            if (valid) {
                validDetails.add(detail);
            } else {
                // One shared message is used for every failure, so it does not say which condition
                // failed.
                getOperationResult().addErrorInfo(new OperateErrorInfo(ResManager.loadKDString(
                        "明细不满足完成付款的条件。", "PayDetailPayrollOp_0", "swc-hsas-business"), detail.getPkValue()));
            }
        }
        // If no detail passes, the array is empty and the transaction step updates nothing.
        e.setDataEntities(validDetails.toArray(new DynamicObject[0]));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject detail : e.getDataEntities()) {
            // Only the pay details are written here; no other entity is touched.
            detail.set("paystate", PayStateEnum.PAID.getCode());
        }
        new SWCDataServiceHelper("hsas_paydetail").update(e.getDataEntities());
    }
}
