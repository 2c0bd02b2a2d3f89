package kd.swc.hsas.business.payrolltask.helper;

import kd.bos.context.RequestContext;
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
     * The payroll group and its version, the scene (also as the scene version) chosen in a payroll group's
     * scene history record, and the scene's period type, calculation rule and list view, by field key; null
     * when the record is gone.
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long payRollGrpSceneHisId) {
        // Returns null rather than an empty map when the record is gone, so callers must
        // null-check before reading any key.
        DynamicObject history = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne(payRollGrpSceneHisId);
        if (history == null) {
            return null;
        }
        Map<String, Long> resultMap = new HashMap<>(8);
        resultMap.put("payrollgroup", history.getLong("payrollgroup.id"));
        resultMap.put("payrollgroupv", history.getLong("payrollgroupv.id"));
        resultMap.put("payrollscene", history.getLong("payrollscene.id"));
        resultMap.put("payrollscenev", history.getLong("payrollscene.id"));
        resultMap.put("periodtype", history.getLong("payrollscene.periodtype.id"));
        resultMap.put("calrule", history.getLong("payrollscene.calrule.id"));
        resultMap.put("callistviewv", history.getLong("payrollscene.callistview.id"));
        return resultMap;
    }

    /**
     * The payroll group's version in effect on the date; null when there is none.
     */
    public static Long queryCurrentTimePayRollGrpVId(long payRollGrpId, Date date) {
        // Picks a version whose range covers the date: bsed on or before it, and bsled on or after
        // it or unset (open-ended).
        QFilter filter = new QFilter("boid", "=", payRollGrpId).and("bsed", "<=", date)
            .and(new QFilter("bsled", ">=", date).or(QFilter.isNull("bsled")));
        // If ranges overlap, sorting by bsed descending lets the version with the latest start
        // win.
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id", filter.toArray(), "bsed desc");
        return version == null ? null : version.getLong("id");
    }

    /**
     * The ids of the entity's records that the (data rule) filter lets through.
     */
    public static List<Long> queryPkIdsByAuthorizedFilter(String entityName, QFilter authorizedFilter) {
        // Returns an empty list, never null, when the filter lets no record through.
        List<Long> pkIds = new ArrayList<>(16);
        for (DynamicObject obj : new SWCDataServiceHelper(entityName).queryOriginalArray("id",
            new QFilter[] {authorizedFilter})) {
            pkIds.add(obj.getLong("id"));
        }
        return pkIds;
    }

    /**
     * How proration is handled for the scene in the payroll group version: the scene row's value, else "0".
     */
    public static String getProrationCalValue(long payRollGrpVid, long payRollSceneId) {
        DynamicObject groupV = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payRollGrpVid);
        if (groupV != null) {
            for (DynamicObject row : groupV.getDynamicObjectCollection("payrollsceneentry")) {
                // Only the first row for the scene counts. The ids are compared as primitive
                // longs, so a missing scene reads as 0.
                if (row.getLong("payrollscene.id") == payRollSceneId) {
                    String value = row.getString("ishandleproration");
                    // A row with no value is treated the same as a scene with no row: "0".
                    return value == null ? "0" : value;
                }
            }
        }
        return "0";
    }

    /**
     * The default tracker of a new task: the current user.
     */
    public static DynamicObject queryDefaultTracker() {
        return new SWCDataServiceHelper("bos_user").queryOriginalOne("id,enable,name", RequestContext.get().getCurrUserId());
    }
}
