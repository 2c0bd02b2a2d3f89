/*
 * Static lookups on salary approval bills: whether a bill template has a pay-detail view, and
 * which approval bills hold given calculation persons.
 */
package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资审批单服务
 */
public class ApproveBillService {

    /**
     * 模板是否包含发放明细视图（引用报表为3）
     */
    public static Boolean isPayDetail(DynamicObject approveBillTpl) {
        // A null template counts as having no pay-detail view.
        if (approveBillTpl == null) {
            return Boolean.FALSE;
        }
        for (DynamicObject schemeDy : approveBillTpl.getDynamicObjectCollection("schemeentryentity")) {
            // The first matching scheme row returns at once, and later rows are not read.
            if ("3".equals(schemeDy.getString("referreport"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 核算人员已关联的审批单（废弃的除外），每个核算人员每张审批单一条
     */
    public static List<CalPersonDTO> queryApproveBillByCalPersonId(List<Long> calPersonIds) {
        List<CalPersonDTO> result = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("calentryentity.calpersonid", "in", calPersonIds);
        filter.and(new QFilter("billstatus", "!=", "F"));
        for (DynamicObject bill : helper.query(new QFilter[] {filter})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("calentryentity")) {
                long calPersonId = entry.getLong("calpersonid");
                // The query matches any bill with at least one wanted person, so its other entries
                // are filtered out here; e.g. a bill holding persons 1 and 2, queried for [1],
                // yields one DTO.
                if (calPersonIds.contains(calPersonId)) {
                    result.add(new CalPersonDTO(bill.getLong("id"), calPersonId));
                }
            }
        }
        return result;
    }
}
