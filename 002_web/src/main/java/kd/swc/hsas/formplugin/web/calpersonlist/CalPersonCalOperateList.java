/*
 * Runs the calculation and calculation rollback operations for the selected persons of a payroll
 * task, and opens the task's calculation record history. beforeDoOperation dispatches on the
 * current operation. For calculation it checks that no run is in progress and keeps only the
 * eligible persons. It then validates the calculation rule and, when tax calculation is on, the
 * tax item mapping scheme, fills the task's operation parameters and opens a modal confirm form.
 * For rollback it counts the eligible persons, caches their ids in the page cache and opens a
 * rollback confirm form. closedCallBack continues each flow when those forms close: it opens wait
 * or progress pages, starts the rollback service call, or releases the distributed lock when the
 * user backs out.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

/**
 * @Description 核算人员-核算操作，计算、计算回滚
 */
public class CalPersonCalOperateList extends AbstractCalPersonList {

    private static final Log logger = LogFactory.getLog(CalPersonCalOperateList.class);

    /** Rounds of 500 ms spent waiting for the calculation parameters: one minute. */
    private static final int CAL_PARAM_MAX_WAIT_TIMES = 120;
    //传递回滚人员ID记录
    public static final String BK_CAL_ID_LIST_CACHE_KEY = "BK_CAL_ID_LIST_CACHE_KEY";
    /**
     * Action id of the rollback confirm form's close callback; closedCallBack matches it to choose
     * between running the rollback and releasing the lock.
     */
    public static final String CANCEL_CAL_CONFIRM = "cancelCalConfirm";
    /**
     * Calculation states that make a person eligible for rollback in cancelCal; selected persons
     * in any other state are counted as failures and shown in the confirm form.
     */
    public static final Set<String> CAL_ROLL_BACK_STATUS_FOR_TAX = new HashSet<String>(Arrays.asList(
            CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode(),
            CalStateEnum.CANCELCAL_ERROR.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode()
    ));
    /**
     * Key under which checkCalConditionInvalid stores the number of rows read for the task's
     * calculation rule; checkCalRecordState copies it into the operation parameters as
     * salaryItemCount.
     */
    public static final String CAL_RULE_DATA_SIZE = "calRuleDataSize";
    /**
     * Key under which checkCalConditionInvalid stores the id of the task's rule version;
     * checkCalRecordState copies it into the operation parameters as calRuleHisId.
     */
    public static final String CAL_RULE_VID = "calRuleVId";

    /**
     * The three operations this list handles; beforeDoOperation switches over the same values, and
     * an entry added here without a matching case there falls into its default branch and does
     * nothing.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.CANCEL_CAL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWCALREPORTHIS);
        return calPersonOperationEnums;
    }

    /**
     * 是否互斥
     * @return
     */
    @Override
    protected boolean operationMutex() {
        // Only viewing the calculation report history reports false; calculation, rollback and any
        // other operation report true.
        switch (calPersonOperationEnum) {
            case OP_VIEWCALREPORTHIS:
                return false;
            default:
                return true;
        }
    }

