/*
 * Exports calculation-detail rows to a spreadsheet. One pooled task per page queries and converts
 * its rows into that page's slot of a shared list, counts down a caller-supplied latch and writes
 * progress to the page cache. A separate background task waits on the latch before handing all
 * pages to the workbook writer. Slots are created before any task runs, so each task fills only
 * its own slot and page order is kept whatever the finishing order. The latch must start at
 * totalPages: a lower count lets the writer start before all pages are done, and a higher one
 * makes it wait out the timeout.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;


import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;

/**
 * 核算记录详细表引出：按页多线程查询，全部页完成后写出Excel，进度和下载地址放在页面缓存中
 */
public class CalDetailExportHelper {
    private static final Log LOGGER = LogFactory.getLog(CalDetailExportHelper.class);
    /**
     * Rows per page; also the step used for the completed-row figure in the progress cache.
     */
    private static final int PAGE_SIZE = 100;
    private static final String MODULE_NAME = "swc-hsas-business";

    /**
     * 引出表头：字段 -> 列名
     */
    public Map<String, String> getExportHeaders() {
        // Insertion order here is the column order of the sheet and of each converted row.
        Map<String, String> headers = new LinkedHashMap<>(8);
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "CalDetailExportHelper_0", MODULE_NAME));
        headers.put("name", ResManager.loadKDString("姓名", "CalDetailExportHelper_1", MODULE_NAME));
        headers.put("calstatus", ResManager.loadKDString("核算结果", "CalDetailExportHelper_2", MODULE_NAME));
        headers.put("failtype", ResManager.loadKDString("错误模块", "CalDetailExportHelper_3", MODULE_NAME));
        headers.put("errorelement", ResManager.loadKDString("错误项", "CalDetailExportHelper_4", MODULE_NAME));
        headers.put("failmsg", ResManager.loadKDString("错误原因", "CalDetailExportHelper_5", MODULE_NAME));
        return headers;
    }

    /**
     * 每页一个线程查询并转换数据，每页完成后计数减一并更新进度；全部页完成后写出文件
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages,
        QFilter[] filters, CountDownLatch countDownLatch, IFormView view, int totalCount, String downLoadTaskId) {
        // Each inner list holds one page's rows; the outer list is fully sized here and is only
        // read by index afterwards.
        List<List<List<String>>> pages = new ArrayList<>(totalPages);
        for (int i = 0; i < totalPages; i++) {
            pages.add(new ArrayList<>());
        }
        // Up to four pages are queried at once.
        ExecutorService pool = ThreadPools.newExecutorService("hsas-caldetail-export", 4);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        for (int page = 0; page < totalPages; page++) {
            int current = page;
            pool.execute(() -> {
                try {
                    // Fetches the first (current+1)*PAGE_SIZE rows sorted by file number and keeps
                    // only the slice from current*PAGE_SIZE. For example, page 2 asks for 300 rows
                    // and keeps indexes 200 to 299, or fewer if the data ends sooner.
                    DynamicObject[] data = helper.query("", filters, "salaryfile.number", (current + 1) * PAGE_SIZE);
                    for (int i = current * PAGE_SIZE; i < data.length; i++) {
                        pages.get(current).add(toRow(data[i], headers));
                    }
                } catch (Exception e) {
                    // A failed page is logged and its slot stays empty, so the export still goes
                    // on without those rows.
                    LOGGER.error("caldetail export page error", e);
                } finally {
                    // Counting down in finally makes the latch reach zero even when a page throws,
                    // so the writer does not sit out the timeout.
                    countDownLatch.countDown();
                    putProgress(view, downLoadTaskId, totalPages, countDownLatch, totalCount);
                }
            });
        }
        // Lets queued pages finish while taking no new work.
        pool.shutdown();
        ThreadPools.executeOnce("hsas-caldetail-export-file", () -> {
            try {
                // The file is written only if every page counts down within 30 minutes. On timeout
                // nothing is written, and progress stays where the last finished page left it.
                if (countDownLatch.await(30, TimeUnit.MINUTES)) {
                    SWCExportDataHelper.writePages(view, fileName, headers, pages, downLoadTaskId, totalCount);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the wait is broken off.
                Thread.currentThread().interrupt();
            }
        });
    }

    private void putProgress(IFormView view, String taskId, int totalPages, CountDownLatch latch, int totalCount) {
        // Pages finished so far, derived from the latch, so each worker reports the count current
        // at that moment.
        long done = totalPages - latch.getCount();
        SWCPageCache pageCache = new SWCPageCache(view);
        // Percentage of pages; for example, 3 of 8 pages gives 300 / 8 = 37.
        pageCache.put("progress" + taskId, (int) (done * 100 / totalPages));
        // Completed rows are estimated as pages times PAGE_SIZE, capped at the total; for example,
        // 3 pages with 250 rows in all gives min(300, 250) = 250.
        pageCache.put("complete" + taskId, Math.min(done * PAGE_SIZE, totalCount));
        pageCache.saveChanges();
    }

    private List<String> toRow(DynamicObject data, Map<String, String> headers) {
        List<String> row = new ArrayList<>(headers.size());
        for (String field : headers.keySet()) {
            Object value = data.get(field);
            // The status column becomes a success or failure caption; any value other than the
            // success code, including null, shows as failure.
            if ("calstatus".equals(field)) {
                value = CalStatusEnum.SUCCESS.getCode().equals(value)
                    ? ResManager.loadKDString("成功", "CalDetailExportHelper_6", MODULE_NAME)
                    : ResManager.loadKDString("失败", "CalDetailExportHelper_7", MODULE_NAME);
            }
            // Null values become empty strings, so each row has one entry per header.
            row.add(value == null ? "" : String.valueOf(value));
        }
        return row;
    }
}
