/*
 * Creates export task ids and stores export progress in an application cache where it can be read
 * back by task id.
 */
package kd.swc.hsas.common.utils;

import java.util.UUID;

import kd.swc.hsas.common.vo.BizDataRecordExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 后台任务工具
 */
public class TaskUtil {
    /**
     * 新的引出任务标识
     */
    public static String getExportTaskID() {
        // A random UUID with its hyphens removed, so the result is "export_" followed by 32 hex
        // characters.
        return "export_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 引出任务的进度放入应用缓存，按任务标识读取
     */
    public static void addTaskInfoToCache(BizDataRecordExportProgressInfo info, int total, double progress, int complete,
        String taskId) {
        info.setTotal(total);
        info.setProgress(progress);
        info.setComplete(complete);
        // Writes into the hsas_exporttask cache under the task id, replacing any earlier progress
        // stored for the same id.
        SWCAppCache.get("hsas_exporttask").put(taskId, info);
    }
}
