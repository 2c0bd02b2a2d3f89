/*
 * Exports the calculation-person rows selected in a salary detail list to an Excel workbook in the
 * background, while a modal progress form and a background task track how far it has got. After a
 * successful export operation, the selected keys, the payroll task, the result template id from
 * the app cache and the page-cache options are gathered into a DTO. The matching rows are counted
 * and the progress form is opened. One pooled task then writes the summary rows and headers, lets
 * an extension add rows, and submits one job per page; each job fetches its data and writes it to
 * the shared sheet under a lock, then counts down a latch and reports progress. When every page
 * finishes in time without failure, the totals row and column widths are written, the file is
 * saved, and its URL is cached.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.salarydeatilresult.export.SalaryDetailResultExportHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsas.formplugin.web.salarydetailresult.dto.SalaryResultTplExportDto;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 薪资明细结果表导出
 */
public class SalaryDetailListExportPlugin extends AbstractCalPersonListViewBasePlugin {

    private static final Log logger = LogFactory.getLog(SalaryDetailListExportPlugin.class);

    /**
     * Operation key whose successful completion starts the export.
     */
    private static final String EXPORT = "donothing_export";

    /**
     * Prefix that is combined with the download task id to form the page-cache key for the
     * percentage done.
     */
    private static final String PROGRESS = "progress";

    /**
     * Prefix that is combined with the download task id to form the page-cache key for the number
     * of rows exported so far.
     */
    private static final String COMPLETE = "complete";

    /**
     * Resource module passed to ResManager when loading the localized captions and file name.
     */
    private static final String MODULE_NAME = "swc-hsas-formplugin";

    /**
     * Starts the export only when a result is present, it succeeded, and the key is EXPORT; a null
     * result or any other operation does nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess() && EXPORT.equals(opKey)) {
            doExport();
        }
    }

    /**
     * Collects the export parameters from the current list view and its caches, then hands them to
     * the paging overload together with a fresh download task id.
     */
    private void doExport() {
        //获取周期的薪资核算结果表模板
        HSASCalResultTplService service = new HSASCalResultTplService();
        // A BillList bound to this view is built only to read the current selection; its key and
        // entity id tie it to the calculation-person list control.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int index = 0; index < size; index++) {
            // Each primary key is cast to long, so the keys must be Long values; the array is
            // passed to getQueryFilters together with the payroll task id.
            selectRows[index] = (long) selectedRows.get(index).getPrimaryKeyValue();
        }

        // The payroll task id comes from a custom parameter of the form's show parameter and must
        // be a Long.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        QFilter[] filters = getQueryFilters(calTaskId, selectRows);

        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        // 获取薪资核算结果表模板的ID
        // 薪资核算结果表模板的ID保存在该页面的缓存中
        String parentPageId = this.getView().getPageId();
        // The template id is read from an application-level cache keyed by this page's id plus a
        // suffix; parentPageId and pageId hold the same value here.
        Long calResultTplId = (Long) appCache.get(parentPageId + "_calResultTplCache", Long.class);

