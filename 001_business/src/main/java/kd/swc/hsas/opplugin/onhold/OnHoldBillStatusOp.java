/*
 * Releases, stops pay for, or revokes on-hold bills in two passes.
 * beforeExecuteOperationTransaction checks each bill's current status against the operation, adds
 * one error per rejected bill and narrows the operation's data entities to the accepted bills.
 * beginOperationTransaction then sets the target status on the remaining bills and saves them in
 * one batch. Any key that is neither RELEASE nor STOPPAY is treated as revoke.
 */
package kd.swc.hsas.opplugin.onhold;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 停缓发单的解薪、终止发放与撤销：解薪和终止发放只对缓发的单据，撤销只对已解薪或已终止发放的单据
 */
public class OnHoldBillStatusOp extends AbstractOperationServicePlugIn {
    private static final String RELEASE = "donothing_release";
    private static final String STOPPAY = "donothing_stoppay";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> valid = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            int status = bill.getInt("status");
            boolean onHold = status == OnHoldStatusEnum.STATUS_ONHOLD.getCode();
            // Release and stop-pay accept only on-hold bills, and any other key accepts only
            // released or stopped bills. For example, running release on an already released bill
            // fails, and because that bill is not on hold it gets the release/stop-pay message.
            if (RELEASE.equals(e.getOperationKey()) || STOPPAY.equals(e.getOperationKey()) ? onHold
                : status == OnHoldStatusEnum.STATUS_RELEASE.getCode() || status == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                valid.add(bill);
            } else {
                // The message depends only on whether the bill is on hold, since an on-hold bill
                // can only have failed a revoke.
                String msg = onHold ? ResManager.loadKDString("{0}：缓发中的记录不能撤销。", "OnHoldBillStatusOp_1",
                    "swc-hsas-opplugin", bill.getString("billno"))
                    : ResManager.loadKDString("{0}：只有缓发中的记录可以解薪或终止发放。", "OnHoldBillStatusOp_0",
                        "swc-hsas-opplugin", bill.getString("billno"));
                getOperationResult().addErrorInfo(new OperateErrorInfo(msg, bill.getPkValue()));
            }
        }
        // Rejected bills are dropped here, so the transaction step never sees them.
        e.setDataEntities(valid.toArray(new DynamicObject[0]));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            if (RELEASE.equals(e.getOperationKey())) {
                bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
                // Release stores the current calamount as the released amount, and revoke clears
                // it again.
                bill.set("releasecalamount", bill.getBigDecimal("calamount"));
            } else if (STOPPAY.equals(e.getOperationKey())) {
                bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
            } else {
                bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
                bill.set("releasecalamount", null);
            }
        }
        // Statuses are stored as strings of the enum codes, and the whole filtered batch is saved
        // in one call.
        new SWCDataServiceHelper("hsas_onholdbill").save(e.getDataEntities());
    }
}
