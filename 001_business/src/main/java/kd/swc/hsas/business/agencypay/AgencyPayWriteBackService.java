/*
 * Reads the pay states of all pay details for the given calculation persons, folds them into one
 * paid flag per person and writes that flag back as each person's pay status.
 */
package kd.swc.hsas.business.agencypay;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * Writes the pay state of pay details back to their calculation persons.
 */
public class AgencyPayWriteBackService {

    /**
     * A calculation person is paid when all of its pay details are paid, otherwise unpaid.
     */
    public void updateCaltablePayState(Set<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = detailHelper.query("calpersonid,paystate",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)});
        Map<Long, Boolean> allPaidMap = new HashMap<>(16);
        for (DynamicObject detail : details) {
            boolean paid = PayStateEnum.PAID.getCode().equals(detail.getString("paystate"));
            // Folds with AND; e.g. details PAID then UNPAY for person 5 give true and then false,
            // so person 5 ends unpaid.
            allPaidMap.merge(detail.getLong("calpersonid"), paid, Boolean::logicalAnd);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,paystatus",
                new QFilter[] {new QFilter("id", "in", allPaidMap.keySet())});
        for (DynamicObject calPerson : calPersons) {
            // This cannot be null because the persons were queried from this map's keys.
            boolean paid = allPaidMap.get(calPerson.getLong("id"));
            calPerson.set("paystatus", paid ? PayStateEnum.PAID.getCode() : PayStateEnum.UNPAY.getCode());
        }
        calPersonHelper.update(calPersons);
    }
}
