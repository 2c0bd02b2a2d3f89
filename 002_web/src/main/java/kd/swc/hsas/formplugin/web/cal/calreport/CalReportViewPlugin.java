/*
 * Backs the calculation report view form: it takes the report id from the calReportId custom
 * parameter, reloads that report whenever it needs it, and fills the header labels and a grid of
 * grouped failure rows before data binding. Clicks on the tool-version and count labels, and the
 * operations on the failure grid, open other forms: the version list, the detail person list
 * filtered by report and failure, and the salary detail result page reached through a pay-group
 * template. Exporting a failure row counts the matching detail records and opens a modal progress
 * form seeded through the page cache. It then hands the page count, a latch and the request
 * context to a multi-threaded export helper.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.CalRecordViewHelper;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.calreport.helper.CalDetailExportHelper;
import kd.swc.hsas.business.cal.calreport.utils.CalReportDateUtil;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salaryresultlist.helper.HSASCalResultListHelper;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * Edit-form plugin whose handlers each fetch the report again through getCalReportInfo rather than
 * holding it in a field.
 */
public class CalReportViewPlugin extends SWCDataBaseEdit {

    /**
     * 计算任务编号
     */
    private static final String CAL_TASK_NUMBER_LABEL = "caltasknumber";

    /**
     * 操作类型
     */
    private static final String OPERATE_TYPE_LABEL = "operatetype";

    /**
     * 计算总数
     */
    private static final String TOTAL_COUNT_LABEL = "totalcount";

    /**
     * 成功数
     */
    private static final String SUCCESS_COUNT_LABEL = "successcount";

    /**
     * 失败数
     */
    private static final String FAIL_COUNT_LABEL = "failcount";

    /**
     * 核算任务名称
     */
    private static final String CAL_TASK_NAME_LABEL = "caltaskname";

    /**
     * 薪资项数
     */
    private static final String SALARY_ITEM_COUNT = "itemcount";

    /**
     * 回滚
     */
    private static final String ROLL_BACK_LABEL = "rollbacklabel";

    /**
     * 核算工具版本
     */
    private static final String CAL_TOOL_VERSION = "caltoolversion";

    /**
     * 创建人
     */
    private static final String CREATOR_NAME_LABEL = "createname";

    /**
     * 核算用时
     */
    private static final String CAL_USE_TIME = "calusetime";

    /**
     * 核算开始时间
     */
    private static final String CAL_START_TIME = "calstarttime";

    /**
     * 核算结束时间
     */
    private static final String CAL_END_TIME = "calendtime";

    /**
     * 失败信息分录实体
     */
    private static final String CAL_FAIL_ENTRY_ENTITY = "entryentity";

    /**
     * 薪资核算组版本Id
     */
    private static final String PAYROLL_GROUP_VID = "payRollGroupVid";

    /**
     * Operation key on the failure grid that afterDoOperation routes to the detail export.
     */
    private static final String ENTRY_EXPORT_DATA = "donothing_exportdata";

    /**
     * Rows per export page; startExport divides the detail count by it, rounding up, to size both
     * the latch and the page count given to the export helper.
     */
    public static final Integer PAGE_SIZE = 100;

    /**
     * Page-cache key prefix; openExportProgressBar appends the download task id, so each export
     * gets its own progress and completion entries.
     */
    private static final String PROGRESS = "progress";

    private static final String COMPLETE = "complete";

    /**
     * Resource module passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String MODULE_NAME = "swc-hsas-formplugin";

    /**
     * Makes four labels clickable with this plugin as listener, so click can route by control key;
     * each control is cast to Label, so these keys must name label controls on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label textEdit = (Label) this.getView().getControl(CAL_TOOL_VERSION);
        textEdit.addClickListener(this);

        Label totalLabel = (Label) this.getView().getControl(TOTAL_COUNT_LABEL);
        totalLabel.addClickListener(this);

        Label successLabel = (Label) this.getView().getControl(SUCCESS_COUNT_LABEL);
        successLabel.addClickListener(this);

        Label failLabel = (Label) this.getView().getControl(FAIL_COUNT_LABEL);
        failLabel.addClickListener(this);
    }

    /**
     * Labels and failure rows are filled before binding, so the first render already shows the
     * report.
     */
    @Override
    public void beforeBindData(EventObject e) {
        loadBaseData();
    }

