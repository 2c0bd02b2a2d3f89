/*
 * Drives the calculation-request list page: it shows requests with queue positions and status
 * counts, colors active rows, refreshes the list on each progress-bar tick, opens calculation or
 * cancellation progress dialogs from hyperlink clicks, and stops selected requests after a
 * confirmation. beforePackageData loads the helper's request list into queuingMap and
 * queueingName, which packageData then reads for each cell, so the two must run in that order.
 * Stopping takes two steps: beforeDoOperation cancels the operation and raises a confirm box, and
 * confirmCallBack does the actual cancelling when the user answers Yes. Other dialogs report back
 * through closedCallBack, which opens a salary result page using a task id kept in the page cache.
 */
package kd.swc.hsas.formplugin.web.cal.calrequest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalRequestVO;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

/**
 * Registers itself as the progress listener so that the page's progress bar also serves as a
 * periodic refresh timer for the list.
 */
public class CalRequestList extends SWCDataBaseList implements ProgresssListener
{

    /**
     * Operation key of the stop button; it is also the confirm-box callback id, so confirmCallBack
     * can pick out the answer to this box.
     */
    private static final String DONOTHING_STOP = "donothing_stop";
    /**
     * Operation key handled in afterDoOperation to open the calculation report of the focused
     * request.
     */
    public static final String DONOTHING_VIEWCALRECORD = "donothing_viewcalrecord";
    /**
     * Maps request id to request snapshot. It is rebuilt in each beforePackageData and read by
     * packageData, and it stays null until the first packaging pass.
     */
    private Map<Long, CalRequestVO> queuingMap;
    /**
     * Localized display text of the queuing status, taken from the runstatus combo field so that
     * queue positions read like the other status values.
     */
    private String queueingName;

    private static final String KEY_QUEUELABEL = "queuelabel";
    private static final String KEY_CALLABEL = "callabel";
    /**
     * Field key of the run status; the default filter, the cell styling, the cell formatting and
     * the hyperlink handling all key off it.
     */
    private static final String KEY_RUNSTATUS = "runstatus";
    private static final String KEY_BATCHNUM = "batchnum";


