/*
 * Backs the batch-operation progress board. open shows the board form as a modal page, passing on
 * the batch context from the caller's page cache. update adds success and failure counts into a
 * map in the application cache, keyed by trace id and task id.
 */
package kd.swc.hsas.business.cal.service.calperson;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 进度记在应用缓存 SWC_PAYROLL_TASK 的 "process"+traceId+核算任务id 下，看板为模态页
 */
public class DefaultProcessHandler implements ProcessHandler {

    @Override
    public void open(IFormView view, String title, Map<String, Object> param) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calprocesshandler");
        show.setCaption(title);
        show.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is read from the param map under "closeCallBack"; any other type
        // stored there fails the cast.
        show.setCloseCallBack((CloseCallBack) param.get("closeCallBack"));
        show.setCustomParam("calPayRollTaskContext", view.getPageCache().get("calPayRollTaskContext"));
        view.showForm(show);
    }

    @Override
    public synchronized void update(int successCount, int failCount, String traceId, Long calPayRollTaskId) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // The key is "process" followed directly by traceId and the task id, with no separator.
        String key = "process" + traceId + calPayRollTaskId;
        HashMap<String, Integer> map = appCache.get(key, HashMap.class);
        // The first update for a key starts both counters at zero.
        if (map == null) {
            map = new HashMap<>(2);
            map.put("successCount", 0);
            map.put("failCount", 0);
        }
        // Counts are added, not replaced: updates of 3/1 and then 2/0 leave 5 successes and 1
        // failure.
        map.put("successCount", map.get("successCount") + successCount);
        map.put("failCount", map.get("failCount") + failCount);
        // synchronized covers the read-add-write only for calls on this handler instance.
        appCache.put(key, map);
    }
}
