/*
 * Stops a running calculation. It first checks that the calculation record is still in progress.
 * It then allows at most one stop per record in five minutes, tracked in an application cache.
 * Next it collects the task's people who are still being calculated and asks the hscs service to
 * roll them back. Finally it marks every request of the record as stopped. A failure comes back as
 * a map with a message and an error level; an empty map means the stop went ahead.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 核算任务计算服务
 */
public class CalTableCalService {

    /**
     * Length of the stop window in milliseconds: 5 × 60 × 1000 = 300000, which is five minutes.
     */
    private static final long CANCEL_INTERVAL = 5 * 60 * 1000L;

    /**
     * 终止计算：回滚本次计算中的核算人员，计算请求置为已终止；失败时返回 msg 与 level，成功返回空 map
     */
    public Map<String, String> cancelCal(long calRecordId, long calTaskId) {
        Map<String, String> result = new HashMap<>(2);
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne(calRecordId);
        // A missing record, or any calstatus other than "1", is treated as already finished, so
        // nothing is rolled back and an error level is returned.
        if (record == null || !"1".equals(record.getString("calstatus"))) {
            result.put("msg", ResManager.loadKDString("计算已结束，无需终止。", "CalTableCalService_0", "swc-hsas-business"));
            result.put("level", String.valueOf(ErrorLevel.Error.getValue()));
            return result;
        }
        // 同一个计算请求5分钟内仅允许终止一次
        ISWCAppCache appCache = SWCAppCache.get("hsas_cancelcal");
        String key = "cancelcal_" + calRecordId;
        Long lastTime = appCache.get(key, Long.class);
        // Example: if a stop was stored at time t, a second stop at t + 120000 is under 300000 and
        // gets a warning, while one at t + 300001 passes.
        if (lastTime != null && System.currentTimeMillis() - lastTime < CANCEL_INTERVAL) {
            result.put("msg", ResManager.loadKDString("对于同一个计算请求5分钟内仅允许终止一次。", "CalTableCalService_1", "swc-hsas-business"));
            result.put("level", String.valueOf(ErrorLevel.Warning.getValue()));
            return result;
        }
        // The timestamp is stored before the rollback runs, so a stop whose later steps throw
        // still counts against the five-minute window.
        appCache.put(key, System.currentTimeMillis());

        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calstatus", "=", CalStateEnum.CALING.getCode());
        List<Long> calPersonIds = new ArrayList<>(10);
        // Only people of this task whose calstatus is the calculating code are collected; the list
        // may be empty and is still passed on.
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id", new QFilter[] {filter})) {
            calPersonIds.add(calPerson.getLong("id"));
        }
        SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal",
            new Object[] {calTaskId, calRecordId, calPersonIds, "cal"});
        SWCDataServiceHelper requestHelper = new SWCDataServiceHelper("hsas_calrequest");
        // Every request linked to the record is set to the stopped code and saved in one batch
        // update, whatever its current runstatus.
        DynamicObject[] requests = requestHelper.query("id,runstatus", new QFilter[] {new QFilter("calrecord.id", "=", calRecordId)});
        for (DynamicObject request : requests) {
            request.set("runstatus", CalRequestStatusEnum.STOPPED.getCode());
        }
        requestHelper.update(requests);
        return result;
    }
}