        // 组建导出参数对象
        String pageId = this.getView().getPageId();
        SalaryDetailResultListHelper tplHelper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = getTaskInfo(calTaskId);
        // With no payroll task found, nothing is opened or exported.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return;
        }
        // Grid item info, person-list info and headers are all derived from the same template id;
        // the headers are built from the other two maps.
        Map<String, Map<String, Object>> gridItemInfo = tplHelper.getCalResultTplInfo(calResultTplId,this.getView(), calTaskId);
        Map<String, String> calPersonInfo = tplHelper.getCalPersonListInfo(calResultTplId, this.getView());
        Map<String, String> headers = tplHelper.getExportHeaders(calResultTplId, pageId, false,gridItemInfo, calPersonInfo);
        // 获取选择是否显示币种缓存
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean showCurrency = (Boolean) pageCache.get("showcurrency",Boolean.class);
        // A missing cache entry means currencies are not shown.
        if (showCurrency == null){
            showCurrency = Boolean.FALSE;
        }
        // 获取导出顺序缓存
        String orderStr = (String) pageCache.get("orderStr",String.class);

        SalaryResultTplExportDto.Builder builder = new SalaryResultTplExportDto.Builder();
        builder.setFilters(filters).setCalTaskId(calTaskId).setGridItemInfo(gridItemInfo)
                .setTaskInfo(taskInfo).setHeaders(headers).setService(service).setPageId(pageId).setShowCurrency(showCurrency);

        String downLoadTaskId = TaskUtil.getExportTaskID();
        doExport(builder, downLoadTaskId, calPersonInfo, orderStr);
    }

    /**
     * 多线程分页导出，应对数据量大的情况
     */
    private void doExport(SalaryResultTplExportDto.Builder builder, String downLoadTaskId,
                          Map<String, String> calPersonInfo, String orderStr) {
        // 导出信息
        SalaryResultTplExportDto dto = builder.build();

        SalaryDetailResultListService service = new SalaryDetailResultListService();

        //查询导出的数据行
        QFilter[] filters = dto.getFilters();
        // Counts the calculation-person rows matching the filters; this count sizes the pages, the
        // progress figures and the position of the totals row.
        int totalElements = (int) ORM.create().count("BusinessDataServiceHelper.load", "hsas_calperson", filters);
        // Rounds up to whole pages, e.g. 250 rows with a page size of 100 give 3 pages; 0 rows
        // give 0 pages.
        int totalPages = (int) Math.ceil(totalElements * 1.0 / CalTableExportProgressConstants.PAGE_SIZE);
        // One count per page; with zero pages the latch starts at 0, so the later await returns at
        // once.
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        // 进度条无阻塞，不等返回直接开始运行
        String floatingTaskId = openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);

        Long calTaskId = dto.getCalTaskId();
        DynamicObject taskInfo = dto.getTaskInfo();
        Map<String, Map<String, Object>> gridItemInfo = dto.getGridItemInfo();
        Map<String, String> headers = dto.getHeaders();

        // 导出文件名称
        LocalDate now = LocalDate.now();
        // Month and day with two digits each, e.g. March 5 gives "0305", which is placed in the
        // file name after the task name.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = MessageFormat.format(ResManager.loadKDString("薪资明细结果表引出_{0}_{1}",
                "SalaryDetailListExportPlugin_0", MODULE_NAME), taskInfo.getString("name"), date);

        // The caller's request context is captured here and copied into every pooled thread before
        // it touches data services.
        RequestContext ctx = RequestContext.get();
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        progressInfo.setFloatingTaskId(floatingTaskId);

        // 是否显示币种的标志
        Boolean isShowCurrency = dto.getShowCurrency();

        // 总计行
        Map<String, Object> totalValMap = new HashMap<>(16);

        // The payroll group version's currency is passed to every page query.
        DynamicObject currencyObj = taskInfo.getDynamicObject("payrollgroupv.currency");
        // Shared by the header writer, every page job and the totals row; it maps column index to
        // the widest width seen.
        Map<Integer, Integer> columnWidthMap = new HashMap<>(headers.size());
        // The whole workbook build runs on a pool thread, so this method returns right after the
        // progress form is opened.
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            // 数据准备时间
            logger.info("starting export data: {}", stopWatch.toString());

            // try-with-resources closes the streaming workbook on every path, including failure.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                // A window of -1 keeps every row in memory, so pages finishing out of order can
                // still write to lower row indices and the totals row can be added last.
                sheet.setRandomAccessWindowSize(-1);
                // 导出sheet名称
                wb.setSheetName(0, fileName);

                SalaryDetailResultExportHelper helper = new SalaryDetailResultExportHelper();
                // 1.写抬头至Excel
                int rowIndex = helper.writeAbstractRows(sheet, taskInfo, columnWidthMap, 0);
                rowIndex = helper.write2ExportHead(sheet, headers, gridItemInfo, columnWidthMap, rowIndex + 1 );
                //留给第三方增加扩展信息
                rowIndex = invokeAfterBuildHead(new AfterBuildHeadEvent(sheet,taskInfo,gridItemInfo,headers,rowIndex));

                // Effectively-final copy so the page lambdas can capture the first data row.
                int currRowIndex = rowIndex;
                // The lock serializes writes to the single sheet and the shared width map; the
                // flag records whether any page failed.
                Lock lock = new ReentrantLock();
                AtomicBoolean pageFailed = new AtomicBoolean(false);
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    int currentPage = pageIndex;
                    //线程池提交异步任务
                    CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
                        // Tracks whether the lock was taken, so finally unlocks only after a
                        // successful lock.
                        boolean locked = false;
                        try {
                            RequestContext.copyAndSet(ctx);
                            // 数据
                            List<Map<String, Object>> data = service.getExportData(filters, gridItemInfo, calTaskId, calPersonInfo, isShowCurrency,currencyObj,
                                    currentPage, CalTableExportProgressConstants.PAGE_SIZE,totalValMap, orderStr);
                            // 2.写入每行数据至Excel
                            //多线程写入同一sheet，写入时加锁
                            lock.lock();
                            locked = true;
                            // The start row depends only on the page number, e.g. page 2 with page
                            // size 100 and data starting at row 8 writes from row 208, whatever
                            // the completion order.
                            helper.write2ExportContent(sheet, currentPage * CalTableExportProgressConstants.PAGE_SIZE + currRowIndex,
                                    null, null, data,headers,gridItemInfo,columnWidthMap, false);
                        } catch (Exception e) {
                            // A failure is only flagged and logged; the finally block still counts
                            // down, so the waiting thread is never left blocked by this page.
                            pageFailed.set(true);
                            SalaryDetailListExportPlugin.logger.error("CalTableExportPlugin.doExportAll.error. ", e);
                        } finally {
                            if (locked) {
                                lock.unlock();
                            }
                            // Counting down before computing progress makes this page count as
                            // done, e.g. 2 of 4 pages gives 50.0.
                            countDownLatch.countDown();
                            // A new page cache is bound to the view on each update so that the
                            // progress values can be saved from this pool thread.
                            SWCPageCache pageCache = new SWCPageCache(this.getView());
                            // getCount为剩余未导出的页
                            double percent = ((double) totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                            // 保留两位小数
                            double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();

                            // 导出的行数
                            long complete = 0;
                            // With fewer than 100 rows the full count is reported at once;
                            // otherwise finished pages times the page size, capped at the total,
                            // e.g. 3 pages of 100 for 250 rows gives 250.
                            if (totalElements < 100) {
                                complete = totalElements;
                            } else {
                                complete = (totalPages - countDownLatch.getCount()) * CalTableExportProgressConstants.PAGE_SIZE;
                                if (complete > totalElements) {
                                    complete = totalElements;
                                }
                            }

                            // Both values are keyed by the download task id so that parallel
                            // exports from one page do not overwrite each other.
                            pageCache.put(PROGRESS + downLoadTaskId, progress);
                            pageCache.put(COMPLETE + downLoadTaskId, complete);
                            // 保存缓存
                            pageCache.saveChanges();

                            // 更新后台任务进度
                            Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
                            // The background task receives the percentage truncated to an integer,
                            // e.g. 66.67 becomes 66.
                            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (int) progress, "", customData);

                            // 完成后更新状态
                            if (complete >= totalElements && !pageFailed.get()) {
                                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", customData);
                            }

                            // 更新缓存记录
                            TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int) complete, downLoadTaskId);
                        }
                    });
                }
                // Waits at most 30 minutes for every page task to count down. On timeout or a failed
                // page the total row, the column widths and the file are all skipped, and nothing is
                // reported beyond the log.
                if (countDownLatch.await(30, TimeUnit.MINUTES) && !pageFailed.get()) {
                    // 生成最后的总计行
                    //3.写入总计行至Excel
                    Map<String, Object> totalRowMap = new HashMap<>(16);
                    // The totals row shows its label in the filenumber column; the totals gathered
                    // from the page queries are copied in after it.
                    totalRowMap.put("filenumber", ResManager.loadKDString("合计",
                            "SalaryDetailResultListService_0", "swc-hsas-business"));
                    for (Map.Entry<String, Object> entry : totalValMap.entrySet()) {
                        totalRowMap.put(entry.getKey(),entry.getValue());
                    }
                    // 写入总计行
                    int beginIndex = totalElements + currRowIndex;
                    // The totals row sits right after the last data row, e.g. 250 rows starting at
                    // row 8 put it at row 258.
                    SXSSFRow contentRow = sheet.createRow(beginIndex);

                    // Column order is rebuilt from the headers and grid items, so the list index
                    // matches the column index used for widths.
                    List<Map<String, String>> headList = helper.HeadMapToListMap(headers,gridItemInfo);

                    // Styles are cached by style key, so columns that share a key reuse one
                    // CellStyle object rather than creating one per cell.
                    Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
                    for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                        SXSSFCell columnCell = contentRow.createCell(columnIndex);
                        String key = headList.get(columnIndex).get("key");
                        if (null != key) {
                            Object value = totalRowMap.get(key);
                            if (null != value) {
                                // String totals are written as text, and every other value type is
                                // written as an amount.
                                String dataType = "";
                                if (value instanceof String) {
                                    dataType = "text";
                                } else {
                                    dataType = "amount";
                                }
                                if (value != null){
                                    // A total wider than its column widens the stored width for
                                    // that column.
                                    int columnWidth = helper.getColumnWidth(String.valueOf(value));
                                    if (columnWidth > columnWidthMap.get(columnIndex)){
                                        columnWidthMap.put(columnIndex,columnWidth);
                                    }
                                }
                                helper.parseCellValue(columnCell, value, dataType);
                                //按数据类型设置单元格类型
                                columnCell.setCellType(helper.getCellType(dataType));
                                Map<String, Object> itemInfo = SalaryDetailResultExportHelper.getItemInfo(gridItemInfo, key);
                                // The sign for a column is looked up in the totals map under the
                                // key plus "_sign" and becomes part of the style key.
                                String sign = (String) totalRowMap.get(key + "_sign");
                                String cellStyleKey = helper.getCellStyleKey(itemInfo,sign);
                                CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                                if (defaultStyle == null){
                                    defaultStyle = helper.getDefaultCellStyle(itemInfo,sign,wb);
                                    cellStyleMap.put(cellStyleKey,defaultStyle);
                                }
                                columnCell.setCellStyle(defaultStyle);
                            }
                        }
                    }

                    // Applies the widest widths gathered from the header, the data pages and the
                    // totals row.
                    for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                        Integer columnWidth = columnWidthMap.get(columnIndex);
                        if (columnWidth != null){
                            sheet.setColumnWidth(columnIndex,columnWidth);
                        }
                    }

                    // 写文件并更新缓存记录
                    flushAll(headers, sheet, fileName, totalPages, stopWatch,
                            countDownLatch, downLoadTaskId, progressInfo, totalElements);
                }
            } catch (Exception e) {
                // Any exception in the build, including file writing, is only logged here; the
                // progress form and the background task get no further update.
                logger.error(e);
            }
        });
    }

    /**
     * Calls afterBuildHead for the named extension point through an HR plugin proxy wrapping the
     * default implementation, then returns the row index held in the event, which an extension may
     * have moved by adding rows.
     */
    private int invokeAfterBuildHead(AfterBuildHeadEvent arg) {
        ISalaryDetailResultExportExtPlugin iSalaryDetailResultExportPlugin = new SalaryDetailResultExportExtPlugin();
        HRPluginProxy<ISalaryDetailResultExportExtPlugin> hrPluginProxy =
                HRPlugInProxyFactory.create(iSalaryDetailResultExportPlugin, ISalaryDetailResultExportExtPlugin.class,
                        "kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin#afterBuildHead",
                        null);
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.afterBuildHead(arg);
            return null;
        });
        return arg.getCurrRowIndex();
    }

    /**
     * Widens the columns, writes the workbook to a file and records the download URL, the final
     * progress and the row count in the page cache, the background task and the task cache, then
     * stops the stopwatch and logs the elapsed time. It is called only after every page has
     * counted down.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages,
                          StopWatch stopWatch, CountDownLatch countDownLatch, String downLoadTaskId,
                          CalTableExportProgressInfo progressInfo, int totalElements) throws IOException {
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        for (int i = 0; i < headList.size();i ++){
            // Each header column is set to four times its current width, e.g. 1500 becomes 6000.
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i,columnWidth * 4);
        }
        // writeFile turns the whole workbook into a downloadable file and returns its URL.
        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Double percent;
        // Zero pages would divide by zero, so they count as 100 percent.
        if (totalPages <= 0){
            percent = (double) 100;
        }else {
            percent = ((double) totalPages - countDownLatch.getCount()) * 100 / totalPages;
        }
        // 浮动页id
        String floatingTaskId = progressInfo.getFloatingTaskId();
        // Progress is sent only when a background task id exists.
        if (!StringUtils.isEmpty(floatingTaskId)){
            Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, percent.intValue(),"", customData);
        }
        // 百分比为100时写入url
        if (percent.intValue() >= 100){
            // The URL is cached only at 100 percent, together with the final percentage and the
            // full row count.
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            // 保存缓存
            pageCache.saveChanges();
            progressInfo.setUrl(url);
            // 完成后更新状态
            if (!StringUtils.isEmpty(floatingTaskId)){
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", null);
            }
        }
        // 保留两位小数
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        // The task cache always records every row as complete, alongside the rounded percentage.
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);

        // Elapsed time covers everything from the start of the pooled task to here.
        stopWatch.stop();
        // 任务结束时间
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * Opens the modal progress form with the page id, total row count, status 0 and download task
     * id, seeds the progress values in the page cache, creates the background task, and maps the
     * download id to it. It returns the background task id used by every page job.
     */
    private String openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch, String downLoadTaskId){
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);

        String caption = ResManager.loadKDString("薪资明细结果表引出进度", "SalaryResultListExportPlugin_1",
                MODULE_NAME);
        para.setCaption(caption);

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With zero pages the form is told the export is already at 100.
        if (totalPages <= 0){
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        }else {
            // This runs before any page job is submitted, so the latch still equals totalPages and
            // both seeded values come out as 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100);
        }
        pageCache.saveChanges();

        // 后台任务扩展入参
        Map<String, Object> customData = getFloatingCustom(downLoadTaskId);
        String taskName = ResManager.loadKDString("引出 - 薪资明细结果表",
                "SalaryResultListExportPlugin_2", MODULE_NAME);
        // The background task is bound to this page id and carries the same custom data that later
        // progress reports send.
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_exportsalarydetaillist",
                taskName, true, pageId, customData);

        // floatingTaskId与downLoadTaskId对应起来放到缓存中
        cacheFloatingTaskId(downLoadTaskId, floatingTaskId);

        // The close of the progress form calls back into this plugin with the action id
        // "openExportProgressBar".
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
        return floatingTaskId;
    }

    /**
     * Loads the listed fields of a single payroll task by id; the name goes into the file name,
     * the group currency goes to the page queries, and the whole object goes to the summary rows
     * and the extension event.
     */
    public DynamicObject getTaskInfo(Long calTaskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,simplename,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.bsled,paysubjectv.name,paysubjectv.bsed,paysubjectv.bsled,payrolldate,calcount,aftercal,periodcategory,period.name,payrollgroupv.currency.amtprecision,STARTDATE,ENDDATE,payrollgroupv.currency.name,payrollgroupv.currency.number,exratedate";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};

        DynamicObject taskInfo = helper.queryOne(field, filters);
        return taskInfo;
    }

    /**
     * floatingTaskId与downLoadTaskId对应起来放到缓存中
     * */
    private void cacheFloatingTaskId(String downLoadTaskId, String floatingTaskId) {
        // Uses one app-cache region per download id to record this plugin's class name and the
        // matching background task id.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", downLoadTaskId));
        appCache.put("className", SalaryDetailListExportPlugin.class.getName());
        appCache.put("floatingTaskId", floatingTaskId);
    }

    /**
     * Builds the custom data sent with every background-task update: the download task id and the
     * localized progress caption.
     */
    private Map<String, Object> getFloatingCustom(String downLoadTaskId) {
        Map<String, Object> customData = new HashMap<>(2);
        customData.put("downLoadTaskId", downLoadTaskId);
        String caption = ResManager.loadKDString("薪资明细结果表引出进度",
                "SalaryResultListExportPlugin_1", MODULE_NAME);
        customData.put("caption", caption);
        return customData;
    }


}