    private void loadBaseData() {
        // Returns early, leaving the labels as designed and the grid empty, when the form has no
        // calReportId or the lookup yields no record.
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        // 编号
        String calTaskNumber = calReportInfo.getString("caltask.number");
        modifyLabelValue(CAL_TASK_NUMBER_LABEL, calTaskNumber);

        // 操作类型
        String optType = calReportInfo.getString("optype");
        String optName = "";
        // Maps optype codes 1 to 4 to localized operation names; any other code is shown as its
        // raw value.
        if (SWCStringUtils.equals(optType, "1")) {
            optName = ResManager.loadKDString("计算", "CalReportViewPlugin_0", MODULE_NAME, new Object[0]);
        } else if (SWCStringUtils.equals(optType, "2")) {
            optName = ResManager.loadKDString("计算回滚", "CalReportViewPlugin_1", MODULE_NAME, new Object[0]);
        } else if (SWCStringUtils.equals(optType, "3")) {
            optName = ResManager.loadKDString("计算税前", "CalReportViewPlugin_2", MODULE_NAME, new Object[0]);
        } else if (SWCStringUtils.equals(optType, "4")) {
            optName = ResManager.loadKDString("计算税后", "CalReportViewPlugin_3", MODULE_NAME, new Object[0]);
        } else {
            optName = optType;
        }
        // Written to a model field, unlike the other header values, which go straight onto label
        // text.
        this.getModel().setValue(OPERATE_TYPE_LABEL, optName);

        // 如果当前为计算操作，且服务端标记该记录被终止了，那么回滚字段显示已回滚
        String calStatus = calReportInfo.getString("calstatus");
        // Only optype 1 with calstatus 3 overwrites the rollback label; in every other case it
        // keeps its designed text.
        if (SWCStringUtils.equals(optType, "1")
            && SWCStringUtils.equals(calStatus, "3")) {
            String msg = ResManager.loadKDString("计算被终止，已进行回滚，共回滚", "CalReportViewPlugin_19", MODULE_NAME,
                new Object[0]);
            modifyLabelValue(ROLL_BACK_LABEL, msg);
        }

        // 总数
        int totalCount = calReportInfo.getInt("totalcount");
        modifyLabelValue(TOTAL_COUNT_LABEL, String.valueOf(totalCount));

        // 成功数
        int successCount = calReportInfo.getInt("sucesscount");
        // The source field is spelled sucesscount, which differs from the label key successcount.
        modifyLabelValue(SUCCESS_COUNT_LABEL, String.valueOf(successCount));

        // 失败数
        int failCount = calReportInfo.getInt("failcount");
        modifyLabelValue(FAIL_COUNT_LABEL, String.valueOf(failCount));

        // 核算任务名称
        OrmLocaleValue localName = (OrmLocaleValue) calReportInfo.get("caltask.name");
        modifyLabelValue(CAL_TASK_NAME_LABEL, localName.getLocaleValue());

        // 薪资项数
        int salaryItemCount = calReportInfo.getInt("salaryitemcount");
        modifyLabelValue(SALARY_ITEM_COUNT, String.valueOf(salaryItemCount));

        // 核算工具版本
        String calVersionNo = calReportInfo.getString("calversionno");
        modifyLabelValue(CAL_TOOL_VERSION, calVersionNo);
        // Also stored in the model so that click can read the version number back without
        // reloading the report.
        this.getModel().setValue("calversionno", calVersionNo);

        // 创建人
        OrmLocaleValue creatorName = (OrmLocaleValue) calReportInfo.get("creator.name");
        // The creator may be absent; in that case the label keeps its designed text.
        if (creatorName != null) {
            modifyLabelValue(CREATOR_NAME_LABEL, creatorName.getLocaleValue());
        }

        // 核算用时
        Date calStartTime = calReportInfo.getDate("starttime");
        Date calEndTime = calReportInfo.getDate("endtime");

        // Elapsed text is derived by CalReportDateUtil from both timestamps; the raw start and end
        // are then shown formatted in their own labels.
        String timeStr = CalReportDateUtil.getTimeStr(calStartTime, calEndTime);
        modifyLabelValue(CAL_USE_TIME, timeStr);

        // 核算开始时间、结束时间
        String calStartStr = SWCDateTimeUtils.format(calStartTime);
        String calEndStr = SWCDateTimeUtils.format(calEndTime);
        modifyLabelValue(CAL_START_TIME, calStartStr);
        modifyLabelValue(CAL_END_TIME, calEndStr);

        // 加载计算失败信息
        long recordId = calReportInfo.getLong("id");
        // Failure groups are looked up by the report record id, not by the task id.
        this.loadCalFailInfo(recordId);

    }

