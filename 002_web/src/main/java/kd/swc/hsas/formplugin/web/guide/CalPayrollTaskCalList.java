/*
 * Drives the calculate, cancel-calculation and view-calculation-history actions on a list of
 * payroll calculation tasks. operationKey declares the three actions, hasPerm and operationMutex
 * configure them, and beforeDoOperation validates each selected task. A failing task is marked
 * with an error message and the Cancel flag rather than by throwing. execute then opens a confirm
 * dialog or the history list. closedCallBack routes each dialog's return data to the next page: a
 * certificate-check wait page, a progress page or a result page. Data between steps travels
 * through application caches keyed by a cacheUUID, and the inherited distributed lock is released
 * whenever a step is abandoned.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算--核算（核算任务操作表）
 *
 */
public class CalPayrollTaskCalList extends AbstractCalPayRollTaskList {

    private static final Log logger = LogFactory.getLog(CalPayrollTaskCalList.class);

    /** Rounds of 500 ms spent waiting for the calculation parameters: one minute. */
    private static final int CAL_PARAM_MAX_WAIT_TIMES = 120;

    /**
     * * 查询界面的钮操作能力
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Only these three operations are offered. hasPerm, operationMutex and execute switch on
        // the same constants.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.CANCEL_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWCALREPORTHIS);
        return calPersonOperationEnums;
    }

    /**
     * 校验业务操作权限
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        // Each of the three offered operations needs the permission item returned by its enum's
        // getPermission for the current user on hsas_calperson. Any other constant passes
        // unchecked.
        switch (calPersonOperationEnum) {
            case OP_CAL:
            case CANCEL_CAL:
            case OP_VIEWCALREPORTHIS:
                // 当前用户有核算动作权限
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                    "/UHMBBGZQ65X", "hsas_calperson",
                    calPersonOperationEnum.getPermission());
            default:
                return true;
        }
    }

    /**
     * 业务校验操作互斥
     */
    @Override
    protected boolean operationMutex() {
        // Only viewing calculation history opts out of the mutual-exclusion check. It just opens a
        // list of records, so calculate and cancel are the only exclusive operations.
        switch (calPersonOperationEnum) {
            case OP_VIEWCALREPORTHIS:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void execute() {
        // Each case only opens a page. The real work continues in closedCallBack when that page
        // closes, matched by the callback action id.
        switch (calPersonOperationEnum) {
            case OP_CAL:
                // The callback action id is the confirm form's own id, so closedCallBack must list
                // every id this helper can return, which are the three confirm cases there.
                FormShowParameter formShowParameter = CalPayRollTaskCalHelper.getCalTaskConfirmFormShowParamter(
                    calPayRollTaskContext.getValidDatas(), calPayRollTaskContext.getSelectDatas());
                formShowParameter.setCloseCallBack(new CloseCallBack(this, formShowParameter.getFormId()));
                getView().showForm(formShowParameter);
                break;
            case CANCEL_CAL:
                // The form id used here is also the callback id, which closedCallBack matches in
                // its hsas_cancelcaltaskconfirm case.
                FormShowParameter cancelCalTaskConfirmForm =
                    CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_cancelcaltaskconfirm");
                cancelCalTaskConfirmForm
                    .setCloseCallBack(new CloseCallBack(this, cancelCalTaskConfirmForm.getFormId()));
                getView().showForm(cancelCalTaskConfirmForm);
                break;
            case OP_VIEWCALREPORTHIS:
                openCalreport();
                break;
            default:
                break;
        }
    }

    /**
     * 执行操作前校验
     *
     * @param args 操作前事件
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // Runs once per selected task. The validators never throw; they record a message and set
        // CancelEnum.Cancel on the task so it is left out of the operation.
        switch (calPersonOperationEnum) {
            case OP_CAL:
                // Elapsed validation time is logged in milliseconds together with the task number.
                long startTime = System.currentTimeMillis();
                // 校验项--状态为【正在计算】
                beforeDoCalValidator(calPayRollTask);
                logger.info("核算任务编码：" + calPayRollTask.getNumber() + "计算校验耗时：" + (System.currentTimeMillis() - startTime));
                break;
            case CANCEL_CAL:
                // 校验项--回算任务是否处于正在回算中
                beforeDoCancelCalValidator(calPayRollTask);
                break;
            default:
                break;
        }
    }

    /**
     * 取消核算校验
     */
    private void beforeDoCancelCalValidator(CalPayRollTask calPayRollTask) {
        // If the task already has a record under code "2", cancellation is refused. The message is
        // formatted with the task number.
        if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(),
            "2")) {
            String errMsg = ResManager.loadKDString("%s正在进行回滚中，请在回滚完成后再回滚。",
                "CalPersonCalOperateList_12", "swc-hsas-formplugin");
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(String.format(errMsg, calPayRollTask.getNumber()));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id set on each CloseCallBack picks the next step. Ids without a case, such as
        // "cancelCal", get only the inherited handling.
        String actionId = event.getActionId();
        Object data = event.getReturnData();
        switch (actionId) {
            case "hsas_caltaskconfirm":
            case "hsas_calmodeconfirm":
            case "hsas_singlecaltaskconfirm":
                // Null return data means the confirm dialog was closed without confirming, so the
                // lock is released instead of starting a calculation.
                if (data != null) {
                    // step.弹出值【计算显示界面】
                    Map<String, Object> backData = (Map<String, Object>)data;
                    // taskInfo maps task id to its person count, and the counts are summed. For
                    // example, {task A: 3000, task B: 2500} gives 5500. If that exceeds
                    // CalConstants.SYN_CHECK_CERT_MAX_KEY, the wait page opens, and the break
                    // skips the progress page, which opens later from the hsas_calcheckwait case.
                    Map<Long, Integer> taskPersonMap = (Map<Long, Integer>)backData.get("taskInfo");
                    String cacheUUID = backData.get("cacheUUID").toString();
                    Boolean isOneCalTaskForTax = (Boolean)backData.get("isOneCalTaskForTax");
                    // 校验人数，超过设定阈值，打开计算等待页面
                    int personCount = 0;
                    for (Map.Entry<Long, Integer> entry : taskPersonMap.entrySet()) {
                        personCount += entry.getValue();
                    }
                    if (personCount > CalConstants.SYN_CHECK_CERT_MAX_KEY) {
                        openCalCheckWaitPage(cacheUUID, isOneCalTaskForTax, personCount);
                        break;
                    }
                    openCalProcessPage(cacheUUID, isOneCalTaskForTax);
                } else {
                    releaseDistributedLock();
                }
                break;
            case "hsas_cancelcaltaskconfirm":
                // Returndata中有多个任务，代表选择了按核算方式分任务计算
                if (data == null) {
                    releaseDistributedLock();
                    return;
                }
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> rollbackData = (List<Map<String, Object>>)data;
                // Several response maps open the batch cancel process page with the whole list.
                // Exactly one opens the single-task cancel progress dialog from the first map.
                if (rollbackData.size() > 1) {
                    getView().showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_cancelcalprocess",
                        rollbackData, getTraceId(), getView().getPageId()));
                } else {
                    Map<String, Object> calPersonCancelCalResponse = rollbackData.get(0);
                    if (calPersonCancelCalResponse != null) {
                        showSingleCanelTask(calPersonCancelCalResponse);
                    }
                }
                break;
            case "hsas_calcheckwait":
                // 等待页面结束后检查结果
                Map<String, Object> backData = (Map<String, Object>)data;
                // The check result lives in a per-user cache under check_cert_result_<cacheUUID>.
                // It is removed right after being read, so each result is handled once. The
                // progress page opens only when its success entry is Boolean.TRUE.
                if (backData != null && backData.get("cacheUUID") != null) {
                    String cacheUUID = backData.get("cacheUUID").toString();
                    ISWCAppCache appCache =
                        SWCAppCache.get(String.format("SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
                    String checkCertResultKey = String.format("check_cert_result_%s", cacheUUID);
                    Map<String, Object> result = (Map<String, Object>)appCache.get(checkCertResultKey, Map.class);
                    // 清除异常并提示
                    appCache.remove(checkCertResultKey);
                    // isCurrentView is set on the result map before it is handed to
                    // CalHelper.handlePrompts together with this view.
                    result.put("isCurrentView", Boolean.TRUE);
                    CalHelper.handlePrompts(result, getView());
                    if (Boolean.TRUE.equals(result.get("success"))) {
                        Boolean isOneCalTaskForTax = (Boolean)backData.get("isOneCalTaskForTax");
                        openCalProcessPage(cacheUUID, isOneCalTaskForTax);
                    }
                }
                break;
            case "hsas_calprogress":
                // Closing the single-task progress dialog refreshes the list so task statuses are
                // re-read.
                getView().invokeOperation("refresh");
                break;
            case "closecaldetailpage":
                // Return data here is the row collection selected in the result-detail chooser.
                openSalaryResultPage(event);
                break;
            default:
                break;
        }

    }

    /**
     * Opens the modal single-task cancel progress page. The response values must be exactly Long,
     * Long, Integer and String, or the casts throw ClassCastException. calCount is passed on as
     * cancelCount, and startTime is the current time formatted as yyyy-MM-dd HH:mm:ss.
     */
    private void showSingleCanelTask(Map<String, Object> calPersonCancelCalResponse) {
        Long calTaskId = (Long)calPersonCancelCalResponse.get("calTaskId");
        Long recordId = (Long)calPersonCancelCalResponse.get("calRecordId");
        Integer calCount = (Integer)calPersonCancelCalResponse.get("calCount");
        String calTaskName = (String)calPersonCancelCalResponse.get("calTaskName");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameterMap = new HashMap<String, Object>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", recordId);
        parameterMap.put("cancelCount", calCount);
        parameterMap.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        parameterMap.put("calTaskName", calTaskName);
        showParameter.setCustomParams(parameterMap);
        // The "cancelCal" callback id has no case in closedCallBack, so closing this page runs
        // only the inherited handling.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCal"));
        getView().showForm(showParameter);
    }

    /**
     * Takes the primary key of the first selected row as the result template id and pairs it with
     * the task id cached for this page. It returns silently if either is missing.
     */
    private void openSalaryResultPage(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        // 参数没传进来不处理
        if (SWCObjectUtils.isEmpty(returnData)) {
            return;
        }

        ListSelectedRow selectRow = returnData.get(0);
        Long calResultTplId = (Long)selectRow.getPrimaryKeyValue();
        Long calTaskId = getCalTaskId();
        if (calTaskId == null) {
            return;
        }

        FormShowParameter formShowParameter =
            SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId, getView().getPageId());
        // The helper returns null when it cannot build the page for this task, which the message
        // reports as the task possibly being deleted.
        if (formShowParameter == null) {
            getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。",
                "CalPersonF7List_1", "swc-hsas-formplugin"));
            return;
        }

        getView().showForm(formShowParameter);
    }

    private Long getCalTaskId() {
        // The task id is read from the page cache under "<pageId>_cacheCalTaskId". The result is
        // null when nothing was cached there.
        SWCPageCache pageChche = new SWCPageCache(this.getView());
        Long calTaskId = pageChche.get(this.getView().getPageId() + "_cacheCalTaskId", Long.class);
        return calTaskId;
    }

    /**
     * Waits for the calculation parameters in the cache named swc_cal_param_<cacheUUID>. It then
     * opens either one modal progress page or the batch process page.
     */
    private void openCalProcessPage(String cacheUUID, Boolean isOneCalTaskForTax) {
        ISWCAppCache calParamCache =
            SWCAppCache.get(String.format("swc_cal_param_%s", cacheUUID));
        List<Map<String, Object>> calParamList;
        // Polls the application cache every 500 ms until the "cal_param" list is present and
        // non-empty. After CAL_PARAM_MAX_WAIT_TIMES rounds, or once the thread is interrupted, it
        // gives up: the error is shown and the calculation lock released.
        int waitTimes = 0;
        while (true) {
            // 跳转窗体需要的参数
            calParamList = calParamCache.get("cal_param", List.class);
            // 参数准备完毕
            if (!SWCListUtils.isEmpty(calParamList)) {
                break;
            }
            // waitTimes is compared before it is incremented. Reads at counts 0 through 119 are
            // each followed by a 500 ms sleep, and the read at count 120 that still finds nothing
            // gives up, after about 60 seconds.
            if (waitTimes++ >= CAL_PARAM_MAX_WAIT_TIMES || Thread.currentThread().isInterrupted()) {
                getView().showErrorNotification(ResManager.loadKDString("计算参数准备失败，请重新计算。",
                    "CalPayrollTaskCalList_2", "swc-hsas-formplugin"));
                releaseDistributedLock();
                return;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException exception) {
                logger.error("openCalProcessPage_getCalParam_error", exception);
                // Restoring the interrupt flag makes the isInterrupted check on the next round end
                // the loop, rather than retrying until the count runs out.
                Thread.currentThread().interrupt();
            }
        }
        // A null flag is treated as false. In the single-task case, every entry of the first
        // parameter map becomes a custom parameter of the modal page, whose callback id
        // "hsas_calprogress" later refreshes the list.
        if (isOneCalTaskForTax != null && isOneCalTaskForTax) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_calprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));
            for (Map.Entry<String, Object> entry : calParamList.get(0).entrySet()) {
                showParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
            getView().showForm(showParameter);
        } else {
            getView()
                .showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_caltaskcalprocess", calParamList,
                    getTraceId(), getView().getPageId()));
        }
    }

    /**
     * 打开个税计算项计算等待页
     */
    private void openCalCheckWaitPage(String cacheUUID, Boolean isOneCalTaskForTax, int personCount) {
        // Opens the modal wait page with the cacheUUID, the tax flag (null sent as false) and the
        // person count. Its closing is handled by the hsas_calcheckwait case, which reads the
        // check result from the per-user cache.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calcheckwait");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calcheckwait"));
        showParameter.setCustomParam("cacheUUID", cacheUUID);
        showParameter.setCustomParam("isOneCalTaskForTax", isOneCalTaskForTax == null ? Boolean.FALSE : isOneCalTaskForTax);
        showParameter.setCustomParam("personCount", personCount);
        getView().showForm(showParameter);
    }

    /**
     * 执行操作前校验
     */
    private void beforeDoCalValidator(CalPayRollTask calPayRollTask) {
        // Checks run in this order, and each failure stops the rest. First comes a running record
        // under code "1", then an empty or broken calculation rule, then the tax checks. Only then
        // are the operation parameters filled in.
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        // 校验项--状态为【正在计算】
        if (CalTableCalHelper.checkIsHasCalingRecord(calTaskId, "1")) {
            String errMsg = ResManager.loadKDString("%s正在进行计算中，请在计算完成后再计算。",
                "CalPersonCalOperateList_11", "swc-hsas-formplugin");
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(String.format(errMsg, calPayRollTask.getNumber()));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }

        // calType is never changed here, so every calculation is sent as "preTaxCal".
        String calType = "preTaxCal"; // 计算类型，默认税前

        String selPros =
            "taskstatus,name,startdate,enddate,ishandleproration,calrulev,paysubjectv,STARTDATE,ENDDATE,calversionno,taxitemschemev,country,org";
        DynamicObject task = getCalTaskInfo(calTaskId, selPros);

        Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTask(task);
        // calrulev refers to the rule version whose id filters hsas_calrule. The query returns one
        // flattened row per rule entry, so calRuleData.size() counts entries and is sent as
        // salaryItemCount.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        String fields =
            "id,name,calruleitementry.id,calruleitementry.salaryitem.id,calruleitementry.salaryitem.number,calruleitementry.salaryitem.name,calruleitementry.seq,calruleitementry.salaryitem.calblock,calruleitementry.salaryitem.taxtag";
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection(fields, new QFilter[] {qFilter});
        if (checkCalRuleData(calPayRollTask, calRuleData, calRuleHisObj.getString("name"))) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }
        // 个税校验，包含个税项目是否匹配
        if (preCalCheck(enableTax, calRuleData, task, calPayRollTask)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }

        // The task's operationParam map is filled in place with string values. Dates are formatted
        // as yyyy-MM-dd, from ENDDATE and startdate.
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        operationParam.put("salaryItemCount", String.valueOf(calRuleData.size()));
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        operationParam.put("calType", calType);
        operationParam.put("enddate", SWCDateTimeUtils.format(task.getDate("ENDDATE"), "yyyy-MM-dd"));
        operationParam.put("startdate", SWCDateTimeUtils.format(task.getDate("startdate"), "yyyy-MM-dd"));
        // Person rows are loaded and attached only when exactly one task passed the earlier
        // checks. With several tasks, no person list is set here.
        if (calPayRollTaskContext.getValidDatas().size() == 1) {
            QFilter filter = new QFilter("caltask", "=", calTaskId);
            try {

                List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                    .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                        "hsas_calperson", "47150e89000000ac");
                // A null rule list is turned into the filter 1 != 1, which matches nothing and
                // leads to the "no data" error below. If the permission call throws, it is only
                // logged and the filter stays limited to the task alone.
                if (authorizedDataRuleQFilter != null) {
                    for (QFilter tempFilter : authorizedDataRuleQFilter) {
                        filter.and(tempFilter);
                    }
                } else {
                    // 如果为null，代表没有任何任职经历数据权限，查询不到任何数据
                    filter.and("1", "!=", 1);
                }
            } catch (Exception exception) {
                logger.error("invoke hrcs IHRCSDataPermissionService error", exception);
            }
            DynamicObjectCollection calPersonDataList = CalHelper.getCalPersonData(null, enableTax, calTaskId, filter);

            // An empty result, whether from missing data or missing permission, blocks the task
            // with a message.
            if (calPersonDataList.isEmpty()) {
                String msg = ResManager.loadKDString("当前任务没有可进行计算的数据。", "CalPayrollTaskCalList_1",
                    "swc-hsas-formplugin");
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(msg);
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                return;
            }
            // Person ids are kept in query order. The same rows and the operationParam map are
            // then passed to CalHelper.groupByCalStatusForCalPerson.
            List<Long> calPersonIdList =
                calPersonDataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            calPayRollTask.setCalPersons(calPersonIdList);
            CalHelper.groupByCalStatusForCalPerson(calPersonDataList, operationParam);
        }

    }

    /**
     * 计算前个税校验项
     */
    private boolean preCalCheck(Boolean enableTax, DynamicObjectCollection calRuleData, DynamicObject task,
        CalPayRollTask calPayRollTask) {
        // Returns true to block the task. With tax calculation disabled, every tax check is
        // skipped.
        if (!enableTax) {
            return false;
        }
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        Map<Long, DynamicObject> taxSourceItemMap = new HashMap<>(16);
        Map<Long, DynamicObject> taxResultItemMap = new HashMap<>(16);
        boolean haveNoItemForPreTax = false;
        boolean haveNoItemForAfterTax = false;
        // Items tagged taxtag "1" go into the source map and items tagged "2" into the result map,
        // both keyed by salary item id, so a repeated id keeps the last row. A non-tax item with
        // calblock "0" sets haveNoItemForPreTax, and any other non-tax item sets
        // haveNoItemForAfterTax.
        for (DynamicObject entryObj : calRuleData) {
            if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "1")) {
                taxSourceItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"),entryObj);
            } else if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "2")) {
                taxResultItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"),entryObj);
            } else if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.calblock"), "0")) {
                haveNoItemForPreTax = true;
            } else {
                haveNoItemForAfterTax = true;
            }
        }
        // All four groups must be present. For example, a rule with a taxtag "1" item, a taxtag
        // "2" item and only calblock "0" non-tax items leaves haveNoItemForAfterTax false, so the
        // rule-name message is set and the task is blocked.
        if (enableTax
            && (!haveNoItemForPreTax || !haveNoItemForAfterTax || taxSourceItemMap.size() == 0 || taxResultItemMap.size() == 0)) {
            // 计算规则[{0}]中的项目至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。
            String msg = ResManager.loadKDString(
                "计算规则[{0}]中的项目至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。", "CalPersonCalOperateList_8",
                "swc-hsas-formplugin", new Object[] {calRuleData.get(0).getString("name")});
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(msg);
            return true;
        }
        // A tax item scheme version already set on the task is used as is, without matching.
        // Otherwise one is matched and checked. A result of 0 means failure, and the reason was
        // already stored on the task.
        long taxItemSchemeVid = task.getLong("taxitemschemev.id");
        if (taxItemSchemeVid == 0) {
            taxItemSchemeVid = this.checkTaxItemSchema(task, taxSourceItemMap, taxResultItemMap, calPayRollTask);
        }
        if (taxItemSchemeVid == 0) {
            return true;
        }
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
        return false;
    }

    private long checkTaxItemSchema(DynamicObject task, Map<Long, DynamicObject>taxSourceItemMap,
        Map<Long, DynamicObject>taxResultItemMap, CalPayRollTask calPayRollTask) {
        // The scheme is looked up by the task's organization, country and end date.
        DynamicObject taxProjectSchObj = this.matchTaxProjSchemeHis(task.getLong("org.id"), task.getLong("country.id"), task.getDate("enddate"));
        if (taxProjectSchObj == null){
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("当前核算任务没有对应的个税项目映射方案。",
                "CalPersonCalOperateList_2", "swc-hsas-formplugin"));
            return 0;
        }
        DynamicObjectCollection salaryMapEntry = taxProjectSchObj.getDynamicObjectCollection("salarymapentry");
        DynamicObjectCollection taxMapEntry = taxProjectSchObj.getDynamicObjectCollection("taxmapentry");
        // Source items must appear among the scheme's presalaryitem ids and result items among its
        // aftersalaryitem ids. Each miss adds "number：name" to a set, so repeats show once, but
        // the order after joining with commas is not fixed.
        List<Long> preItemIdList = salaryMapEntry.stream().map(salaryMap -> salaryMap.getLong("presalaryitem.id")).collect(Collectors.toList());
        List<Long> afterItemIdList = taxMapEntry.stream().map(salaryMap -> salaryMap.getLong("aftersalaryitem.id")).collect(Collectors.toList());
        // 记录是否匹配
        boolean isMatch = true;
        Set<String> failList = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> sourceEntry : taxSourceItemMap.entrySet()) {
            if (!preItemIdList.contains(sourceEntry.getKey())){
                isMatch = false;
                failList.add(sourceEntry.getValue().getString("calruleitementry.salaryitem.number") +"："+
                    sourceEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        for (Map.Entry<Long, DynamicObject> resultEntry : taxResultItemMap.entrySet()) {
            if (!afterItemIdList.contains(resultEntry.getKey())){
                isMatch = false;
                failList.add(resultEntry.getValue().getString("calruleitementry.salaryitem.number") +"："+
                    resultEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        if (!isMatch){
            String title = MessageFormat.format(ResManager.loadKDString("当前核算任务对应的个税项目映射方案[{0}]未包含以下个税源项目/个税结果项目:[{1}]。",
                "CalPersonCalOperateList_9", "swc-hsas-formplugin"), taxProjectSchObj.getString("name"),SWCListUtils.join(failList, ","));
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(title);
            return 0L;
        }
        // The id comes from the version row returned by matchTaxProjSchemeHis and is later stored
        // as TAXITEMSCHEMEVID.
        return taxProjectSchObj.getLong("id");
    }

    /**
     * Works in two steps. It first finds current, saved (status "C") and enabled schemes for the
     * organization and country, and keeps only the first one returned. It then takes that scheme's
     * valid history versions.
     */
    private DynamicObject matchTaxProjSchemeHis(long orgId, long countryId, Date endDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        filter.and("status", "=", "C");// 保存后就是可用
        filter.and("enable", "=", "1");// 数据有效
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] taxProjSchObjArray = helper.query("id", new QFilter[] {filter});
        if (taxProjSchObjArray.length == 0) {
            return null;
        }
        DynamicObject taxProjSch = taxProjSchObjArray[0];

        // bsed must be strictly before endDate, and sorting by bsed descending makes queryOne
        // return the latest such version. For example, with versions starting 1 Jan and 1 Mar and
        // an end date of 1 Mar, the 1 Jan version is chosen.
        QFilter qFilter = new QFilter("boid", "=", taxProjSch.getLong("id"));
        qFilter.and("bsed", "<", endDate);
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(qFilter);
        return helper.queryOne("id,name,salarymapentry,presalaryitem,taxmapentry,aftersalaryitem", new QFilter[] {qFilter},
            "bsed desc");

    }

    /**
     * Returns true to block the task. An empty rule reports the task number and the operation
     * name. Otherwise the first entry whose salary item number is null is reported by the rule
     * name and that entry's seq.
     */
    private boolean checkCalRuleData(CalPayRollTask calPayRollTask, DynamicObjectCollection calRuleData,
        String calRuleName) {
        if (calRuleData == null || calRuleData.size() == 0) {
            String msg = ResManager.loadKDString("编码为{0}的核算任务：计算规则未添加薪酬项目，不能进行{1}操作",
                "CalPayrollTaskCalList_0", "swc-hsas-formplugin", new Object[0]);
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                MessageFormat.format(msg, calPayRollTask.getNumber(), calPersonOperationEnum.getOperationName()));
            return true;
        }
        for (DynamicObject entry : calRuleData) {
            if (null == entry.getString("calruleitementry.salaryitem.number")) {
                String errorMsg = ResManager.loadKDString(
                    "计算规则[{0}]的第{1}行分录的薪酬项目不存在或被删除了，请重新维护计算规则", "HSASCalTableListCalPlugin_27",
                    "swc-hsas-formplugin", new Object[0]);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                    MessageFormat.format(errorMsg, calRuleName, entry.getInt("calruleitementry.seq")));
                return true;
            }
        }
        return false;
    }

    /**
     * Opens hsas_calrecord in a new main tab, limited to the selected tasks' ids and sorted by
     * starttime descending. Its page id "<pageId>_hsas_calrecord" is the same on every call from
     * this page.
     */
    private void openCalreport() {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter filter = new QFilter("caltask.id", "in", getCalTaskIds());
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        show.setPageId(getView().getPageId() + "_" + "hsas_calrecord");
        getView().showForm(show);
    }

}
