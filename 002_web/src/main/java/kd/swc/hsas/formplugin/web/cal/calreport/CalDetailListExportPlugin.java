/*
 * Exports the calculation detail rows of this list once the donothing_export operation succeeds.
 * The selected rows' primary keys and the list's scheme, fast and custom filter values become one
 * QFilter. That filter is tied to the record passed in as recordId and narrowed further by the
 * page type. It is counted to get a page count at 100 rows per page and a CountDownLatch of the
 * same count. A modal progress form then opens with its starting values put in the page cache
 * under the task id, and CalDetailExportHelper runs the paged export with the latch, the view and
 * the request context.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.calreport.helper.CalDetailExportHelper;
import kd.swc.hsas.business.cal.calreport.helper.CalDetailFilterParser;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalDetailListExportPlugin extends AbstractListPlugin {

    /**
     * Operation key that afterDoOperation waits for before starting the export.
     */
    private static final String EXPORT = "donothing_export";
    /**
     * Rows per export page; startExport derives both the page count and the latch count from it.
     */
    public static final Integer PAGE_SIZE = 100;
    /**
     * Page-cache key prefixes; the export task id is appended so each export gets its own progress
     * entries.
     */
    private static final String PROGRESS = "progress";
    private static final String COMPLETE = "complete";
    private static final String MODULE_NAME = "swc-hsas-formplugin";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing result is treated as nothing to do, so no export starts.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess() && EXPORT.equals(opKey)) {
            doExport();
        }
    }

    private void doExport() {

        // A BillList is built with the list's key, entity and view so that getSelectedRows reads
        // the current selection of this list view.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_caldetail");
        ListView listView = (ListView)this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] selectRows = new long[size];
        for (int i = 0; i < size; i++) {
            // Primary keys are cast to Long. An empty selection leaves the array empty, and the
            // export then covers every row the filters match.
            selectRows[i] = (Long)selectedRows.get(i).getPrimaryKeyValue();
        }
        // 查询参数
        QFilter[] filters = this.getQueryFilters(selectRows);
        // 构建导出builder
        CalDetailExportHelper helper = new CalDetailExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);
        // The same task id is shared by the progress form, its cache keys and the helper, so they
        // all refer to one export.
        String downLoadTaskId = TaskUtil.getExportTaskID();
        startExport(builder, downLoadTaskId, helper);
    }

    /**
     * 执行数据的导出
     *
     * @param builder 要导出的数据Builder
     */
    public void startExport(CalDetailExportDto.Builder builder, String downLoadTaskId,CalDetailExportHelper helper ) {

        CalDetailExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();
        // Counts the rows the filters match; this total drives the page count and the count shown
        // on the progress form.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load","hsas_caldetail", filters);
        // Ceiling division: 250 rows give 2.5, rounded up to 3 pages. 0 rows give 0 pages and a
        // latch that is already at zero.
        int totalPages = (int)Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        // The progress form is opened before the helper starts, while the latch still holds its
        // full count.
        openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
        Map<String, String> headers = dto.getHeaders();

        // 设置导出文件名称：核算记录详细表引出_月日
        LocalDate now = LocalDate.now();
        // Month and day are each zero-padded to two digits, so 7 March gives the suffix 0307.
        String date = String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
        String fileName = String.format(
                ResManager.loadKDString("核算记录详细表引出_%s", "CalDetailListExportPlugin_0", MODULE_NAME), date);
        // The request context is taken on this thread and handed to the helper along with the
        // latch sized to totalPages.
        RequestContext ctx = RequestContext.get();

        helper.mutiThreadExport(ctx, fileName, headers,
                totalPages , filters, countDownLatch, this.getView(),
                totalElements, downLoadTaskId);

    }

    /**
     * 打开引出进度页面
     */
    private void openExportProgressBar(int totalCount, int totalPages, CountDownLatch countDownLatch, String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status",  0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg",
                ResManager.loadKDString("共选中%s条数据", "CalDetailListExportPlugin_2", MODULE_NAME, new Object[0]));
        // 下载进度条
        para.setCaption(ResManager.loadKDString("引出进度", "CalDetailListExportPlugin_1", MODULE_NAME, new Object[0]));
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 当无数据时
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // The latch was just created with count totalPages, so both values are 0 here, e.g. (3
            // - 3) / 3 = 0 and (3 - 3) * 100 = 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100L);
        }
        // Commits the cache entries put above.
        pageCache.saveChanges();

        // When the progress form closes, this callback returns the action id openExportProgressBar
        // to this plugin.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }
    /**
     * 获取查询数据参数,参考SetFilterEvent事件
     */
    protected QFilter[] getQueryFilters(long[] selectRows) {
        // 解析过滤条件，处理并返回
        CalDetailFilterParser parser = new CalDetailFilterParser();
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        // Reads the filter values cached in the list's filter container, grouped as scheme, fast
        // and custom filters.
        Map<String, List<Map<String, List<Object>>>> filterValues =
                filterContainer.getCachedFilterValues().createMapFilterValues();

        // Each group defaults to an empty list, so an absent group is parsed as no condition
        // instead of passing null to the parser.
        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();//tab条件
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();//快速条件
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();//高级条件

        if(filterValues.get("schemefilter") != null){
            // The raw List cast converts the stored value to the generic list type the parser
            // takes.
            schemeFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("schemefilter");//tab条件
        }
        if(filterValues.get("fastfilter") != null){
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");//快速条件
        }
        if(filterValues.get("customfilter") != null){
            customFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("customfilter");//高级条件
        }
        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);
        // 核算记录id
        Long recordId = (Long) this.getView().getFormShowParameter().getCustomParam("recordId");
        QFilter filter = new QFilter("record.id", "=", recordId);
        // Parsed conditions are ANDed onto the record filter in the order fast, custom, scheme.
        filter = margeFilter(filter, fFilter);
        filter = margeFilter(filter, cFilter);
        filter = margeFilter(filter, sFilter);
        // 校验状态
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        if(SWCStringUtils.equals(pageType, "success")){
            QFilter statusFilter = new QFilter("calstatus", QCP.equals, CalStatusEnum.SUCCESS.getCode());
            filter.and(statusFilter);
        }
        else if(SWCStringUtils.equals(pageType, "fail")){
            QFilter statusFilter = new QFilter("calstatus", QCP.equals, CalStatusEnum.FAIL.getCode());
            filter.and(statusFilter);
        }
        else if(SWCStringUtils.equals(pageType, "viewPerson")){
            // 错误模块
            String failType = (String)this.getView().getFormShowParameter().getCustomParam("failType");
            if(SWCStringUtils.isNotEmpty(failType)){
                QFilter failTypeFilter = new QFilter("failtype", QCP.equals, failType);
                filter.and(failTypeFilter);
            }
            // 错误项
            String errorElement = (String)this.getView().getFormShowParameter().getCustomParam("errorElement");
            if(SWCStringUtils.isNotEmpty(errorElement)){
                QFilter errorElementFilter = new QFilter("errorelement", QCP.equals, errorElement);
                filter.and(errorElementFilter);
            }
            // 错误原因
            String failReason = (String)this.getView().getFormShowParameter().getCustomParam("failReason");
            if(SWCStringUtils.isNotEmpty(failReason)){
                QFilter failReasonFilter = new QFilter("failmsg", QCP.equals, failReason);
                filter.and(failReasonFilter);
            }
        }
        // 判断是否有选中行
        if(selectRows != null && selectRows.length > 0){
            filter.and("id", QCP.in, selectRows);
        }
        // All conditions are folded into a single QFilter, returned as a one-element array.
        QFilter[] filters = new QFilter[] { filter };
        return filters;
    }

    /**
     * ANDs each element of filters onto filter in order. A null array returns filter unchanged,
     * and a null filter takes the first element as its start, e.g. null with [a, b] gives a and b.
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        if (filters == null) {
            return filter;
        }
        for (QFilter qFilter : filters) {
            if (filter == null) {
                filter = qFilter;
            } else {
                filter = filter.and(qFilter);
            }
        }
        return filter;
    }


}
