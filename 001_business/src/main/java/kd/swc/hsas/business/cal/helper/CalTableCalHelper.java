/*
 * Two static helpers for calculation and calculation rollback on a payroll calculation task: one
 * checks whether a record of the given operation type is still running, the other fills the
 * parameter map for the confirmation page.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务计算、计算回滚
 */
public class CalTableCalHelper {

    /**
     * 核算任务是否有进行中的核算记录，opType：1-计算，2-计算回滚
     */
    public static boolean checkIsHasCalingRecord(Long calTaskId, String opType) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("optype", "=", opType);
        // Only records with calstatus "1" count as in progress, so an opType of "2" looks for a
        // running rollback, not a running calculation.
        filter.and("calstatus", "=", "1");
        return new SWCDataServiceHelper("hsas_calrecord").isExists(new QFilter[] {filter});
    }

    /**
     * 计算（回滚）确认页参数：核算任务、组织、薪资所属期、计算规则版本与人员
     */
    public static void setCalTaskParam(Map<String, Object> paramMap, List<Long> calPersonIds, DynamicObject calTask) {
        paramMap.put("calTaskId", calTask.getLong("id"));
        paramMap.put("orgId", calTask.getLong("org.id"));
        paramMap.put("payrollDate", calTask.getDate("payrolldate"));
        paramMap.put("calRuleVId", calTask.getLong("calrulev.id"));
        paramMap.put("calPersonIds", calPersonIds);
    }
}
