/*
 * Holds the fixed sizes used when the calculation-result export pages through rows, plus one
 * shared four-thread pool that writes those pages to Excel.
 */
package kd.swc.hsas.common.constants;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

/**
 * 计算结果引出：分页大小、写入窗口与分页写入的线程池
 */
public class CalTableExportProgressConstants {
    public static final int PAGE_SIZE = 1000;

    public static final int ROW_ACCESS_WINDOWS_SIZE = 1000;

    public static final ExecutorService EXPORT_EXCEL_POOL = ThreadPools.newExecutorService("EXPORT_EXCEL_POOL", 4);
}