    /**
     * Reads the version number from the model before dispatching; it is present only after
     * loadBaseData has set calversionno. Keys other than the four registered labels fall through
     * without action.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String calVersionNo = (String) this.getModel().getValue("calversionno");
        // The version label opens the version list in a new main tab and passes the report's
        // version number as a custom parameter.
        if (SWCStringUtils.equals(CAL_TOOL_VERSION, key)) {
            FormShowParameter show = new FormShowParameter();
            show.setFormId("hsas_calversionlist");
            show.setCaption(ResManager.loadKDString("核算工具版本", "CalReportViewPlugin_4", MODULE_NAME, new Object[0]));
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("calversionno", calVersionNo);
            this.getView().showForm(show);
        } else {
            // The string passed to each opener becomes the pageType custom parameter that the
            // detail list receives together with recordId.
            if (SWCStringUtils.equals(TOTAL_COUNT_LABEL, key)) {
                clickCalTotalCount("total");
            } else if (SWCStringUtils.equals(SUCCESS_COUNT_LABEL, key)) {
                clickCalSuccessCount("success");
            } else if (SWCStringUtils.equals(FAIL_COUNT_LABEL, key)) {
                clickCalFailCount("fail");
            }
        }
    }

    /**
     * Runs the template lookup before the view-salary-detail operation, so openCalResultDetailPage
     * can cancel that operation when the pay group has no templates.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_viewsalarydetail")) {
            this.openCalResultDetailPage(args);
        }
    }

    /**
     * Both grid operations act on the failure row that is current in entryentity when the
     * operation finishes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_viewperson")) {
            viewPerson();
        } else if (SWCStringUtils.equals(optKey, ENTRY_EXPORT_DATA)) {
            entryDataExport();
        }
    }

    /**
     * Handles the close of the template picker opened under action id closecaldetailpage.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        // An empty return means the picker was closed without a choice, so no result page opens.
        if (SWCStringUtils.equals(actId, "closecaldetailpage")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // 避免用户取消关闭选择模板界面，接下来进行查询操作时，没有选择模板数据
            if (SWCObjectUtils.isEmpty(returnData)) {
                return;
            }
            // The picker is single-select, so only the first returned row is used; its primary key
            // is the chosen template id.
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            this.openCalResultDetailPage(calResultTplId);
        }
    }

    /**
     * 打开薪资明细结果界面
     *
     * @param calResultTplId
     */
    private void openCalResultDetailPage(Long calResultTplId) {
        // 找到计算任务ID
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        // The report links to its task, and the task id together with the chosen template id
        // selects the result page that the helper builds.
        Long calTaskId = calReportInfo.getLong("caltask.id");

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        FormShowParameter showParameter =
            helper.getCalTableListForm(this.getView().getPageId(), calTaskId, calResultTplId);
        // A null parameter from the helper means no page can be shown, so nothing opens and
        // nothing is cached.
        if (showParameter == null) {
            return;
        }

        // 以页面id为key缓存数据
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = showParameter.getPageId();
        // The template id is cached application-wide under the new page's id plus a
        // _calResultTplCache suffix, so the opened page can find it by its own page id.
        appCache.put(pageId + "_calResultTplCache", calResultTplId);
        // 设置标题
        showParameter.setCaption(
            ResManager.loadKDString("薪资明细结果", "CalReportViewPlugin_15", MODULE_NAME, new Object[0]));

        showParameter.setCustomParam("pageType", "salaryDetailResultPage");
        this.getView().showForm(showParameter);
    }

