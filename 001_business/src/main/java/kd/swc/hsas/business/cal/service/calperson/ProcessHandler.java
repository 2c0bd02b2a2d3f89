package kd.swc.hsas.business.cal.service.calperson;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 核算任务批量操作的处理看板：记录每个核算任务的处理进度并打开看板
 */
public interface ProcessHandler {
    /**
     * 打开看板
     */
    void open(IFormView view, String title, Map<String, Object> param);

    /**
     * 累计核算任务的成功、失败条数
     */
    void update(int successCount, int failCount, String traceId, Long calPayRollTaskId);
}
