package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 发放明细状态回写核算名单
 */
public class AgencyPayWriteBackService {

    /**
     * 核算人员的付款状态：其发放明细全部已付款时为已付款，否则为待付款
     */
    public void updateCaltablePayState(Set<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = detailHelper.query("id,calpersonid,paystate",
            new QFilter[] {new QFilter("calpersonid", "in", new ArrayList<>(calPersonIds))});
        Map<Long, Boolean> allPaid = new HashMap<>(calPersonIds.size());
        for (DynamicObject detail : details) {
            boolean paid = PayStateEnum.PAID.getCode().equals(detail.getString("paystate"));
            allPaid.merge(detail.getLong("calpersonid"), paid, Boolean::logicalAnd);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,paystatus",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(allPaid.keySet()))});
        List<DynamicObject> changed = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            String payState = allPaid.get(calPerson.getLong("id")) ? PayStateEnum.PAID.getCode() : PayStateEnum.UNPAY.getCode();
            if (!payState.equals(calPerson.getString("paystatus"))) {
                calPerson.set("paystatus", payState);
                changed.add(calPerson);
            }
        }
        calPersonHelper.update(changed.toArray(new DynamicObject[0]));
    }
}
