/*
 * Marks the pay details that are unpaid, exported to a bank offer and not abandoned as invalidated
 * after the operation's transaction, and stores the reason passed in the operation variable
 * invalidReason. Every other detail is taken out of the operation's success ids, and only the
 * changed details are saved, in one update of hsas_paydetail.
 */
package kd.swc.hsas.business.bankoffer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 报盘失效（batch_bankoffer_invalid）：待付款、已引出、未废弃的明细改为已失效并记下失效原因，其余为失败
 */
public class PayDetailBankOfferInvalidOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // An absent variable gives an empty reason, which is still written to each qualifying
        // detail.
        String invalidReason = getOption().getVariableValue("invalidReason", "");
        List<DynamicObject> invalids = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject payDetail : e.getDataEntities()) {
            if (PayStateEnum.UNPAY.getCode().equals(payDetail.getString("paystate"))
                && BankOfferEnum.EXPORTED.getCode().equals(payDetail.getString("bankofferstatus"))
                && !payDetail.getBoolean("abandonedstatus")) {
                payDetail.set("bankofferstatus", BankOfferEnum.INVALIDATED.getCode());
                payDetail.set("bankofferinvalidreason", invalidReason);
                invalids.add(payDetail);
            } else {
                // Details that fail any of the three checks are neither changed nor saved.
                getOperationResult().getSuccessPkIds().remove(payDetail.getPkValue());
            }
        }
        new SWCDataServiceHelper("hsas_paydetail").update(invalids.toArray(new DynamicObject[0]));
    }
}
