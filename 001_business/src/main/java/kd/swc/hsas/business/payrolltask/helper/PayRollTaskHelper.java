package kd.swc.hsas.business.payrolltask.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Payroll task queries.
 */
public class PayRollTaskHelper {

    /**
     * The scene chosen in a payroll group's scene history record and the scene's period type, by field
     * key; null when the record is gone.
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long payRollGrpSceneHisId) {
        DynamicObject history = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne(payRollGrpSceneHisId);
        if (history == null) {
            return null;
        }
        Map<String, Long> resultMap = new HashMap<>(4);
        resultMap.put("payrollgroup", history.getLong("payrollgroup.id"));
        resultMap.put("payrollscene", history.getLong("payrollscene.id"));
        resultMap.put("periodtype", history.getLong("payrollscene.periodtype.id"));
        return resultMap;
    }

    /**
     * The payroll group's version in effect on the date; null when there is none.
     */
    public static Long queryCurrentTimePayRollGrpVId(long payRollGrpId, Date date) {
        QFilter filter = new QFilter("boid", "=", payRollGrpId).and("bsed", "<=", date)
            .and(new QFilter("bsled", ">=", date).or(QFilter.isNull("bsled")));
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id", filter.toArray(), "bsed desc");
        return version == null ? null : version.getLong("id");
    }

    /**
     * The ids of the entity's records that the (data rule) filter lets through.
     */
    public static List<Long> queryPkIdsByAuthorizedFilter(String entityName, QFilter authorizedFilter) {
        List<Long> pkIds = new ArrayList<>(16);
        for (DynamicObject obj : new SWCDataServiceHelper(entityName).queryOriginalArray("id",
            new QFilter[] {authorizedFilter})) {
            pkIds.add(obj.getLong("id"));
        }
        return pkIds;
    }
}
