package kd.swc.hsas.business.assignbankcard;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * Finds the pay details that may still get a bank card and saves the cards chosen for them.
 */
public class AssignBankCardHelper {

    /**
     * The details among the ids that the user may see and that need a card but have none, are not
     * stopped or on hold, have no account change in progress and are not abandoned.
     */
    public static DynamicObject[] findDetailAbleToAssign(List<Long> payDetailIds) {
        QFilter filter = new QFilter("id", "in", payDetailIds);
        filter.and(new QFilter("ismustbankcard", "=", Boolean.TRUE));
        // A perbankcard of 0 means the detail has no card yet.
        filter.and(new QFilter("perbankcard", "=", 0L));
        // Hold status must be blank or the release code.
        filter.and(new QFilter("onholdstatus", "in",
                new String[] {" ", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())}));
        // Either no account change bill, or one whose bill status is E.
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        filter.and(modifyBillFilter);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        List<QFilter> dataRules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                "hsas_paydetail", "2GIBYCJDRF+T");
        // With no data rule result the user gets no details at all; an empty list adds no
        // restriction.
        if (dataRules == null) {
            return new DynamicObject[0];
        }
        dataRules.forEach(filter::and);
        return new SWCDataServiceHelper("hsas_paydetail").query("", new QFilter[] {filter});
    }

    /**
     * Changes each DTO's detail in place and updates all of them in one call, in list order.
     */
    public static void setBankCardForBatchDetail(List<AssignBankCardDTO> assignBankCardDTOList) {
        DynamicObject[] details = new DynamicObject[assignBankCardDTOList.size()];
        for (int i = 0; i < details.length; i++) {
            AssignBankCardDTO dto = assignBankCardDTOList.get(i);
            details[i] = dto.getPayDetail();
            details[i].set("perbankcard", dto.getChosenPerBankCard());
        }
        new SWCDataServiceHelper("hsas_paydetail").update(details);
    }
}
