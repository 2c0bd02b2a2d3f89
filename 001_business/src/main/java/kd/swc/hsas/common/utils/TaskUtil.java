package kd.swc.hsas.common.utils;

import java.util.UUID;

/**
 * 后台任务工具
 */
public class TaskUtil {
    /**
     * 新的引出任务标识
     */
    public static String getExportTaskID() {
        return "export_" + UUID.randomUUID().toString().replace("-", "");
    }
}
