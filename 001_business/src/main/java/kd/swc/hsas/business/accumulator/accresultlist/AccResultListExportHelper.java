/*
 * Exports accumulation results by running one task per page of 100 records on a four-thread pool.
 * Each task turns its records into string rows in header order, then counts down a shared latch
 * and writes progress to the page cache. A separate thread waits on the latch and hands all pages
 * to the Excel writer once every page is done. The caller's latch must start at totalPages;
 * otherwise the writer waits for pages that never finish or starts too early.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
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
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 累加结果引出：按页多线程查询，全部页完成后写出Excel，进度和下载地址放在列表页面缓存中
 */
public class AccResultListExportHelper {
    private static final Log LOGGER = LogFactory.getLog(AccResultListExportHelper.class);
    private static final int PAGE_SIZE = 100;
    private static final String MODULE_NAME = "swc-hsas-business";

    /**
     * 引出表头：字段 -> 列名
     */
    public Map<String, String> getExportHeaders() {
        // Keys are field paths that toRow reads, so renaming a key changes the value that fills
        // the column; the LinkedHashMap keeps insertion order as column order.
        Map<String, String> headers = new LinkedHashMap<>(16);
        headers.put("employee.empnumber", ResManager.loadKDString("工号", "AccResultListExportHelper_0", MODULE_NAME));
        headers.put("employee.person.name", ResManager.loadKDString("姓名", "AccResultListExportHelper_1", MODULE_NAME));
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "AccResultListExportHelper_2", MODULE_NAME));
        headers.put("acc.number", ResManager.loadKDString("累加器编码", "AccResultListExportHelper_3", MODULE_NAME));
        headers.put("acc.name", ResManager.loadKDString("累加器名称", "AccResultListExportHelper_4", MODULE_NAME));
        headers.put("instancenum", ResManager.loadKDString("累加实例号", "AccResultListExportHelper_5", MODULE_NAME));
        headers.put("startdate", ResManager.loadKDString("累加开始日期", "AccResultListExportHelper_6", MODULE_NAME));
        headers.put("enddate", ResManager.loadKDString("累加结束日期", "AccResultListExportHelper_7", MODULE_NAME));
        headers.put("currency.name", ResManager.loadKDString("币别", "AccResultListExportHelper_8", MODULE_NAME));
        headers.put("resultvalue", ResManager.loadKDString("累加结果值", "AccResultListExportHelper_9", MODULE_NAME));
        return headers;
    }

    /**
     * 每页一个线程查询并转换数据，每页完成后计数减一并更新进度；全部页完成后写出文件
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers, int totalPages,
        QFilter[] filters, CountDownLatch countDownLatch, IFormView view, int totalCount, String downLoadTaskId,
        Map<Long, Integer> scaleMap) {
        // One empty list per page is made up front, so each task fills only its own list by index
        // and the writer gets the pages in order.
        List<List<List<String>>> pages = new ArrayList<>(totalPages);
        for (int i = 0; i < totalPages; i++) {
            pages.add(new ArrayList<>());
        }
        ExecutorService pool = ThreadPools.newExecutorService("hsas-accresult-export", 4);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        for (int page = 0; page < totalPages; page++) {
            int current = page;
            pool.execute(() -> {
                try {
                    // Loads the first (current + 1) * 100 records ordered by id and keeps those
                    // from current * 100 on; e.g. page 2 loads 300 and keeps indices 200 to 299,
                    // with fewer on the last page.
                    DynamicObject[] data = helper.query("", filters, "id", (current + 1) * PAGE_SIZE);
                    for (int i = current * PAGE_SIZE; i < data.length; i++) {
                        pages.get(current).add(toRow(data[i], headers, scaleMap));
                    }
                } catch (Exception e) {
                    // A failed page is logged and left empty or partly filled, and the export
                    // continues without it.
                    LOGGER.error("accresult export page error", e);
                } finally {
                    // Counting down in finally makes every task that runs release its share of the
                    // latch, even when it fails, so the writer's wait can end.
                    countDownLatch.countDown();
                    putProgress(view, downLoadTaskId, totalPages, countDownLatch, totalCount);
                }
            });
        }
        pool.shutdown();
        ThreadPools.executeOnce("hsas-accresult-export-file", () -> {
            try {
                // If the latch does not reach zero within 30 minutes, no file is written.
                if (countDownLatch.await(30, TimeUnit.MINUTES)) {
                    SWCExportDataHelper.writePages(view, fileName, headers, pages, downLoadTaskId, totalCount);
                }
            } catch (InterruptedException e) {
                // This restores the interrupt flag, and no file is written in that case.
                Thread.currentThread().interrupt();
            }
        });
    }

    private void putProgress(IFormView view, String taskId, int totalPages, CountDownLatch latch, int totalCount) {
        // Pages finished so far; e.g. 4 pages with a latch count of 1 give 3 done, progress 75 and
        // complete min(300, totalCount), with the cap covering a short last page.
        long done = totalPages - latch.getCount();
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.put("progress" + taskId, (int) (done * 100 / totalPages));
        pageCache.put("complete" + taskId, Math.min(done * PAGE_SIZE, totalCount));
        pageCache.saveChanges();
    }

    private List<String> toRow(DynamicObject data, Map<String, String> headers, Map<Long, Integer> scaleMap) {
        List<String> row = new ArrayList<>(headers.size());
        for (String field : headers.keySet()) {
            Object value = data.get(field);
            // The field is taken to hold a BigDecimal, which is rounded half up and printed
            // without an exponent; e.g. 12.345 at scale 2 becomes "12.35".
            if ("resultvalue".equals(field) && value != null) {
                value = ((BigDecimal) value).setScale(getScale(data, scaleMap), RoundingMode.HALF_UP).toPlainString();
            } else if (value instanceof Date) {
                value = SWCDateTimeUtils.format((Date) value, "yyyy-MM-dd");
            }
            // Null values become empty cells, so every row has one cell per header.
            row.add(value == null ? "" : String.valueOf(value));
        }
        return row;
    }

    /**
     * 币别精度优先，其次累加器的数据精度，默认2位
     */
    private int getScale(DynamicObject data, Map<Long, Integer> scaleMap) {
        DynamicObject currency = data.getDynamicObject("currency");
        // When a currency is present it decides the scale, even if scaleMap has an entry for the
        // accumulator.
        if (currency != null) {
            return currency.getInt("amtprecision");
        }
        // e.g. an accumulator precision id mapped to 4 gives scale 4, and an id absent from
        // scaleMap gives 2.
        Integer scale = scaleMap.get(data.getLong("acc.dataprecision.id"));
        return scale == null ? 2 : scale;
    }
}
