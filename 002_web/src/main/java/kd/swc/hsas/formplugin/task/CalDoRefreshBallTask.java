/*
 * Reports progress for the refresh job. It reads the CalPersonAddProgressInfo cached under the
 * given calTaskId and feeds back finish as a percentage of total.
 */
package kd.swc.hsas.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 更新核算人员的进度球：把更新进度反馈给调度任务
 */
public class CalDoRefreshBallTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object calTaskId = params.get("calTaskId");
        CalPersonAddProgressInfo progressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh")
            .get(String.format("cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        // A missing cache entry or a zero total gives 0 and avoids dividing by zero. Integer
        // division truncates, so 7 finished of 9 gives 77.
        int percent = progressInfo == null || progressInfo.getTotal() == 0 ? 0
            : progressInfo.getFinish() * 100 / progressInfo.getTotal();
        feedbackProgress(percent, null, null);
    }
}