    @Override
    public void initialize() {
        super.initialize();
        // The bar is looked up by key and the null check skips registration when it is absent;
        // without the listener, onProgress never fires.
        ProgressBar refreshProgressBar = this.getControl("progressbarap");
        if (refreshProgressBar != null) {
            refreshProgressBar.addProgressListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar refreshProgressBar = this.getControl("progressbarap");
        if (refreshProgressBar != null) {
            // Starting the bar after binding begins the ticks that make onProgress refresh the
            // list.
            refreshProgressBar.start();
        }
    }

    /*
     * 过滤器初始化事件，查询默认排队中和正在处理中的数据
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args)
    {
        // Only the common filter on runstatus is changed. By default the list opens on requests
        // that are queuing or being processed, so finished and stopped ones stay hidden until the
        // user widens the filter.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns)
        {
            if (SWCStringUtils.equals(KEY_RUNSTATUS, commonFilterColumn.getFieldName()))
            {
                commonFilterColumn.setDefaultValues(new Object[] {"queuing", "doing"});
            }
        }
    }

    /**
     * beforeCreateListDataProvider 添加单元格颜色
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each fetched page of rows also pushes cell colors to
        // the grid; the rows themselves are returned unchanged.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                List<CellStyle> cellStyles = new ArrayList<>(rows.size());
                // If the query did not select runstatus there is nothing to color, so the page is
                // returned without touching the grid's styles.
                DynamicProperty runStatusProperty = rows.getDynamicObjectType().getProperty(KEY_RUNSTATUS);
                if (runStatusProperty == null) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    String runstatus = row.getString(KEY_RUNSTATUS);
                    // Stopped and finished requests keep the default color; billListHyperLinkClick
                    // also ignores clicks on requests in these states.
                    if (SWCStringUtils.equals(runstatus, CalRequestStatusEnum.STOPPED.getCode()) || SWCStringUtils.equals(runstatus, CalRequestStatusEnum.FINISHED.getCode())){
                        continue;
                    }
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey(KEY_RUNSTATUS);
                    // Converts the 1-based fseq into the 0-based grid row. For example, fseq 1
                    // gives row 0.
                    cellStyle.setRow(row.getInt("fseq") - 1);
                    cellStyle.setForeColor("#4E8FDB");
                    // Runstatus and batchnum get the same color, which marks the two columns whose
                    // hyperlinks open progress dialogs.
                    CellStyle cellStyle1 = new CellStyle();
                    cellStyle1.setFieldKey(KEY_BATCHNUM);
                    cellStyle1.setRow(row.getInt("fseq") - 1);
                    cellStyle1.setForeColor("#4E8FDB");
                    cellStyles.add(cellStyle);
                    cellStyles.add(cellStyle1);
                }
                // Styles are set once per fetched page on the grid control with the fixed key
                // billlistap.
                BillList billList = CalRequestList.this.getView().getControl("billlistap");
                billList.setCellStyle(cellStyles);

                return rows;
            }
        });
    }

    /**
     * 设置队列序号
     * @param e
     */
    public void beforePackageData(BeforePackageDataEvent e){
        // The helper's list feeds both the per-row lookup used by packageData and the status
        // counts shown in the two labels.
        List<CalRequestVO> requestVOS = CalRequestHelper.loadAllRequestWithOrder();

        // Keyed by request id. If the helper returns the same id twice, the first entry wins and
        // toMap does not throw.
        queuingMap = requestVOS.stream().collect(Collectors.toMap(CalRequestVO::getFid, o -> o, (x, y) -> x));

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_calrequest");
        // Reads the combo item's display name for the queuing code from entity metadata, so the
        // queue text follows the configured wording.
        ComboProp runstatusfiled = (ComboProp)dataEntityType.getProperty(KEY_RUNSTATUS);
        this.queueingName = runstatusfiled.getItemByName(CalRequestStatusEnum.QUEUING.getCode());

        // 排队中和计算中的请求数量
        Map<String, Long> statusCount = requestVOS.stream()
                .collect(Collectors
                        .groupingBy(CalRequestVO::getRunStatus,Collectors.counting()));
        // groupingBy creates keys only for statuses that occur, so a missing status yields null,
        // which is turned into zero below. For example, two queuing requests and no doing requests
        // give queueCount 2 and calCount 0.
        Long queueCount = statusCount.get(CalRequestStatusEnum.QUEUING.getCode());
        Long calCount = statusCount.get(CalRequestStatusEnum.DOING.getCode());
        if (queueCount == null){
            queueCount = 0L;
        }
        if (calCount == null){
            calCount = 0L;
        }
        // Both labels are rewritten on each packaging pass, so their counts follow the latest
        // helper result.
        Label queuelabel = (Label) this.getControl(KEY_QUEUELABEL);
        queuelabel.setText(ResManager.loadKDString("排队中的请求：{0}",
            "CalRequestList_0",
                            "swc-hsas-formplugin", queueCount));
        Label callabel = (Label) this.getControl(KEY_CALLABEL);
        callabel.setText(ResManager.loadKDString("正在处理中：{0}",
            "CalRequestList_1",
                            "swc-hsas-formplugin", calCount));
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = e.getRowData();
        // Only the runstatus column is reformatted; every other column keeps its default text.
        switch (fieldKey) {
            case KEY_RUNSTATUS : {
                long id = rowData.getLong("id");
                // Depends on queuingMap having been filled by beforePackageData; a row whose id is
                // not in it keeps its default formatted value.
                CalRequestVO requestVO = queuingMap.get(id);
                if (requestVO != null && SWCStringUtils.equals(requestVO.getRunStatus(), CalRequestStatusEnum.QUEUING.getCode())){
                    // Queued requests show their position. For example, order 3 gives the queuing
                    // display name followed by -3.
                    e.setFormatValue(this.queueingName + '-' + requestVO.getOrder());
                } else if (requestVO != null) {
                    // Any other request found in the map shows its status code as returned by the
                    // helper.
                    e.setFormatValue(requestVO.getRunStatus());
                }
                break;
            }
        }
    }

    /**
     * hyperlinkClick事件
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        // Cancels the platform's default hyperlink handling; the code below decides which dialog
        // opens instead.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");

        // The focused row is the clicked one, and its record is read fresh from the store rather
        // than taken from the list row.
        Long focusRowPkId = (Long) billList.getFocusRowPkId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject request = helper.queryOne(focusRowPkId);

        ((ListView) this.getView()).refresh();

        // The list has already been refreshed by this point, so if the request was deleted the
        // user sees current data next to the error.
        if (request == null){
            String errorTips = ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "CalRequestList_12",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        long calRecordId = request.getLong("calrecord.id");
        long calTaskId = request.getLong("caltask.id");
        String runStatus = request.getString("runstatus");
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        // The calculation record supplies the start time passed to the progress dialogs.
        DynamicObject record = recordHelper.queryOne(calRecordId);
        String  type = request.getString("type");
        // Clicks on finished or stopped requests do nothing, which matches the rows the data
        // provider leaves uncolored.
        if (SWCStringUtils.equals(runStatus, CalRequestStatusEnum.FINISHED.getCode()) || SWCStringUtils.equals(runStatus, CalRequestStatusEnum.STOPPED.getCode())){
            return;
        }
        switch (fieldName){
            case KEY_RUNSTATUS : {
                // Type cal opens the calculation progress; any other type goes to the cancel
                // progress.
                if (SWCStringUtils.equals(type, "cal")){
                    showCalProgress(request, calRecordId, calTaskId, record);
                } else {
                    showCancelProgress(request, calRecordId, calTaskId, record);
                }
                break;
            }
            // 批次号 根据批次下的请求数量显示不同的进度
            case KEY_BATCHNUM : {
                String batchnum = request.getString("batchnum");
                // The number of requests in the batch picks the dialog. For example, a count of 1
                // on a cal request opens showCalProgress for that request, while a count of 3
                // opens the batch-wide progress read from the app cache.
                int batch = CalRequestHelper.getCalRequestCountByBatchNum(batchnum);
                if (SWCStringUtils.equals(type, "cal")){
                    if (batch == 1){
                        showCalProgress(request, calRecordId, calTaskId, record);
                    } else {
                        showCalTaskProgress(batchnum);
                    }
                } else {
                    if (batch == 1){
                        showCancelProgress(request, calRecordId, calTaskId, record);
                    } else {
                        showCancelTaskProgress(batchnum);
                    }
                }
                break;
            }
        }
    }

    /**
     * 显示终止流程的进度条
     * @param request
     * @param calRecordId
     * @param calTaskId
     * @param record
     */
    private void showCancelProgress(DynamicObject request, long calRecordId, long calTaskId, DynamicObject record) {
        // Opens the cancel progress form modally. cancelCount is the request's count and startTime
        // comes from the calculation record, so this method needs a non-null record.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameterMap = new HashMap<>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", calRecordId);
        parameterMap.put("cancelCount", request.getInt("count"));
        parameterMap.put("startTime", record.getDate("starttime"));
        parameterMap.put("calTaskName", request.getString("caltask.name"));
        showParameter.setCustomParams(parameterMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 批次号下有多个请求时，获取批次号下的所有请求参数显示在进度条中
     * @param batchnum
     */
    private void showCalTaskProgress(String batchnum) {
        // The batch's parameters are looked up in an app cache keyed by the batch number; if the
        // entry is gone, the click does nothing.
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format("cal_request_param_%s", batchnum));
        Map<String, Object> calRequestParams = (Map)calRequestCache.get("cal_param", Map.class);
        if (calRequestParams == null ){
            return;
        }
        // cacheUUID names a second cache that holds the calculation parameter list, and traceId is
        // passed on to the progress page.
        String cacheUUID = (String) calRequestParams.get("cacheUUID");
        String traceId = (String) calRequestParams.get("traceId");
        ISWCAppCache calParamCache = SWCAppCache.get(String.format("swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> calParamList = (List)calParamCache.get("cal_param", List.class);
        // Without the parameter list, the progress form opens modally with just the cache key, the
        // trace id and this page's id; otherwise the helper builds the page from the list.
        if (calParamList == null){
            FormShowParameter showParameter = CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caltaskcalprocess");
            showParameter.setCustomParam("cacheUUID", cacheUUID);
            showParameter.setCustomParam("traceId", traceId);
            showParameter.setCustomParam("rootPageId", getView().getPageId());

            this.getView().showForm(showParameter);
        } else {
            this.getView().showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_caltaskcalprocess", calParamList, traceId, this.getView().getPageId()));
        }

    }

    /**
     * 批次号下有多个请求时，获取批次号下的所有请求参数显示在进度条中
     * @param batchnum
     */
    private void showCancelTaskProgress(String batchnum) {
        // Uses the same batch cache as showCalTaskProgress, but the cancellation rows sit directly
        // under data rather than behind a second cache key; a missing entry means no dialog.
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format("cal_request_param_%s", batchnum));
        Map<String, Object> calRequestParams = (Map)calRequestCache.get("cal_param", Map.class);
        if (calRequestParams == null ){
            return;
        }
        List<Map<String, Object>> data = (List) calRequestParams.get("data");
        String traceId = (String) calRequestParams.get("traceId");

        this.getView().showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_cancelcalprocess", data, traceId, this.getView().getPageId()));
    }

    /**
     * 显示计算流程的进度条
     * @param request
     * @param calRecordId
     * @param calTaskId
     * @param record
     */
    private void showCalProgress(DynamicObject request, long calRecordId, long calTaskId, DynamicObject record) {
        // calTimes is the number of calculation records of this task with optype 1, counted before
        // the dialog opens.
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("optype", "=", "1");

        int count = recordHelper.count(new QFilter[]{filter});

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calRecordId", calRecordId);
        // The calculation type sent to the dialog is always preTaxCal, whatever the request.
        showParameter.setCustomParam("calType", "preTaxCal");
        showParameter.setCustomParam("calCount", request.getInt("count"));
        showParameter.setCustomParam("calTimes", count);
        showParameter.setCustomParam("calTaskName", request.getString("caltask.name"));
        showParameter.setCustomParam("starttime", record.getDate("starttime"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Runs only for the stop confirm box, and only when the user pressed the Yes button, which
        // beforeDoOperation captions as continue.
        if (SWCStringUtils.equals(DONOTHING_STOP, callBackId) && MessageBoxResult.Yes.equals(result)) {

            // Permission is checked after the user confirms, and a denial returns before any
            // request is touched.
            if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calrequest", "03LUYX=W8VW7")) {
                this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(
                        ResManager.loadKDString("计算请求",
                        "CalRequestList_13",
                                "swc-hsas-formplugin", new Object[0]),
                        ResManager.loadKDString("终止",
                        "CalRequestList_14",
                                "swc-hsas-formplugin", new Object[0])));
                return;
            }

            IListView view = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            SWCDataServiceHelper requestHelper = new SWCDataServiceHelper("hsas_calrequest");
            QFilter filter = new QFilter("id", "in", primaryKeyValues);
            // Requests are read again by the selected ids, so their stored status, not the status
            // shown in the list, decides whether they can be stopped.
            DynamicObjectCollection requestList = requestHelper.queryOriginalCollection("id,runstatus,caltask.id,number,calrecord.id,type", new QFilter[]{filter});
            CalTableCalService calService = new CalTableCalService();
            // Holds one failure message per request; successCount counts requests whose cancelCal
            // returned an empty or null map.
            Map<DynamicObject, String> failMap = new HashMap(requestList.size());
            Map<String, String> resultMap = null;
            int successCount = 0;
            String errorLevel = null;
            for (DynamicObject request : requestList) {
                // Only cal-type requests that are neither finished nor stopped are cancelled;
                // every other request is recorded as a failure with a fixed message.
                if (!SWCStringUtils.equals(CalRequestStatusEnum.FINISHED.getCode(), request.getString("runstatus")) && !SWCStringUtils.equals(CalRequestStatusEnum.STOPPED.getCode(), request.getString("runstatus")) && SWCStringUtils.equals(request.getString("type"), "cal")) {
                    try {
                        resultMap = calService.cancelCal(request.getLong("calrecord.id"), request.getLong("caltask.id"));
                        // A non-empty result map means cancelCal refused. Its msg is recorded and
                        // its level kept, and errorLevel holds only the level of the last such
                        // refusal.
                        if (resultMap != null && resultMap.size() > 0) {
                            failMap.put(request, resultMap.get("msg"));
                            errorLevel = (String) resultMap.get("level");
                        } else {
                            SWCLogServiceHelper.addSuccessMsg(this.getView(),
                                    ResManager.loadKDString("终止",
                                    "CalRequestList_6",
                                            "swc-hsas-formplugin", new Object[0]));
                            successCount++;
                        }
                    } catch (Exception e) {
                        failMap.put(request, e.getMessage());
                    }
                } else {
                    failMap.put(request, ResManager.loadKDString(
                            "只能对排队中、正在处理的计算类型的请求数据进行终止。",
                            "CalRequestList_5",
                                    "swc-hsas-formplugin", new Object[0]));
                }
            }
            // With one selected request the outcome is shown as a notification. With several, full
            // success gets a notification and refresh, and any failure opens a result form
            // instead.
            if (requestList.size() == 1) {
                if (failMap.size() == 0) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("正在后台进行终止操作，请稍后（对于同一个计算请求5分钟内仅允许终止一次）。",
                            "CalRequestList_2",
                                    "swc-hsas-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                } else {
                    SWCLogServiceHelper.addLog(this.getView(),
                            ResManager.loadKDString("终止",
                            "CalRequestList_6",
                                    "swc-hsas-formplugin", new Object[0]), (String) failMap.get(requestList.get(0)));
                    // A warning level returned by cancelCal shows a tip instead of an error.
                    if (SWCStringUtils.equals(errorLevel, String.valueOf(ErrorLevel.Warning.getValue()))) {
                        this.getView().showTipNotification(failMap.get(requestList.get(0)));
                    } else {
                        this.getView().showErrorNotification(failMap.get(requestList.get(0)));
                    }
                }
            } else if (failMap.size() == 0) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("正在后台进行终止操作，请稍后（对于同一个计算请求5分钟内仅允许终止一次）。",
                        "CalRequestList_2",
                                "swc-hsas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } else {
                String operateName = ResManager.loadKDString("操作结果",
                        "CalRequestList_3",
                                "swc-hsas-formplugin", new Object[0]);
                // For example, three selected requests with one already stopped and two cancelled
                // give a title reporting 2 successes and 1 failure.
                String title = MessageFormat.format(
                        ResManager.loadKDString("本次终止计算操作成功{0}条，失败{1}条。",
                        "CalRequestList_4",
                                "swc-hsas-formplugin", new Object[0]), successCount, failMap.size());
                // Each failure line is the request number plus its message, which the result form
                // lists.
                List<String> failList = (List) failMap.entrySet().stream().map((o) -> {
                    return ((DynamicObject) o.getKey()).getString("number") + "：" + (String) o.getValue();
                }).collect(Collectors.toList());
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
                // Each failure line is also written to the operation log.
                Iterator msg = failList.iterator();
                while (msg.hasNext()) {
                    String msg1 = (String) msg.next();
                    SWCLogServiceHelper.addLog(this.getView(),
                            ResManager.loadKDString("终止",
                            "CalRequestList_6",
                                    "swc-hsas-formplugin", new Object[0]), msg1);
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Intercepts the stop operation: the operation itself is cancelled and a confirm box is
        // shown, and its answer arrives in confirmCallBack under the DONOTHING_STOP id.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case DONOTHING_STOP:
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DONOTHING_STOP, this);
                // Button captions are set by result value, so Cancel and Yes get localized cancel
                // and continue texts.
                Map<Integer, String> btnNameMap = new HashMap<>();
                btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("取消",
                        "CalRequestList_9",
                                "swc-hsas-formplugin", new Object[0]));
                btnNameMap.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("继续",
                        "CalRequestList_10",
                                "swc-hsas-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("终止计算将停止当前计算，并回滚本次计算的所有核算记录，确定是否继续吗？",
                        "CalRequestList_8",
                                "swc-hsas-formplugin", new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMap);
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            // Opens the calculation report of the focused request in a new main tab, keyed by the
            // request's calculation record id.
            case DONOTHING_VIEWCALRECORD:
                Long focusRowPkId = (Long) this.getFocusRowPkId();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
                DynamicObject request = helper.queryOne(focusRowPkId);
                // A request that no longer exists gets an error notification instead of a report.
                if (request == null){
                    String errorTips = ResManager.loadKDString("数据已不存在，请刷新页面。",
                            "CalRequestList_12",
                            "swc-hsas-formplugin", new Object[0]);
                    this.getView().showErrorNotification(errorTips);
                    return;
                }

                long calRecordId = request.getLong("calrecord.id");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_calreport");
                showParameter.setCaption(ResManager.loadKDString("计算报告",
                        "CalRequestList_7",
                        "swc-hsas-formplugin", new Object[0]));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("calReportId", calRecordId);
                this.parentViewShow(showParameter);
        }
    }

    private void parentViewShow(FormShowParameter showParameter) {
        // When the list has a parent view, the form is shown there and the parent view is then
        // handed to sendFormAction; a list without a parent shows the form itself.
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null) {
            parentView.showForm(showParameter);
            this.getView().sendFormAction(parentView);
        }else{
            this.getView().showForm(showParameter);
        }
    }
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each tick of the progress bar started in afterBindData reloads the list, so status
        // changes of running requests appear without any user action.
        IListView view = (IListView)this.getView();
        view.refresh();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the closecaldetailpage callback is handled; other closed dialogs need nothing here.
        switch (actionId){
            case "closecaldetailpage":
                openSalaryResultPage(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    private void openSalaryResultPage(ClosedCallBackEvent event){
        // The closed dialog returns selected rows, and the first row's primary key is used as the
        // result template id; an empty return opens nothing.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        if (!SWCObjectUtils.isEmpty(returnData)){
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();

            // The task id comes from the page cache; without it no page opens and no message is
            // shown.
            Long calTaskId = getCalTaskId();
            if(calTaskId == null) {
                return;
            }
            FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId,calTaskId,this.getView().getPageId());
            // A null parameter from the helper is reported to the user as the task possibly having
            // been deleted.
            if(formShowParameter==null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。","CalPersonF7List_1","swc-hsas-formplugin",new Object[0]));
                return;
            }
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * 获取缓存中的核算任务
     * @return
     */
    private Long getCalTaskId(){
        // Reads the entry stored under this page's id followed by _cacheCalTaskId, which is null
        // when nothing was cached for the page.
        SWCPageCache pageChche = new SWCPageCache(this.getView());
        Long calTaskId = (Long) pageChche.get(this.getView().getPageId() +"_cacheCalTaskId",Long.class);
        return calTaskId;
    }
}