    /**
     * 是否选数据操作
     * @return
     */
    @Override
    protected boolean isSelectData() {
        // Viewing report history works on the whole task and needs no selected rows; calculation
        // and rollback both act on the selected persons.
        switch (calPersonOperationEnum) {
            case OP_VIEWCALREPORTHIS:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum){
        // Returns false for every operation; the list is instead refreshed from closedCallBack
        // once the confirm or progress forms close.
        return false;
    }

    /**
     * 执行前校验
     * @param args
     * @param calPayRollTask
     */
    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The try covers every branch, so a check that throws releases the per-task operation lock
        // before the exception moves on. Checks that fail without throwing only set
        // CancelEnum.Cancel and return.
        try {
            switch (calPersonOperationEnum) {
                case OP_VIEWCALREPORTHIS:
                    openCalreportHis();
                    break;
                case OP_CAL:
                    checkCalRecordState(calPayRollTask);
                    break;
                case CANCEL_CAL:
                    cancelCal(calPayRollTask);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The lock on hsas_calpayrolltask is released by the task id as a string together with
            // the current operation key.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
            // Rethrows the same exception, so the caller still sees the failure after the lock is
            // gone.
            throw e;
        }
    }

    /**
     * 检查是否有正在计算的记录，校验通过后拉起计算确认界面
     *
     * @param calPayRollTask
     */
    private void checkCalRecordState(CalPayRollTask calPayRollTask) {

        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // "1" asks whether a calculation run of this task is still in progress; cancelCal passes
        // "2" to ask the same about rollback runs.
        boolean calCheck = CalTableCalHelper.checkIsHasCalingRecord(taskId, "1");
        if (calCheck) {
            // Cancel stops the operation here, so the confirm form never opens while another
            // calculation runs.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            //%s正在进行计算中，请在计算完成后再计算。
            String errMsg = ResManager.loadKDString("%s正在进行计算中，请在计算完成后再计算。", "CalPersonCalOperateList_11", "swc-hsas-formplugin",
                new Object[0]);
            getView().showErrorNotification(String.format(errMsg, calPayRollTask.getNumber()));
            return;
        }

        // 如果税前计算开关打开，则校验加载的数据
        Boolean enableTax = !SWCStringUtils.isEmpty(calPayRollTask.getOpenTaxCal()) && !SWCStringUtils
                .equals("0", calPayRollTask.getOpenTaxCal());
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // Narrows the selection to the persons allowed to calculate, given the tax switch (on when
        // openTaxCal is non-empty and not "0"). The message below states the rule: not calculated,
        // pre-tax done, calculated or failed, and not terminated for payment.
        DynamicObjectCollection calPersonDataList = CalHelper.getCalPersonData(calPersons, enableTax, taskId, null);
        if (calPersonDataList.isEmpty()) {
            String msg = ResManager.loadKDString(
                    "只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算。", "CalPersonCalOperateList_13",
                    "swc-hsas-formplugin",
                    new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(msg);
            return;
        }

        // Only eligible ids are kept here, while calPersons keeps the full selection for the
        // counts below; for example 10 selected with 7 eligible gives totalCount 10, calCount 7
        // and unCalCount 3.
        List<Long> calPersonIdList = calPersonDataList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // Receives the task's operation parameter map, the same map the lines below extend before
        // the confirm form opens.
        CalHelper.groupByCalStatusForCalPerson(calPersonDataList, operationParam);


        // The task is reloaded by getCalTaskId; its rule version, dates, proration flag and task
        // type feed the checks and the confirm form.
        Long calTaskId = getCalTaskId();
        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        HashMap<String, Long> calRuleInfoMap = new HashMap<>(2);
        // 校验计算条件
        if (checkCalConditionInvalid(calPayRollTask, taskDyObj, enableTax, calRuleInfoMap)) {
            return;
        }

        // The task's person list is replaced only after every check passes, so a refused run
        // leaves the original selection in place.
        calPayRollTask.setCalPersons(calPersonIdList);
        Boolean isHandleProration = taskDyObj.getBoolean("ishandleproration");
        // Both map entries exist here because checkCalConditionInvalid fills them whenever it
        // returns false.
        operationParam.put("salaryItemCount", String.valueOf(calRuleInfoMap.get(CAL_RULE_DATA_SIZE)));
        operationParam.put("calRuleHisId", String.valueOf(calRuleInfoMap.get(CAL_RULE_VID)));
        // Both task dates go to the calculation as yyyy-MM-dd strings; the end date is read
        // through the field key "ENDDATE".
        operationParam.put("enddate", SWCDateTimeUtils.format(taskDyObj.getDate("ENDDATE"), "yyyy-MM-dd"));
        operationParam.put("startdate", SWCDateTimeUtils.format(taskDyObj.getDate("startdate"), "yyyy-MM-dd"));
        operationParam.put("calType", "preTaxCal");
        operationParam.put("ishandleproration", String.valueOf(isHandleProration));
        operationParam.put("totalCount", String.valueOf(calPersons.size()));
        operationParam.put("calCount", String.valueOf(calPersonIdList.size()));
        operationParam.put("unCalCount", String.valueOf(calPersons.size() - calPersonIdList.size()));
        // Confirm lets the operation go on; the calculation itself continues in closedCallBack
        // under action id hsas_calconfirm once hsas_calmodeconfirm closes.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calmodeconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calconfirm"));
        showParameter.setCustomParam("taskType", taskDyObj.getString("tasktype"));
        showParameter.setCustomParam("calTaskId", calTaskId);
        getView().showForm(showParameter);
    }

    /**
     * 计算个税开关在操作之间修改校验
     * @param calPayRollTaskVo
     * @param taskDyObj
     * @param enableTax
     * @param calRuleInfoMap
     * @return
     */
    private boolean checkCalConditionInvalid(CalPayRollTask calPayRollTaskVo, DynamicObject taskDyObj,
            Boolean enableTax, Map<String, Long> calRuleInfoMap) {

        // Loads the task's rule version together with its item entries, so calRuleData holds one
        // row per item entry, each with the rule's id and name plus one salary item's id, number,
        // name, seq, calculation block and tax tag.
        DynamicObject calRuleHisObj = taskDyObj.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=",calRuleHisObj.getLong("id"));
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection(
                "id,name,calruleitementry.id,calruleitementry.salaryitem.id,calruleitementry.salaryitem.number,"
                        + "calruleitementry.salaryitem.name,calruleitementry.seq,"
                        + "calruleitementry.salaryitem.calblock,calruleitementry.salaryitem.taxtag"
                , new QFilter[]{qFilter});
        // The rule check runs first, so a rule with no items or with a deleted item is rejected
        // before any tax check.
        if (checkCalRuleData(calRuleData, calRuleHisObj.getString("name"))) {
            calPayRollTaskVo.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return true;
        }
        Map<String, String> operationParam = calPayRollTaskVo.getOperationParam();
        // preCalCheck returns false at once when tax calculation is off, so then only the rule
        // check applies.
        if (preCalCheck(enableTax, calRuleData, taskDyObj, operationParam)) {
            calPayRollTaskVo.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return true;
        }
        // Filled only when both checks pass; the size is the number of entry rows read, for
        // example 25 for a rule with 25 items.
        calRuleInfoMap.put(CAL_RULE_DATA_SIZE, (long) calRuleData.size());
        calRuleInfoMap.put(CAL_RULE_VID, calRuleHisObj.getLong("id"));
        return false;
    }


    /**
     * 校验计算
     *
     * @param enableTax
     * @param calRuleData
     * @param task
     * @return
     */
    private boolean preCalCheck(Boolean enableTax, DynamicObjectCollection calRuleData, DynamicObject task,
            Map<String, String> operationParam) {

        // With tax calculation off nothing is checked, and no tax item scheme id is added to the
        // operation parameters.
        if (!enableTax) {
            return false;
        }

        Map<Long, DynamicObject> taxSourceItemMap = new HashMap<Long, DynamicObject>(16);
        Map<Long, DynamicObject> taxResultItemMap = new HashMap<Long, DynamicObject>(16);
        boolean haveNoItemForPreTax = false;
        boolean haveNoItemForAfterTax = false;
        // Sorts each rule row by its salary item's tax tag: "1" is a tax source item and "2" a tax
        // result item. Any other tag is a non-tax item, before tax when calblock is "0" and after
        // tax otherwise. Source and result maps are keyed by salary item id, so a repeated item
        // keeps its last row.
        for (DynamicObject entryObj : calRuleData) {
            if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "1")) {
                taxSourceItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
                // 个税源项目
            } else if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "2")) {
                taxResultItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
                // 个税结果项目
            } else {
                if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.calblock"), "0")) {
                    haveNoItemForPreTax = true;
                } else {
                    haveNoItemForAfterTax = true;
                }
            }
        }

        boolean faultTaxItem =
                (enableTax && !haveNoItemForPreTax || !haveNoItemForAfterTax || taxSourceItemMap.size() == 0 || taxResultItemMap
                        .size() == 0);

        // The message names the rule from the first row; calRuleData cannot be empty here because
        // checkCalRuleData has already rejected an empty rule.
        if (faultTaxItem) {
            String msg = ResManager.loadKDString(
                    "计算规则[{0}]中的项目至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                    "CalPersonCalOperateList_8",
                    "swc-hsas-formplugin",
                    new Object[] {((DynamicObject) calRuleData.get(0)).getString("name")});
            getView().showErrorNotification(msg);
            return true;
        }

        // Zero means the task carries no tax item scheme version, so one is matched by org,
        // country and end date, and its mapping is checked against the rule's tax items.
        long taxItemSchemeVid = task.getLong("taxitemschemev.id");

        if (taxItemSchemeVid == 0) {
            taxItemSchemeVid = checkTaxItemSchema(task, taxSourceItemMap, taxResultItemMap);
        }

        // Still zero means the match or mapping check failed, and the error or result form has
        // already been shown.
        if (taxItemSchemeVid == 0) {
            return true;
        }

        // The chosen scheme version id is handed to the calculation through the operation
        // parameters.
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
        return false;
    }


    /**
     * 检查个税项目映射是否合法
     *
     * @param task
     * @param taxSourceItemMap
     * @param taxResultItemMap
     * @return
     */
    private long checkTaxItemSchema(DynamicObject task, Map<Long, DynamicObject> taxSourceItemMap,
            Map<Long, DynamicObject> taxResultItemMap) {

        // Returns the matched version id only when every tax source item appears as a pre-tax item
        // in salarymapentry and every tax result item as an after-tax item in taxmapentry.
        // Otherwise it returns 0 after showing an error or a result form.
        DynamicObject taxProjectSchObj = matchTaxProjSchemeHis(task.getLong("org.id"), task.getLong("country.id"),
                task.getDate("enddate"));
        if (taxProjectSchObj == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("当前核算任务没有对应的个税项目映射方案。", "CalPersonCalOperateList_2",
                            "swc-hsas-formplugin",
                            new Object[0]));
            return 0L;
        }

        DynamicObjectCollection salaryMapEntry = taxProjectSchObj.getDynamicObjectCollection("salarymapentry");
        DynamicObjectCollection taxMapEntry = taxProjectSchObj.getDynamicObjectCollection("taxmapentry");
        List<Long> preItemIdList = salaryMapEntry.stream()
                .map(salaryMap -> salaryMap.getLong("presalaryitem.id"))
                .collect(Collectors.toList());

        List<Long> afterItemIdList = taxMapEntry.stream()
                .map(salaryMap -> salaryMap.getLong("aftersalaryitem.id"))
                .collect(Collectors.toList());

        boolean isMatch = true;
        List<String> failList = new ArrayList<>(10);
        // Collects every missing item instead of stopping at the first, so the result form lists
        // all of them as number：name; for example one unmapped source item and two unmapped result
        // items give three lines.
        for (Entry<Long, DynamicObject> sourceEntry : taxSourceItemMap.entrySet()) {

            if (!preItemIdList.contains(sourceEntry.getKey())) {
                isMatch = false;
                // 当前核算任务对应的个税项目映射方案未包含以下个税源项目/个税结果项目。
                failList.add(sourceEntry.getValue().getString("calruleitementry.salaryitem.number")
                        + "："
                        + sourceEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        for (Entry<Long, DynamicObject> resultEntry : taxResultItemMap.entrySet()) {

            if (!afterItemIdList.contains(resultEntry.getKey())) {
                isMatch = false;
                failList.add(resultEntry.getValue().getString("calruleitementry.salaryitem.number")
                        + "："
                        + resultEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        if (!isMatch) {
            String operateName = ResManager.loadKDString("操作结果", "CalPersonCalOperateList_10",
                    "swc-hsas-formplugin", new Object[0]);
            String title = String.format(ResManager.loadKDString("当前核算任务对应的个税项目映射方案[%s]未包含以下个税源项目/个税结果项目。",
                    "CalPersonCalOperateList_9", "swc-hsas-formplugin", new Object[0]), taxProjectSchObj.getString("name"));
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
            getView().showForm(parameters);
            return 0L;
        }
        return taxProjectSchObj.getLong("id");
    }

    /**
     * 精确匹配个税项目映射方案版本
     *
     * @param orgId
     * @param countryId
     * @param endDate
     * @return
     */
    private DynamicObject matchTaxProjSchemeHis(long orgId, long countryId, Date endDate) {

        // Works in two steps. First it finds the scheme record for the org and country with status
        // "C" and enable "1" under the current-history filter. Then it picks, among that scheme's
        // history versions, the one that fits the task's end date.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] taxProjSchObjArray = helper.query("id", new QFilter[] { filter });
        // No matching scheme gives null, which checkTaxItemSchema reports as a task without a tax
        // item mapping scheme.
        if (taxProjSchObjArray.length == 0) {
            return null;
        }
        // When several schemes match, only the first returned is used.
        DynamicObject taxProjSch = taxProjSchObjArray[0];
        QFilter qFilter = new QFilter("boid", "=", taxProjSch.getLong("id"));
        // Only versions effective strictly before the end date qualify; a version starting exactly
        // on the end date is not picked.
        qFilter.and("bsed", "<", endDate);
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(qFilter);

        // Sorting by bsed descending makes queryOne return the newest qualifying version, or null
        // when none qualifies.
        return helper.queryOne("id,name,salarymapentry,presalaryitem,taxmapentry,aftersalaryitem",
                new QFilter[] { qFilter }, "bsed desc");
    }

    /**
     * 计算规则数据校验
     *
     * @return
     */
    private boolean checkCalRuleData(DynamicObjectCollection calRuleData, String calRuleName) {
        // 项目被删
        String msg = null;
        // Returns true and shows an error when the rule has no rows, or when a row's salary item
        // number is null, which is treated as a missing or deleted item. Only the first bad row is
        // reported, by its entry seq, for example row 3.
        if (null != calRuleData && calRuleData.size() != 0) {
            for (DynamicObject entry : calRuleData) {

                String str = entry.getString("calruleitementry.salaryitem.number");
                if (null == str) {
                    String errorMsg = ResManager.loadKDString(
                            "计算规则[{0}]的第{1}行分录的薪酬项目不存在或被删除了，请重新维护计算规则。",
                            "CalPersonCalOperateList_4", "swc-hsas-formplugin", new Object[0]);
                    getView().showErrorNotification(MessageFormat
                            .format(errorMsg, calRuleName, entry.getInt("calruleitementry.seq")));
                    return true;
                }
            }
            return false;
        } else {
            // This message is filled with String.format and %s, while the one above uses
            // MessageFormat with {0} and {1}.
            msg = ResManager.loadKDString("计算规则[%s]没有维护薪酬项目。",
                    "CalPersonCalOperateList_3", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(String.format(msg, calRuleName));
            return true;
        }
    }

    /**
     * Continues the flows started in beforeDoOperation, chosen by the action id of the closing
     * form. The cases are calculation confirm, calculation check wait, calculation progress,
     * rollback confirm, rollback progress, and the selection of a calculation result to open in
     * detail.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object data = e.getReturnData();
        if (SWCStringUtils.equals(actionId, "hsas_calconfirm")) {
            if (data != null) {
                Map<String, Object> backData = (Map<String, Object>) data;
                // taskInfo maps task ids to person counts; the summed count picks the path. Above
                // CalConstants.SYN_CHECK_CERT_MAX_KEY persons a wait page handles the check first,
                // otherwise the progress page opens directly. For example counts 300 and 250 give
                // 550, which is compared with that limit.
                Map<Long, Integer> taskPersonMap = (Map<Long, Integer>) backData.get("taskInfo");
                String cacheUUID = backData.get("cacheUUID").toString();
                int personCount = 0;
                for (Entry<Long, Integer> entry : taskPersonMap.entrySet()) {
                    personCount += entry.getValue();
                }

                if (personCount > CalConstants.SYN_CHECK_CERT_MAX_KEY) {
                    openCalCheckWaitPage(cacheUUID, personCount);
                } else {
                    openCalProcessPage(cacheUUID);
                }
            } else {
                // No return data means the confirm form closed without confirming, so the lock is
                // released and the list refreshed.
                releaseDistributedLock();
                getView().invokeOperation("refresh");
            }
        } else if (SWCStringUtils.equals(actionId, "hsas_calprogress")) {
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "hsas_calcheckwait")) {
            // Without a cacheUUID there is nothing to continue, and the wait page's close is
            // ignored.
            Map<String, Object> backData = (Map<String, Object>) data;
            if (backData == null || backData.get("cacheUUID") == null) {
                return;
            }
            String cacheUUID = backData.get("cacheUUID").toString();
            // The check result lives in a per-user app cache under check_cert_result_<cacheUUID>;
            // it is removed right after reading, so a later close cannot replay it.
            ISWCAppCache appCache = SWCAppCache
                    .get(String.format("SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
            String checkCertResultKey = String.format("check_cert_result_%s", cacheUUID);
            Map<String, Object> result = appCache.get(checkCertResultKey, Map.class);
            appCache.remove(checkCertResultKey);
            result.put("isCurrentView", Boolean.TRUE);
            CalHelper.handlePrompts(result, getView());
            // The progress page opens only when the check reports success and the wait page
            // returned no errMap.
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return;
            }
            Map<String, String> errMap = (Map<String, String>) backData.get("errMap");
            // An errMap means the wait page ended with an error; its errMsg is shown, if any, and
            // no calculation starts.
            if (errMap != null) {
                String errMsg = errMap.get("errMsg");
                if (SWCStringUtils.isNotEmpty(errMsg)) {
                    getView().showErrorNotification(errMsg);
                }
            } else {
                openCalProcessPage(cacheUUID);
            }
        } else if (SWCStringUtils.equals(CANCEL_CAL_CONFIRM, actionId)) {
            // The rollback runs only when the confirm form returned result "success"; any other
            // close releases the lock. The list refreshes in both cases.
            if (data != null && SWCStringUtils
                    .equals("success", (String) ((Map<String, String>) data).get("result"))) {
                doCancelCal();
            } else {
                // 释放分布式锁
                releaseDistributedLock();
            }
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "cancelCal")) {
            // The rollback progress form has closed, so the list is refreshed to show the new
            // states.
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actionId, "closecaldetailpage")) {
            // 打开所选计算结果的明细页，核算任务不存在时提示
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            // Only the first selected row is opened in the detail page.
            if (!SWCObjectUtils.isEmpty(returnData)) {
                ListSelectedRow selectRow = returnData.get(0);
                Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
                Long calTaskId = getCalTaskId();
                FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId, this.getView().getPageId());
                // A null parameter means the calculation task could no longer be found.
                if (formShowParameter == null) {
                    getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。", "CalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 打开计算缓冲页
     */
    private void openCalProcessPage(String cacheUUID) {
        // Calculation parameters are read from the app cache keyed by cacheUUID. Only the first
        // map of the cached list is used, and each of its entries becomes a custom parameter of
        // the progress form. calTimes, calTaskId, calTaskName and openTaxCal are set afterwards,
        // so they override cached entries of the same key.
        List<Map<String, Object>> param;
        ISWCAppCache calParamCache = SWCAppCache
                .get(String.format("swc_cal_param_%s", cacheUUID));
        // Polls every 500 ms until the calculation parameters appear in the cache; after
        // CAL_PARAM_MAX_WAIT_TIMES rounds, or once the thread is interrupted, it shows the error
        // and releases the calculation lock.
        int waitTimes = 0;
        // Each round reads the cache before deciding to sleep, so at most 121 reads and 120 sleeps
        // happen, about 60 seconds, before the error is shown.
        while (true) {
            param = calParamCache.get("cal_param", List.class);
            if (!SWCListUtils.isEmpty(param)) {
                break;
            } else if (waitTimes++ >= CAL_PARAM_MAX_WAIT_TIMES || Thread.currentThread().isInterrupted()) {
                getView().showErrorNotification(ResManager.loadKDString("计算参数准备失败，请重新计算。",
                        "CalPersonCalOperateList_14", "swc-hsas-formplugin", new Object[0]));
                releaseDistributedLock();
                return;
            } else {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException exception) {
                    logger.error("openCalProcessPage_getCalParam_error", exception);
                    // Restores the interrupt flag cleared by the catch, so the next round sees it
                    // and leaves with the error instead of sleeping again.
                    Thread.currentThread().interrupt();
                }
            }
        }
        Long calTaskId = this.getCalTaskId();
        FormShowParameter paramShow = new FormShowParameter();
        paramShow.setFormId("hsas_calprogress");
        paramShow.getOpenStyle().setShowType(ShowType.Modal);
        paramShow.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));
        Map<String, Object> tempParam = param.get(0);
        for (Entry<String, Object> entry : tempParam.entrySet()) {
            paramShow.setCustomParam(entry.getKey(), entry.getValue());
        }
        paramShow.setCustomParam("calTimes", this.getView().getFormShowParameter().getCustomParam("calTimes"));
        paramShow.setCustomParam("calTaskId", calTaskId);
        paramShow.setCustomParam("calTaskName", this.getView().getFormShowParameter().getCustomParam("name"));
        // 个税计算开关
        paramShow.setCustomParam("openTaxCal", TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId));
        this.getView().showForm(paramShow);
    }

    /**
     * The wait form gets the cache key and the person count; its close returns to the
     * hsas_calcheckwait branch of closedCallBack.
     */
    private void openCalCheckWaitPage(String cacheUUID, int personCount) {

        FormShowParameter paramShow = new FormShowParameter();
        paramShow.setFormId("hsas_calcheckwait");
        paramShow.getOpenStyle().setShowType(ShowType.Modal);
        paramShow.setCloseCallBack(new CloseCallBack(this, "hsas_calcheckwait"));
        paramShow.setCustomParam("cacheUUID", cacheUUID);
        paramShow.setCustomParam("personCount", personCount);
        this.getView().showForm(paramShow);
    }

    /**
     * 核算报告历史
     */
    private void openCalreportHis() {
        // Lists this task's calculation records in a new main tab, newest start time first. The
        // page id joins this view's page id with the task id, so reopening for the same task uses
        // the same page id.
        Long calTaskId = getCalTaskId();
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        OpenStyle openStyle = show.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calTaskId", calTaskId);
        QFilter filter = new QFilter("caltask.id", QCP.equals, calTaskId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        show.setPageId(this.getView().getPageId() + "_" + calTaskId);
        this.getView().showForm(show);
    }

    /**
     * Empty override, so nothing from the superclass runs after data binding on this list.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * 批量回滚计算结果前展示数据统计信息，由于此时还未删除数据，所以该方法的数据都直接用登记的人员进行处理
     */
    public void cancelCal(CalPayRollTask calPayRollTask) {
        // "2" asks whether a rollback of this task is still in progress, the counterpart of "1"
        // used for calculation.
        boolean calCheck = CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "2");
        if (calCheck) {
          //%s正在进行回滚中，请在回滚完成后再回滚。
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            String errMsg = ResManager.loadKDString("%s正在进行回滚中，请在回滚完成后再回滚。", "CalPersonCalOperateList_12", "swc-hsas-formplugin",
                new Object[0]);
            getView().showErrorNotification(String.format(errMsg, calPayRollTask.getNumber()));
            return;
        }

        // An empty selection is refused with a tip rather than an error.
        if (calPayRollTask.getCalPersons().size() <= 0) {
            //请至少选择一条汇总行数据进行操作。
            getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableListCalPlugin_25", "swc-hsas-formplugin",
                            new Object[0]));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }

        List<Long> calPersonIdList = calPayRollTask.getCalPersons();
        // 查看待取消人员信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // Only id and calstatus are read; if none of the selected ids exists any more, the same
        // tip is shown.
        DynamicObjectCollection calPersons = helper
                .queryOriginalCollection("id,calstatus", filter.toArray());
        if (calPersons == null || calPersons.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "CalPersonCalOperateList_5", "swc-hsas-formplugin",
                            new Object[0]));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }

        int cancelCalCount = 0;
        int failCount = 0;
        List<Long> rollBackCalIdList = new ArrayList<>(10);
        // The tax switch here comes from the task's stored tax status, not from openTaxCal as in
        // calculation.
        boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTask.getCalPayRollTaskId());
        // Counts rollback-eligible persons and keeps their ids; for example 5 rows with 3 in
        // rollback states give cancelCalCount 3 and failCount 2.
        for (DynamicObject calPerson : calPersons) {

            if (CAL_ROLL_BACK_STATUS_FOR_TAX.contains(calPerson.getString("calstatus"))) {
                cancelCalCount++;
                rollBackCalIdList.add(calPerson.getLong("id"));
            }
        }
        // When nothing is eligible the operation is refused, and a failed operation log is
        // written. An error while logging becomes a KDBizException, which makes beforeDoOperation
        // release the lock.
        if (cancelCalCount == 0) {
            //所选核算记录正在处理中/未计算/已审核，无法计算回滚。
            String errorMsg = ResManager.loadKDString("所选核算记录正在处理中/未计算/已审核，无法计算回滚。","HSASCalTableListCalPlugin_23",
                    "swc-hsas-formplugin",
                    new Object[0]);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(errorMsg);
            String opName = ResManager
                    .loadKDString("计算回滚", "CalResultCoverListPlugin_11", "swc-hsas-formplugin", new Object[0]);
            String opResult = ResManager
                    .loadKDString("操作失败", "CalResultCoverListPlugin_13", "swc-hsas-formplugin", new Object[0]);
            try {
                SWCLogServiceHelper.addLog(this.getView(), opName, opResult);
            } catch (Exception e) {
                logger.error("CalPersonCalOperateList.cancelCal: ", e);
                throw new KDBizException(e.getMessage());
            }
            return;
        }

        Long calTaskId = getCalTaskId();
        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        HashMap<String, Long> calRuleInfoMap = new HashMap<>(2);
        // 校验计算条件
        if (checkCalConditionInvalid(calPayRollTask, taskDyObj, enableTax, calRuleInfoMap)) {
            return;
        }

        failCount += calPersons.size() - cancelCalCount;
        // 将可回滚人员缓存
        try {
            // The eligible ids are stored as JSON in the page cache, because doCancelCal runs
            // later, from the confirm form's close callback, and reads them back from there.
            getPageCache().put(BK_CAL_ID_LIST_CACHE_KEY, JSONUtils.toString(rollBackCalIdList));
        } catch (IOException e) {
            logger.error(e);
        }
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        // 拉起计算回滚确认界面
        openCancelCalConfirmPage(cancelCalCount, failCount, rollBackCalIdList);
    }

    /**
     * Shows hsas_calconfirm in rollback mode: the counts go as strings, isCancel is "true", and
     * setCalTaskParam adds task data for the eligible ids. Closing it returns to the
     * cancelCalConfirm branch of closedCallBack.
     */
    private void openCancelCalConfirmPage(int cancelCalCount, int failCount, List<Long> passIdList) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calconfirm");
        //计算回滚确认
        showParameter.setCaption(ResManager.loadKDString("计算回滚确认", "HSASCalTableListCalPlugin_26", "swc-hsas-formplugin",
                new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CANCEL_CAL_CONFIRM));
        Map<String, Object> paramMap = new HashMap<>(16);

        paramMap.put("cancelCalCount", String.valueOf(cancelCalCount));
        paramMap.put("failCount", String.valueOf(failCount));
        paramMap.put("isCancel", String.valueOf(true));
        CalTableCalHelper.setCalTaskParam(paramMap, passIdList, getCalTaskInfo("id,org.id,payrolldate,calrulev.id"));
        showParameter.setCustomParams(paramMap);
        this.getView().showForm(showParameter);
    }

    private void doCancelCal() {
        // 组装数据并进行计算回滚
        List<Long> rollBackCalIdList = getCancelCalDirectlyIdList(BK_CAL_ID_LIST_CACHE_KEY);
        long calTaskId =  getCalTaskId();
        // 获取计算规则的薪酬项目数量
        int salaryItemCount = assembleSalaryItemCount(calTaskId);
        String opName = ResManager
            .loadKDString("计算回滚", "CalResultCoverListPlugin_11", "swc-hsas-formplugin", new Object[0]);
        String opResult = ResManager
            .loadKDString("操作成功", "CalResultCoverListPlugin_12", "swc-hsas-formplugin", new Object[0]);
        try {
            // The success log is written first; if it fails, a KDBizException is thrown before any
            // record, request or status is saved.
            SWCLogServiceHelper.addLog(this.getView(), opName, opResult);
        } catch (Exception e) {
            logger.error("CalPersonCalOperateList.doCancelCal: ", e);
            throw new KDBizException(e.getMessage());
        }
        // The rollback gets its own calculation record with optype "2" and the number of persons
        // being rolled back; its id ties together the request, the cache and the service call
        // below.
        Long recordId = saveCalRecordData(calTaskId, rollBackCalIdList.size(), salaryItemCount);
        // Registers an "uncal" request in DOING state for this record and person count.
        CalRequestHelper.saveCalRequest(calTaskId, rollBackCalIdList.size(), "uncal", CalRequestStatusEnum.DOING.getCode(), recordId, null);
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
        // Ids are cached per record, under SWC_CAL_<recordId> with key
        // cache_calPersonIdList_Key_<recordId>, before the person states are updated.
        appCache.put(String.format("cache_calPersonIdList_Key_%s", recordId), rollBackCalIdList);
        CalHelper.cacheAndUpdateCalPersonStatus(rollBackCalIdList, recordId);
        // 释放分布式锁
        releaseDistributedLock();
        // Calls cancelCal of IHSCSService in the hscs app with the task id, record id, person ids
        // and "cancelcal".
        SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal", new Object[] {
                calTaskId, recordId, rollBackCalIdList, "cancelcal" });
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_cancelcalprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> parameterMap = new HashMap<>(8);
        parameterMap.put("calTaskId", calTaskId);
        parameterMap.put("calRecordId", recordId);
        parameterMap.put("cancelCount", rollBackCalIdList.size());
        parameterMap.put("startTime", SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        parameterMap.put("calTaskName",getCalTaskInfo("name").getString("name"));
        showParameter.setCustomParams(parameterMap);
        // When the progress form closes, the "cancelCal" branch of closedCallBack refreshes the
        // list.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCal"));
        this.getView().showForm(showParameter);
    }

    /**
     * 计算回滚取消的人员
     *
     * @return
     */
    private List<Long> getCancelCalDirectlyIdList(String calPersonIdListCacheKey) {
        IPageCache pageCache = this.getPageCache();
        // A JSON error is logged, and both it and a missing value leave the list null, which
        // becomes an empty list below.
        String cancelCalIdListStr = (String) pageCache.get(calPersonIdListCacheKey);
        List<Long> cancelCalDirectlyIdList = null;
        try {
            cancelCalDirectlyIdList = (List<Long>)JSONUtils.cast(cancelCalIdListStr, List.class);
        } catch (IOException e1) {
            logger.error(e1);
        }
        if (cancelCalDirectlyIdList == null) {
            cancelCalDirectlyIdList = new ArrayList<>(0);
        }
        return cancelCalDirectlyIdList;
    }

    /**
     * 组装计算规则数据
     *
     * @param calTaskId
     * @return
     */
    private int assembleSalaryItemCount(Long calTaskId) {
        // Counts the entry rows of the task's rule version with the history-version filter added;
        // the count is saved as salaryitemcount on the rollback record.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        // 获取计算规则
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // 添加历史版本过滤条件
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection(
                "id,name,calruleitementry.id", new QFilter[]{qFilter});

        return calRuleData.size();
    }

    /**
     * 保存核算记录
     * @param calTaskId
     * @param dataSize
     * @param salaryItemCount
     * @return
     */
    private Long saveCalRecordData(Long calTaskId, int dataSize, Integer salaryItemCount) {
        // Builds one hsas_calrecord with calstatus "1" and optype "2". Start, create and modify
        // times share one timestamp, the current user is both creator and modifier, and reportnum
        // comes from CalHelper.getReportNum. The id is read after saveOne.
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();

        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", dataSize);
        calRecord.set("starttime", nowDate);
        calRecord.set("calstatus", "1");
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", CalHelper.getReportNum());
        calRecord.set("optype", "2");
        calRecordHelper.saveOne(calRecord);
        return calRecord.getLong("id");
    }
}