    /**
     * Picks a result template for the report's task. With none it shows a tip and cancels the
     * operation; with exactly one it opens the result page directly; with more it opens a modal
     * template list whose close is handled in closedCallBack.
     */
    private void openCalResultDetailPage(BeforeDoOperationEventArgs args) {
        // 找到计算任务ID
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        Long calTaskId = calReportInfo.getLong("caltask.id");

        // 找到薪资核算任务的薪资核算组
        Map<String, Object> calMessage = getCalMessage(calTaskId);
        // Uses the pay group version id that getCalMessage stores under payRollGroupVid, then
        // resolves it to the pay group id that templates are linked to.
        long payRollGroupVid = MapUtils.getLong(calMessage, PAYROLL_GROUP_VID);
        long payRollGroupId = HSASCalResultListHelper.getPayGroupIdByVid(payRollGroupVid);

        // 查询当前薪资核算组下的所有薪资明细结果模板
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);

        if (calResultTpls == null || calResultTpls.size() == 0) {
            // 提示【当前薪资核算组未设置薪资明细结果模板】
            String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板！", "CalReportViewPlugin_13", MODULE_NAME,
                new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }

        // With a single template the picker is skipped; an empty first object ends the flow
        // without any message.
        if (calResultTpls.size() == 1) {
            DynamicObject firstObj = (DynamicObject) calResultTpls.get(0);
            if (SWCObjectUtils.isEmpty(firstObj)) {
                return;
            }
            Long calResultTplId = firstObj.getLong("id");
            this.openCalResultPage(calResultTplId, calTaskId);
        } else {
            // 打开薪资核算结果模板f7界面
            QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
            filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);

            ListShowParameter showParameter = new ListShowParameter();
            // Preselects the default template when one exists; 0 means no preselection.
            long defaultTplId = getDefaultTplId(calResultTpls);
            if (defaultTplId > 0) {
                showParameter.setSelectedRow(defaultTplId);
            }
            showParameter.setBillFormId("hsas_calresulttpl");
            showParameter.setFormId("bos_listf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter
                .setCaption(ResManager.loadKDString("选择模板", "CalReportViewPlugin_14", MODULE_NAME, new Object[0]));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));

            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960px");
            styleCss.setHeight("580px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);

            // Lookup mode with multi-select off sends one chosen row back to closedCallBack
            // through the closecaldetailpage action id.
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(false);
            showParameter.setShowTitle(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "closecaldetailpage"));
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 获取默认模板
     *
     * @param calResultTpls
     * @return
     */
    private static long getDefaultTplId(final DynamicObjectCollection calResultTpls) {
        // Scans in collection order and returns the id of the first template whose isdefault
        // string is non-empty. For example, with templates 11 (empty) and 12 (set) it returns 12.
        // It returns 0 when no template qualifies.
        for (DynamicObject dataObj : calResultTpls) {
            String isDefault = dataObj.getString("isdefault");
            if (SWCStringUtils.isNotEmpty(isDefault)) {
                return dataObj.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * Opens the detail page for a known template and task; a null parameter from the helper shows
     * nothing and, unlike the other path, nothing is cached here.
     */
    private void openCalResultPage(Long calResultTplId, Long calTaskId) {

        FormShowParameter formShowParameter =
            SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId, this.getView().getPageId());
        if (formShowParameter == null) {
            return;
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取核算任务相关信息
     *
     * @param calTaskId
     * @return
     */
    public Map<String, Object> getCalMessage(Long calTaskId) {
        // 核算任务基础信息
        Map<String, Object> map = new HashMap<>(16);
        // Returns an empty map when the task is not found, so callers see no keys at all in that
        // case.
        DynamicObject taskInfo = this.getTaskInfoObj(calTaskId);
        if (taskInfo == null) {
            return map;
        }
        String taskName = taskInfo.getString("name");
        String payRollGroupName = taskInfo.getString("payrollgroupv.name");
        Date groupbred = taskInfo.getDate("payrollgroupv.bsed");
        // The group and rule names get a space and their version start date as yyyyMMdd appended,
        // so each becomes the name followed by eight digits.
        String groupbredStr = SWCDateTimeUtils.format(groupbred, "yyyyMMdd");

        String calRuleName = taskInfo.getString("calrulev.name");
        Date rulebred = taskInfo.getDate("calrulev.bsed");
        String rulebredStr = SWCDateTimeUtils.format(rulebred, "yyyyMMdd");
        Date payRollDate = taskInfo.getDate("payrolldate");
        String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);

        payRollGroupName = String.format("%s %s", payRollGroupName, groupbredStr);
        calRuleName = String.format("%s %s", calRuleName, rulebredStr);

        // periodInfo is always put as an empty string.
        String periodInfo = "";

        map.put("taskName", taskName);
        map.put("payRollGroupName", payRollGroupName);
        map.put(PAYROLL_GROUP_VID, taskInfo.getLong("payrollgroupv.id"));
        map.put("calRuleName", calRuleName);
        map.put("calRuleVid", taskInfo.getLong("calrulev.id"));
        map.put("periodInfo", periodInfo);
        map.put("payRollDateStr", payRollDateStr);

        // orgId is put only when the task has one, so a found task yields seven or eight entries.
        Long orgId = taskInfo.getLong("org.id");
        if (orgId != null) {
            map.put("orgId", orgId);
        }
        return map;
    }

    private DynamicObject getTaskInfoObj(Long calTaskId) {
        // Loads one calculation task by id with the listed fields; getCalMessage handles a null
        // result by returning an empty map.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,"
            + "calrulev,calrulev.name,calrulev.bsed,calrulev.bsle,payrolldate,calcount,period.name,org.id";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};
        DynamicObject taskInfo = helper.queryOne(field, filters);
        return taskInfo;
    }

    /**
     * Exports the detail records matching the current failure row; nothing happens without a
     * current row or without the report.
     */
    private void entryDataExport() {
        int index = this.getModel().getEntryCurrentRowIndex(CAL_FAIL_ENTRY_ENTITY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(CAL_FAIL_ENTRY_ENTITY, index);
        if (viewObj == null) {
            return;
        }
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        long recordId = calReportInfo.getLong("id");
        // The row's failure type, element and reason become the optional equality filters built by
        // getQueryFilters.
        String failType = viewObj.getString("failtype");
        String errorElement = viewObj.getString("failelement");
        String failReason = viewObj.getString("failreason");

        doExport(recordId, failType, errorElement, failReason);
    }

    private void doExport(long recordId, String failType, String errorElement, String failReason) {
        // The builder carries the filters and headers, and the download task id ties this export
        // to its progress cache entries and progress form.
        QFilter[] filters = getQueryFilters(recordId, failType, errorElement, failReason);
        CalDetailExportHelper helper = new CalDetailExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);
        String downLoadTaskId = TaskUtil.getExportTaskID();
        // 进行多线程导出
        startExport(builder, downLoadTaskId, helper);
    }

    /**
     * Counts the matching hsas_caldetail rows before any form opens and sizes the export from that
     * count.
     */
    public void startExport(CalDetailExportDto.Builder builder, String downLoadTaskId, CalDetailExportHelper helper) {
        CalDetailExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_caldetail", filters);
        // For example, 250 rows gives ceil(2.5) = 3 pages and a latch of 3, while 0 rows gives 0
        // pages and a latch already at zero.
        final int totalPages = (int)Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        final CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        // The progress form and its cache entries are set up before the helper is started.
        this.openExportProgressBar(totalElements, totalPages, countDownLatch, downLoadTaskId);
        Map<String, String> headers = dto.getHeaders();

        LocalDate now = LocalDate.now();
        // The file name suffix is the current month and day, each zero-padded to two digits; for
        // example, month 3 and day 7 give 0307.
        String date = String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
        String fileName = String.format(
            ResManager.loadKDString("核算记录详细表引出_%s", "CalReportViewPlugin_16", MODULE_NAME, new Object[0]), date);

        // Captures the request context on this thread and passes it to the helper together with
        // the view, latch, counts and download task id.
        RequestContext ctx = RequestContext.get();
        helper.mutiThreadExport(ctx, fileName, headers, totalPages, filters, countDownLatch, this.getView(),
            totalElements, downLoadTaskId);
    }

    /**
     * 打开模态进度条界面
     *
     * @param totalCount
     * @param totalPages
     * @param countDownLatch
     */
    private void openExportProgressBar(int totalCount, int totalPages, final CountDownLatch countDownLatch,
        String downLoadTaskId) {
        // Sends the calling page id, row count, status 0 and download task id to the progress form
        // as custom parameters.
        String pageId = this.getView().getPageId();
        final FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        // 0:还没开始导出
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        para.setCustomParam("exportMsg", ResManager.loadKDString("共选中%s条数据", "CalReportViewPlugin_18", MODULE_NAME, new Object[0]));
        para.setCaption(ResManager.loadKDString("引出进度", "CalReportViewPlugin_17", MODULE_NAME, new Object[0]));

        // 设置初始值
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With no pages, progress is preset to 100 both in the cache and in the parameters.
        // Otherwise the latch still equals totalPages, so both cached values start at 0 (3 pages
        // gives (3-3)/3 = 0 and (3-3)*100 = 0), and no progress parameter is set.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100L);
        }
        // Commits the entries put above to the page cache before the form is shown.
        pageCache.saveChanges();

        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Always filters on record.id, then ANDs one equality filter for each non-empty criterion,
     * mapping the grid names to failtype, errorelement and failmsg. For example, record 9 with
     * only failType T yields record.id = 9 and failtype = T.
     */
    protected QFilter[] getQueryFilters(long recordId, String failType, String errorElement, String failReason) {
        QFilter filter = new QFilter("record.id", "=", recordId);

        if (SWCStringUtils.isNotEmpty(failType)) {
            QFilter failTypeFilter = new QFilter("failtype", "=", failType);
            filter.and(failTypeFilter);
        }

        if (SWCStringUtils.isNotEmpty(errorElement)) {
            QFilter errorElementFilter = new QFilter("errorelement", "=", errorElement);
            filter.and(errorElementFilter);
        }

        if (SWCStringUtils.isNotEmpty(failReason)) {
            QFilter failReasonFilter = new QFilter("failmsg", "=", failReason);
            filter.and(failReasonFilter);
        }

        QFilter[] filters = {filter};
        return filters;
    }

    /**
     * 【查看】人员列表视图
     */
    private void viewPerson() {
        // Opens the detail list for the current failure row, passing the record id and the three
        // failure criteria as custom parameters.
        int index = this.getModel().getEntryCurrentRowIndex(CAL_FAIL_ENTRY_ENTITY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(CAL_FAIL_ENTRY_ENTITY, index);
        if (viewObj == null) {
            return;
        }

        // 设置页面参数
        ListShowParameter showParameter = getListShowParameter();
        showParameter.setCustomParam("pageType", "viewPerson");
        String failType = viewObj.getString("failtype");
        showParameter.setCustomParam("failType", failType);
        String errorElement = viewObj.getString("failelement");
        showParameter.setCustomParam("errorElement", errorElement);
        String failReason = viewObj.getString("failreason");
        showParameter.setCustomParam("failReason", failReason);
        DynamicObject calReportInfo = this.getCalReportInfo();
        // Without the report, recordId is left out but the list still opens.
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }

        String failCode = viewObj.getString("classcode");
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("计算失败人员列表", "CalReportViewPlugin_12", MODULE_NAME, new Object[0]));
        // The caption joins the localized title and the row's class code with a hyphen, ending in
        // something like -F002.
        sb.append('-').append(failCode);
        showParameter.setCaption(sb.toString());
        this.getView().showForm(showParameter);
    }

    /**
     * 核算明细列表的打开参数
     *
     * @return
     */
    private ListShowParameter getListShowParameter() {
        // Shared base for the four list openers: the detail list form over hsas_caldetail, shown
        // in a new main tab; each caller then adds a caption and a pageType.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_caldetaillist");
        showParameter.setBillFormId("hsas_caldetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 打开核算成功明细列表
     *
     * @param pageType
     */
    private void clickCalSuccessCount(String pageType) {
        // 设置页面参数
        ListShowParameter showParameter = getListShowParameter();
        // The success, fail and total openers differ only in caption and pageType; each adds
        // recordId only when the report is found.
        showParameter.setCaption(ResManager.loadKDString("计算报告人员列表-成功", "CalReportViewPlugin_10", MODULE_NAME, new Object[0]));
        showParameter.setCustomParam("pageType", pageType);
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 打开核算失败明细列表
     *
     * @param pageType
     */
    private void clickCalFailCount(String pageType) {
        // 设置页面参数
        ListShowParameter showParameter = getListShowParameter();
        showParameter.setCaption(ResManager.loadKDString("计算报告人员列表-失败", "CalReportViewPlugin_11", MODULE_NAME, new Object[0]));
        showParameter.setCustomParam("pageType", pageType);
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 打开核算总数明细列表
     * 
     * @param pageType
     */
    private void clickCalTotalCount(String pageType) {
        // 设置页面参数
        ListShowParameter showParameter = getListShowParameter();
        showParameter.setCaption(ResManager.loadKDString("计算报告人员列表-总", "CalReportViewPlugin_9", MODULE_NAME, new Object[0]));
        showParameter.setCustomParam("pageType", pageType);
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        this.getView().showForm(showParameter);
    }

    private DynamicObject getCalReportInfo() {
        // Reads calReportId from the show parameters and queries the report through
        // CalRecordViewHelper on every call; it returns null when the parameter is missing.
        Long calReportId = (Long)this.getView().getFormShowParameter().getCustomParam("calReportId");
        if (calReportId == null) {
            return null;
        }
        CalRecordViewHelper helper = new CalRecordViewHelper();
        DynamicObject calReportInfo = helper.getCalReportInfoById(calReportId);
        return calReportInfo;
    }

    /**
     * 加载计算失败的信息
     *
     * @param recordId
     */
    private void loadCalFailInfo(long recordId) {
        // Fetches the report's failure groups for the FAIL status code and adds one grid row per
        // group; with no groups the grid stays empty.
        CalRecordViewHelper helper = new CalRecordViewHelper();
        List<Map<String, Object>> failInfoList =
            helper.getCalFailGroupInfo(recordId, CalStatusEnum.FAIL.getCode());
        if (failInfoList == null || failInfoList.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        for (Map<String, Object> failInfoMap : failInfoList) {

            int detailIndex = model.createNewEntryRow(CAL_FAIL_ENTRY_ENTITY);

            // 失败代码
            String failClassCode = getFailClassCode(detailIndex + 1);
            // The class code comes from the 1-based row position, so the first row added to an
            // empty grid gets F001.
            model.setValue("classcode", failClassCode, detailIndex);
            // 失败类型
            model.setValue("failtype", failInfoMap.get("failType"), detailIndex);
            // 失败要素
            model.setValue("failelement", failInfoMap.get("errorElement"), detailIndex);
            // 失败原因
            model.setValue("failreason", failInfoMap.get("failMsg"), detailIndex);
            // 失败人数
            model.setValue("personcount", failInfoMap.get("count"), detailIndex);
        }
        // Refreshes the grid control so that rows added to the model appear.
        this.getView().updateView(CAL_FAIL_ENTRY_ENTITY);
    }

    /**
     * 失败分类代码，形如 F001
     *
     * @param index
     * @return
     */
    private String getFailClassCode(int index) {
        // Pads positions 1 to 999 to three digits after F: 7 gives F007, 42 gives F042 and 123
        // gives F123. Outside that range only F is returned.
        StringBuilder sb = new StringBuilder();
        sb.append('F');
        if (index >= 1 && index <= 9) {
            sb.append("00").append(index);
        } else if (index >= 10 && index <= 99) {
            sb.append('0').append(index);
        } else if (index >= 100 && index <= 999) {
            sb.append(index);
        }
        return sb.toString();
    }

    private void modifyLabelValue(String labelName, String modifyStr) {
        // Casts the control to Label, so every key passed in must name a label control.
        Label lable = (Label) this.getControl(labelName);
        lable.setText(modifyStr);
    }
}
