/*
 * Drives the form for creating, editing and copying a payroll calculation task by reacting to
 * framework events on a single data model. The fields form a cascade: choosing a payroll group
 * enables the scene picker, a scene picked from a custom list fills group version, rule, period
 * type and related ids, and a chosen period then fills dates, the rule version, the calculation
 * count and a default name, while any change higher up clears everything below it. Page-cache keys
 * such as "allmodify", "saveContinueConfirm" and the per-page first-copy and first-init flags
 * carry state between the bind, change, operation and callback handlers. Saving runs a fixed chain
 * of checks and may stop for a confirmation dialog whose callback then reruns the save. After a
 * successful save it can add calculation persons automatically and close the form.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskSummaryService;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsas.common.enums.AfterCalEnum;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 功能说明：新建、修改、复制核算任务
 */
public class CalPayrollTaskNewEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Logger whose only use is recording a failure to parse the default start date when the
     * rule-version picker opens.
     */
    private static final Log log = LogFactory.getLog(CalPayrollTaskNewEdit.class);

    /** 如何处理折算字段值 */
    private static final String ISHANDLEPRORATION = "ishandleproration";
    /**
     * Fields disabled on a new record until the cascade reaches them: a changed payroll group
     * enables the scene, a scene version enables the period, and a valid period enables the rate
     * and pay dates.
     */
    private static final String[] BATCH_DISABLE_FIELDS = {"payrollscene", "period",
            "calrulev", "exratedate", "paydate", CalPayrollTaskNewEdit.ISHANDLEPRORATION};

    /**
     * Lower bound of the effective-date range given to the rule-version picker; it is parsed again
     * each time that picker opens.
     */
    private static final String DEFAULT_START_DATE = "0001-01-01";
    /**
     * Callback id of the result-cover confirmation, so confirmCallBack can tell that dialog apart
     * from the task-confirm dialogs.
     */
    private static final String RESULT_COVER_CALLBACK_KEY = "result_cover_callback";
    private static final String HRQXX0183 = "2B+PAOIVQZOE";

    /**
     * The scene service attaches this plugin as the F7 listener of the four listed fields, which
     * is how beforeF7Select gets called for them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 方案、数据包、计算规则版本、核算周期的F7过滤设置
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this,
                new String[] {"payrollscene", "payrollgroup", "calrulev", "period"});
    }

    /**
     * Disables the cascade fields whenever a blank record is created, so the user has to choose a
     * payroll group first.
     */
    public void createNewData(BizDataEventArgs e) {
        for (String field : BATCH_DISABLE_FIELDS) {
            this.getView().setEnable(Boolean.FALSE, field);
        }
    }

    /* BEGIN TABLE */

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // The default tracker is filled in before the dirty flag is reset, so that default does
        // not count as a user change when the form is closed.
        super.afterCreateNewData(eventObject);

        // 新增页面中设置默认核算跟踪人
        setDefaultTracker();

        // 画面初始化完成后，重置数据变化标识
        getModel().setDataChanged(false);
    }

    /**
     * The copy branch runs only once per page, because it stores "false" under the page id plus
     * "isFirstCopy"; without that guard a later rebind would wipe the user's edits again.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String isFirstCopy = "isFirstCopy";
        IPageCache pageCache = this.getPageCache();
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
                && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            /* 复制界面特别设置 */
            this.getView().setEnable(Boolean.FALSE, "calrulev", "exratedate", "paydate");

            // 复制页面中设置默认核算跟踪人
            setDefaultTracker();

            // 如果是复制，核算方式设为默认，清空历史核算任务及周期相关字段
            IDataModel iDataModel = getModel();
            // The creation method, the template history, the period-driven fields and the number
            // are cleared, so the copy is calculated as a fresh task and is not treated as a
            // continuation of the source.
            iDataModel.setValue("tasknewmethod", "1");
            iDataModel.setValue("tasknewtplhis", null);
            iDataModel.setValue("calrulev", null);
            iDataModel.setValue("period", null);
            iDataModel.setValue("calcount", null);
            iDataModel.setValue("number", null);

            DynamicObject dataEntity = iDataModel.getDataEntity();
            // 复制时按顺序校验字段对应的数据是否仍有效，无效则清空后面的信息
            List<String> orderFieldList = Arrays.asList("payrollgroup.id",
                    "payrollgroupv.id",
                    "payrollscene.id",
                    "payrollscenev.id",
                    "calrule.id",
                    "periodtype.id",
                    "callistrule.id");
            // Positions 0 to 6 hold the field keys and positions 7 and 8 hold the two list-view
            // checks, so one index from either check picks the error message key.
            List<String> allOrderFieldList = new ArrayList<>(orderFieldList);
            allOrderFieldList.addAll(Arrays.asList(
                    CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
                    CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString()));
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            int index;
            // Both checks return a negative value when valid and otherwise an index into
            // allOrderFieldList. The view check runs only if every field passed, and it is given
            // the field count, seven, so its failures map to positions 7 and 8.
            if ((index = payRollTaskService.checkFieldValid(orderFieldList, dataEntity)) < 0
                    && (index = payRollTaskService.checkCalListViewValid(dataEntity, orderFieldList.size())) < 0) {
                // 字段及核算列表视图均有效，校验周期类型并设置核算周期过滤
                payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this, dataEntity.getLong("periodtype.id"));
            } else {
                // 清除无效字段及后面的字段值
                if (index == 0) {
                    clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "calrule",
                            "periodtype", "calfrequency", "aftercal", "callistviewv", "org");
                } else {
                    clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule",
                            "periodtype", "calfrequency", "aftercal", "callistviewv");
                }
                // 显示无效字段的错误信息
                Map<String, String> fieldErrMsgWhenCopyMap = payRollTaskService.getFieldErrMsgWhenCopyMap();
                // For example, index 7 looks up the message for CAL_LIST_VIEW_IN_GROUP and index 1
                // the message for "payrollgroupv.id".
                String errFieldKey = allOrderFieldList.get(index);
                String errMsg = fieldErrMsgWhenCopyMap.get(errFieldKey);
                this.getView().showErrorNotification(errMsg);
            }
            // Marks the copy initialisation as done for this page id.
            pageCache.put(this.getView().getPageId() + isFirstCopy, Boolean.FALSE.toString());
            // 根据数据包和方案设置折算字段是否可编辑
            setProrationCalEnable(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 判断并设置工具栏的修改按钮是否可见
        setToolbarVisible();

        // 修改时设置字段是否可编辑（全部修改或部分修改）
        setViewLockableForModify();

        // 根据核算周期类型过滤核算周期
        setFilterForPeriod();

        // 将核算年份对应的日期，格式化为yyyy年
        setPayrollYearShow();

        // 设置核算跟踪人的过滤
        setTrackerFilter();

        // 复制或修改的首次加载时，清空初始化操作导致的数据变化标识
        clearDataChangeForFirstInit();

        // 设置合计
        updateSummary();

        // Runs after setViewLockableForModify, so a partial-modify page, where "allmodify" is
        // "false", keeps the proration field disabled.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            setProrationCalEnable(true);
        }
    }

    /**
     * 根据数据包版本和方案设置折算字段是否可编辑，非初始化时同时写入折算值
     */
    private void setProrationCalEnable(boolean isInit) {
        DynamicObject data = getModel().getDataEntity();
        long payrollgroupVid = data.getLong("payrollgroupv.id");
        long payrollsceneId = data.getLong("payrollscene.id");
        if (payrollgroupVid == 0L || payrollsceneId == 0L) {
            return;
        }
        // A null value, as on a new or copied page, does not count as partial modify, so only an
        // explicit "false" disables the field here.
        final String isAllModify = this.getView().getPageCache().get("allmodify");
        String prorationCal = PayRollTaskHelper.getProrationCalValue(payrollgroupVid, payrollsceneId);
        if ("1".equals(prorationCal) && !SWCStringUtils.equals(Boolean.FALSE.toString(), isAllModify)) {
            this.getView().setEnable(Boolean.TRUE, ISHANDLEPRORATION);
        } else {
            this.getView().setEnable(Boolean.FALSE, ISHANDLEPRORATION);
        }
        // Only the scene-pick callback passes false, because a new scene has to bring its own
        // proration value, while binds must keep the stored one.
        if (!isInit) {
            getModel().setValue(ISHANDLEPRORATION, prorationCal);
        }
    }

    /**
     * 设置合计
     */
    private void updateSummary() {
        // Recomputes the summary figures shown in the header through the summary service, which
        // works on this plugin.
        PayRollTaskSummaryService.createInstance().setTaskSummary(this);
    }

    /**
     * 设置部分锁定字段是否可编辑
     */
    private void setViewLockableForModify() {
        // Applies only to an edit opened with from=modify and only while "allmodify" is still
        // unset, so the uncalculated-person count is not queried again on a later rebind.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String from = (String) formShowParameter.getCustomParam("from");
        if (OperationStatus.EDIT.equals(status)
                && SWCStringUtils.equalsIgnoreCase(from, "modify")
                && this.getPageCache().get("allmodify") == null) {
            // 设置修改界面[是否全员修改]信息，此字段不显示于界面
            setFieldsEditAndLock();
        }
    }

    /**
     * Copy and after-the-fact modify pages set fields during binding. The dirty flag is reset once
     * per page id, so closing the form without edits does not prompt the user.
     */
    private void clearDataChangeForFirstInit() {
        String isFirstInit = "IsFirstInit";
        IPageCache pageCache = this.getPageCache();
        if ((getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
                || pageCache.get("allmodify") != null)// 复制或事后修改
                && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstInit))) {
            this.getModel().setDataChanged(false);
            pageCache.put(this.getView().getPageId() + isFirstInit, Boolean.FALSE.toString());
        }
    }

    /**
     * 根据核算周期类型过滤核算周期
     */
    private void setFilterForPeriod() {
        // A period type id of 0 means none is chosen, and then no period filter is applied.
        IDataModel iDataModel = getModel();
        DynamicObject dataEntity = iDataModel.getDataEntity();
        Long periodTypeId = dataEntity.getLong("periodtype.id");
        if (periodTypeId != 0L) {
            PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, periodTypeId);
        }
    }

    /**
     * 设置核算任务当前核算次数
     */
    private void setCalCount() {
        // Compares the group, scene and period key of the stored task with the current one. If
        // they are equal, the stored count is put back. Otherwise the service computes a new
        // count, and null becomes "1". A new task has primary key 0, so srcTaskDyObj stays null
        // and the count is always recomputed.
        Long taskId = (Long) getModel().getDataEntity().getPkValue();
        DynamicObject srcTaskDyObj = null;
        if (taskId != 0L) {
            srcTaskDyObj = CalPayrollTaskHelper.queryOriginalTaskInfoById("id,payrollgroup.id,payrollscene.id,period.id,calcount", taskId);
        }
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        String srcPayRollGrpSceneAndPeriodKey = payRollTaskService.getPayRollGrpSceneAndPeriodKey(srcTaskDyObj);
        String currPayRollGrpSceneAndPeriodKey = payRollTaskService.getPayRollGrpSceneAndPeriodKey(getModel().getDataEntity());
        // Both null checks are needed: a new task has no stored row, and in that case the key of
        // the current record must not be compared with a null key.
        boolean isNeedRollBackCalCount = srcPayRollGrpSceneAndPeriodKey != null && srcTaskDyObj != null
                && srcPayRollGrpSceneAndPeriodKey.equals(currPayRollGrpSceneAndPeriodKey);
        if (isNeedRollBackCalCount) {
            // 数据包、方案、核算周期均未更改时，不更新核算次数，还原为原值
            getModel().setValue("calcount", srcTaskDyObj.get("calcount"));
            return;
        }
        // 设置核算任务的核算次数
        String calCount = payRollTaskService.getCalCount(getModel().getDataEntity());
        // For example, if the service finds no earlier task for the current combination and
        // returns null, the count becomes "1".
        getModel().setValue("calcount", calCount == null ? "1" : calCount);
    }

    /**
     * 单据字段值变化后触发事件进行相关业务变动
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // 获得变化属性值的承载体
        ChangeData[] changeSets = args.getChangeSet();

        // 未变化时，返回，不做其它处理
        if (SWCArrayUtils.isEmpty(changeSets)) {
            return;
        }

        String name = args.getProperty().getName();
        switch (name) {
            // 切换所选工资核算任务所属数据包
            case "payrollgroup":
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // getFieldPkId gives null for a cleared reference, which is how the cleared-group
                // case below is detected.
                Long oldPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject) changeSets[0].getOldValue());
                Long newPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject) changeSets[0].getNewValue());
                // The group was cleared, so every dependent field is emptied and the downstream
                // pickers are disabled again.
                if (newPayRollGroupId == null) {
                    clearFields("payrollgroupv", "payrollscene", "payrollscenev",
                            "calrule", "calrulev", "periodtype", "period", "callistviewv", "org", "exratedate", "paydate");
                    getView().setEnable(Boolean.FALSE, "payrollscene", "period",
                            "calrulev", "exratedate", "paydate");
                } else if (!newPayRollGroupId.equals(oldPayRollGroupId)) {
                    // 数据包信息改变清空方案、核算周期、计算规则版本及（附属信息）等信息
                    clearFields("payrollgroupv", "payrollscene", "payrollscenev",
                            "calrule", "calrulev", "periodtype", "period", "callistviewv", "org", "exratedate", "paydate");
                    // 重新填充组织
                    getModel().setValue("org", PayRollTaskService.createInstance()
                            .getDyObjFieldId((DynamicObject) changeSets[0].getNewValue(), "org"));
                    getView().setEnable(Boolean.TRUE, "payrollscene");
                } else {
                    getView().setEnable(Boolean.TRUE, "payrollscene");
                }
                break;

            // 任务类型变化后，调整是否自动添加核算人员
            case "tasktype":
                // A task type of "0" turns automatic person adding on; any other type turns it
                // off.
                adjustAutoAddPersonSwitch((String) args.getChangeSet()[0].getNewValue());
                break;

            // 方案版本变化后，调整核算后处理方式及相关字段
            case "payrollscenev":
                // The scene version drives the after-calculation mode, the calculation rule and
                // the period.
                adjustCalRuleAndPeriodType((DynamicObject) changeSets[0].getNewValue());
                break;

            // 核算周期类型变更后，带出核算频率
            case "periodtype":
                DynamicObject periodTypeInfo;
                // A cleared period type, or one with id 0, also clears the frequency. Otherwise
                // the frequency is copied from the type's own calfrequency reference.
                if ((periodTypeInfo = (DynamicObject) changeSets[0].getNewValue())
                        == null || periodTypeInfo.getLong("id") == 0L) {
                    getModel().setValue("calfrequency", null);
                } else {
                    getModel().setValue("calfrequency", periodTypeInfo.getLong("calfrequency.id"));
                }

                break;
            // 核算周期
            case "period":
                // Picking the same period again does nothing. checkDataUnChanged returns false if
                // either side is null, so a first pick or a clear always goes on.
                if (checkDataUnChanged(changeSets)) {
                    return;
                }
                // 核算周期变化后，调整周期相关字段
                adjustFieldAboutPeriod((DynamicObject) changeSets[0].getNewValue());
                break;
            case "calrulev":
                // A new rule version has to contain a payout item when the task pays individuals.
                verifyCalRuleVHasPayoutItem();
                break;
            default:
                break;
        }

    }

    /**
     * Compares the two references by id only, so a reloaded copy of the same period still counts
     * as unchanged.
     */
    private boolean checkDataUnChanged(ChangeData[] changeSets) {
        DynamicObject oldDyObj = (DynamicObject) changeSets[0].getOldValue();
        DynamicObject newDyObj = (DynamicObject) changeSets[0].getNewValue();
        //dyObj may be null ,so can't use oldDyObj.equals(newDyObj)
        return oldDyObj != null && newDyObj != null && oldDyObj.getLong("id") == newDyObj.getLong("id");
    }

    /**
     * 根据核算周期调整相关字段及逻辑
     *
     * @param periodDyObj 核算周期动态对象
     */
    private void adjustFieldAboutPeriod(DynamicObject periodDyObj) {
        clearFields("calrulev",
                "STARTDATE", "ENDDATE",
                "payrollyearshow", "payrolldate",
                "payrollyear", "payrollmonth",
                "exratedate", "paydate");
        // A cleared period also disables the fields that only make sense once a period is known.
        if (periodDyObj == null || periodDyObj.getLong("id") == 0L) {
            // 核算周期字段为空时也应处理字段可录入性
            getView().setEnable(Boolean.FALSE, "calrulev", "exratedate", "paydate");
            return;
        }

        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();

        // 校验方案对应的核算名单规则在周期结束日期是否有效
        DynamicObject payRollSceneVDyObj;
        Long calListRuleID;
        // The check runs only if the scene version has a calculation list rule (id not 0). That
        // rule must still be valid on the period's end date; otherwise the period is rejected.
        if ((payRollSceneVDyObj = getModel().getDataEntity().getDynamicObject("payrollscenev")) != null
                && (calListRuleID = payRollSceneVDyObj.getLong("callistrule.id")) != 0L) {
            String errMsg;
            if ((errMsg = payRollTaskService.checkCalListRuleV(calListRuleID, periodDyObj.getDate("enddate"))) != null) {
                // 校验不通过则清空周期并禁止填写相关字段
                this.getView().showErrorNotification(errMsg);
                this.getView().setEnable(Boolean.FALSE, "calrulev", "exratedate", "paydate");
                clearFields("period");
                return;
            }
        }
        // 根据核算周期和计算规则设置日期及计算规则版本
        long calRuleId = getModel().getDataEntity().getLong("calrule.id");
        payRollTaskService.setDateAboutPeriodAndCalRuleV(this.getView(), periodDyObj, calRuleId);

        // 设置核算任务的核算次数（默认任务名称依赖核算次数）
        setCalCount();

        // 根据方案、核算周期自动生成核算任务名称
        String defaultPayRollTaskName = payRollTaskService.getCalPayRollTaskDefaultName(getModel().getDataEntity());
        // An empty generated name clears the name field instead of storing an empty string.
        if (defaultPayRollTaskName.length() > 0) {
            getModel().setValue("name", defaultPayRollTaskName);
        } else {
            getModel().setValue("name", null);
        }

        // 设置汇率日期、发放日期为可编辑
        getView().setEnable(Boolean.TRUE, "exratedate", "paydate");

        // Refreshes the whole view so that dates and the rule version set through the service are
        // displayed.
        getView().updateView();
    }

    /**
     * 根据方案所选版本带出核算后处理方式，并联动核算周期设置
     */
    private void adjustCalRuleAndPeriodType(DynamicObject paySceneVDyObj) {
        if (!SWCObjectUtils.isEmpty(paySceneVDyObj)) {
            // 核算后处理方式的值需要同步调整
            clearFields("calrulev", "period", "aftercal", "exratedate", "paydate");
            getModel().setValue("aftercal", paySceneVDyObj.getString("aftercal"));
            getView().setEnable(Boolean.TRUE, "period");
        } else {
            clearFields("payrollgroupv", "calrule", "calrulev",
                    "periodtype", "period", "aftercal", "callistviewv", "exratedate", "paydate");
            getView().setEnable(Boolean.FALSE, "period");
        }
        getView().setEnable(Boolean.FALSE, "calrulev", "exratedate", "paydate");
    }

    /**
     * 根据核算任务类型设置是否自动添加核算人员
     */
    private void adjustAutoAddPersonSwitch(String taskType) {
        if (taskType == null) {
            return;
        }

        Boolean isCommonSwitch = "0".equals(taskType);
        getModel().setValue("isautoaddperson", isCommonSwitch);
        // 刷新该字段的展示
        getView().updateView("isautoaddperson");
    }

    /* END TABLE */

    /* BEGIN F7 EVENT */

    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 获取字段名称
        String fieldKey = event.getProperty().getName();
        // The cast assumes every registered F7 opens as a list, which holds for the four fields
        // registered above.
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case "payrollgroup":
                // 数据包按组织权限过滤
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                // Adds the org permission filter to the picker's own filter list in place, so only
                // permitted groups are listed.
                PayRollTaskService.setOrgAuthorFilter(qFilters);
                break;
            case "payrollscene":
                // 直接取消弹出默认界面，显示方案选择记录列表
                event.setCancel(true);
                // 已指定数据包时才弹出方案选择列表
                DynamicObject payRollGrpDyObj;
                long payRollGrpId;
                if ((payRollGrpDyObj = (DynamicObject) getModel().getValue("payrollgroup")) != null
                        && (payRollGrpId = payRollGrpDyObj.getLong("id")) != 0L) {
                    // The list is built for today's date without its time part, which picks the
                    // group's versions effective now.
                    ListShowParameter showParameter = PayRollTaskService.createInstance()
                            .getPayRollGroupEntityInfoShowParameter(payRollGrpId,
                                    SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                    // 核算任务的方案选择列表：按生效日期的核算组版本过滤
                    showParameter.setFormId("hsas_sceneinfolist");
                    showParameter.setCustomParam("payRollGrpId", payRollGrpId);
                    // 选择后在回调中回填方案信息
                    showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                    getView().showForm(showParameter);
                }
                break;
            case "calrulev":
                // 计算规则版本页面自动过滤所选择的计算规则下的有效版本数据
                DynamicObject calRuleDy = (DynamicObject) getModel().getValue("calrule");
                if (calRuleDy != null) {
                    long calRuleId = calRuleDy.getLong("id");
                    // Lists only versions of the chosen rule, found by its boid, that have a valid
                    // data status.
                    QFilter qFilter = new QFilter("boid", "=", calRuleId);
                    qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
                    // 生效日期范围：最早日期至核算周期结束日期
                    Date enddate = getModel().getDataEntity().getDate("period.enddate");
                    Date startdate = null;
                    // If parsing fails, the error is logged and the start bound is passed as null.
                    try {
                        startdate = SWCDateTimeUtils.parseDate(DEFAULT_START_DATE);
                    } catch (ParseException e) {
                        log.error(e);
                    }
                    param.setCustomParam("effdatestart", startdate);
                    param.setCustomParam("effdateend", enddate);
                    param.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            default:
                break;
        }
    }

    /* END F7 EVENT */

    /**
     * 操作前校验：保存前的结果覆盖确认、任务确认及修改校验，修改前的状态校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // This page flag is set only after the user accepts the result-cover dialog. Once
                // set, it skips the check on later saves from this page.
                Boolean isContinueChange = pageCache.get("saveContinueConfirm", Boolean.class);
                // The save is cancelled and the dialog's callback reruns it after the cover data
                // is deleted.
                if (!Boolean.TRUE.equals(isContinueChange) && checkResultCoverChanged()) {
                    String msg = ResManager.loadKDString("检测到调整后的计算规则版本上有薪酬项目被调整为不允许结果覆盖，"
                            + "若存在覆盖数据，系统会清空。", "CalPayrollTaskNewEdit_9", "swc-hsas-formplugin");
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(RESULT_COVER_CALLBACK_KEY));
                    args.setCancel(true);
                    break;
                }

                // 如果是新增单据，保存前进行任务确认
                TaskConfirmEnum taskConfirmEnum;
                // Applies only to an unsaved task with primary key 0. If getInstance returns null
                // for this entity and task type, the step is skipped. A true result from
                // confirmBeforeSave means a dialog is open, so the save waits for confirmCallBack.
                if (Long.valueOf(0L).equals(getModel().getDataEntity().getPkValue()) && (taskConfirmEnum = TaskConfirmEnum
                        .getInstance(this.getView().getEntityId(), "0".equals(getModel().getValue("tasktype")))) != null
                        && taskConfirmEnum.confirmBeforeSave(this)) {
                    args.setCancel(true);
                    break;
                }

                // The helper has already cancelled the operation and shown the message, so this
                // method only returns.
                if (checkIsOpenAddPersonTable(args)) {
                    return;
                }
                if (checkBeforeSave(args)) {
                    return;
                }

                // These run after all checks, so a cancelled save leaves the count and the
                // creation fields as they were.
                setCalCount();
                setCreateTaskInfo();

                // 部分修改时，将标识传给保存操作
                if (Boolean.FALSE.toString().equals(getPageCache().get("allmodify"))) {
                    OperateOption operateOption = formOperate.getOption();
                    operateOption.setVariableValue("allmodify", Boolean.FALSE.toString());
                }

                break;
            // Modify is blocked while persons are being added, and then the task status is
            // checked.
            case "modify":
                if (checkIsOpenAddPersonTable(args)) {
                    return;
                }
                checkBeforeModify();
                break;
            default:
                break;
        }
    }

    /**
     * For an unsaved task the id is 0, and the service decides what that means.
     */
    private boolean checkResultCoverChanged() {
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        DynamicObject dataEntity = getModel().getDataEntity();
        long calRuleVid = dataEntity.getLong("calrulev.id");
        long calTaskId = dataEntity.getLong("id");
        return payRollTaskService.checkResultCoverChanged(calTaskId, calRuleVid);
    }

    /**
     * 弹出页面关闭、返回之后的下文处理
     *
     * @param closedCallBackEvent 关闭弹出页面参数上下文
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // 无返回值时不处理
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (SWCObjectUtils.isEmpty(returnDataObj)) {
            return;
        }

        switch (closedCallBackEvent.getActionId()) {

            // 薪资方案信息反向填至本核算任务
            case "hsas_payrollgrpschis":
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnDataObj;
                // Uses the first selected row only. The service returns either a list of error
                // messages or a map from field key to id.
                Object result = PayRollTaskService.checkAndGetPayRollGroupInfo((Long) returnDataList.get(0).getPrimaryKeyValue());
                if (result instanceof List) {
                    // 校验不通过，显示错误信息
                    for (String errMsg : (List<String>) result) {
                        this.getView().showErrorNotification(errMsg);
                    }
                } else if (result instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Long> resultMap = (Map<String, Long>) result;
                    // If the period type is invalid, this returns true and none of the picked
                    // values are written.
                    boolean isInValid = PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                    if (isInValid) { //结果非法直接返回
                        return;
                    }
                    // 写入核算任务相应字段
                    resultMap.forEach((k, v) -> getModel().setValue(k, v));

                    // 重置折算相关字段值
                    setProrationCalEnable(false);

                    getView().updateView();

                    // Adds payrollscene to the data entity's set of business-changed fields, which
                    // beforeClosed later trims.
                    BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true),
                            Collections.singletonList("payrollscene"), BizChangedHelper.OperateEnum.ADD);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按钮操作后的下文处理
     *
     * @param args 按钮操作参数上下文
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView parentView = null;
        switch (operateKey) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                // The save operation reports which field failed through the "isSaveErrorMark"
                // option, and only that part of the cascade is cleared.
                if (operationResult != null && !operationResult.isSuccess()) {
                    OperateOption option = formOperate.getOption();
                    String variableValue = option.getVariableValue("isSaveErrorMark", "");
                    updateViewByOpMark(variableValue);
                    return;
                }
                // 保存后去除复制标识
                getView().getFormShowParameter().getCustomParams().remove("iscopy");
                parentView = this.getView().getParentView();
                // The parent list is refreshed and the action is sent to it, so the new or changed
                // task shows there.
                if (parentView != null) {
                    parentView.invokeOperation("refresh");
                    getView().sendFormAction(parentView);
                }
                // 保存成功后，按需自动添加核算人员
                if (args.getOperationResult().isSuccess()) {
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    Long taskPkId = payRollTaskService.getPkId(dataEntity.getPkValue());
                    // Without a usable primary key there is no task to add persons to.
                    if (taskPkId == null) {
                        return;
                    }
                    // 如果勾选了自动添加人员，则马上生成核算人员列表
                    if (Boolean.TRUE.equals(this.getModel().getValue("isautoaddperson")) && CalPersonListHelper.validateRuleVersion(taskPkId, getView(), true)) {
                        // 仅已创建状态的核算任务才自动添加核算人员
                        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(dataEntity.getString("taskstatus"))) {
                            String errorCode = payRollTaskService.autoAddCalPerson(taskPkId);
                            // A non-empty code means adding did not start. Its description is
                            // shown and the form stays open with a refreshed summary.
                            if (SWCStringUtils.isNotEmpty(errorCode)) {
                                this.getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
                                // 设置表头数据合计
                                PayRollTaskSummaryService.createInstance().updateSummaryCache(this);
                                getModel().setDataChanged(false);
                                getView().updateView();
                                break;
                            }
                            // Adding started: progress is shown in the parent view and this form
                            // closes.
                            CalPersonHelper.showAddPersonProgress(taskPkId, dataEntity.getString("name"), getView().getParentView(), true, false);
                            getView().sendFormAction(getView().getParentView());
                            getView().close();
                        }
                    } else {
                        // 设置表头数据合计
                        PayRollTaskSummaryService.createInstance().updateSummaryCache(this);
                        getModel().setDataChanged(false);
                        getView().updateView();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty mark changes nothing and skips the view refresh.
     */
    private void updateViewByOpMark(String variableValue) {
        if (SWCStringUtils.isEmpty(variableValue)) {
            return;
        }
        switch (variableValue) {
            case "payrollgroup":
                // A rejected group clears the whole cascade, including the org and the count, and
                // disables the scene picker again.
                clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "calrule",
                        "periodtype", "calfrequency", "aftercal", "callistviewv", "calcount", "org");

                getView().setEnable(Boolean.FALSE, "payrollscene");
                break;
            case "payrollscene":
                // A rejected scene keeps the group but clears everything the scene brought in.
                clearFields("payrollgroupv", "payrollscene", "payrollscenev",
                        "calrule", "periodtype", "calfrequency", "aftercal", "callistviewv", "calcount");
                break;
            case "period":
                clearFields("period", "calrulev", "exratedate", "paydate");
                break;
            case "calrulev":
                clearFields("calrulev");
                break;
            default:
                break;
        }

        getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer acts; any other answer leaves the save cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            // 如果是结果覆盖调整，那么主动回写缓存标识，去除覆盖校验，清除数据
            if (RESULT_COVER_CALLBACK_KEY.equals(callBackId)) {
                // The flag makes the resave below skip the cover check.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("saveContinueConfirm", Boolean.TRUE);
                long calTaskId = getModel().getDataEntity().getLong("id");
                // The item ids are read from an app cache whose name and key both contain the task
                // id. Their cover data is deleted before the save reruns.
                ISWCAppCache appCache = SWCAppCache.get(String.format("cal_task_check_value_cache_key_%s", calTaskId));
                String cacheKey = String.format("cal_task_check_cache_key_%s", calTaskId);
                List<Long> itemIdList = appCache.get(cacheKey, List.class);
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                payRollTaskService.deleteItemCoverData(calTaskId, itemIdList);
                getView().invokeOperation("save");

            } else {
                // Any other callback id belongs to the task-confirm dialogs and is handed back to
                // TaskConfirmEnum.
                TaskConfirmEnum.confirmCallBack(this, callBackId);
            }
        }
    }

    /**
     * 关闭前仅保留指定字段的业务变更标记
     *
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        List<String> allNeedShowFieldBorderList = Arrays.asList("name", "tasktype", "payrollgroup", "payrollscene",
                "period", "isautoaddperson", "tracker", "calrulev", "exratedate", "paydate");
        BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true),
                allNeedShowFieldBorderList, BizChangedHelper.OperateEnum.RETAIN);
    }

    /**
     * 新增或复制页面中设置默认核算跟踪人
     */
    private void setDefaultTracker() {
        IDataModel model = getModel();
        DynamicObjectCollection collection = new DynamicObjectCollection();

        collection.add(PayRollTaskHelper.queryDefaultTracker());
        model.setValue("tracker", collection);
    }

    /**
     * 设置核算跟踪人的过滤，仅显示启用的
     */
    private void setTrackerFilter() {
        // Only enabled trackers, where enable is "1", can be picked.
        QFilter qFilter = new QFilter("enable", "=", "1");
        @SuppressWarnings("unchecked")
        BasedataEdit trackerF7 = this.getControl("tracker");
        trackerF7.setQFilter(qFilter);
    }

    /**
     * 查看状态下，核算任务状态为已创建、未计算时显示修改按钮；其余状态隐藏。
     */
    private void setToolbarVisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            String errorMsg = checkModifyVisible();
            //存在错误不显示修改按钮
            if (SWCStringUtils.isEmpty(errorMsg)) {
                this.getView().setVisible(Boolean.TRUE, "bar_modify");
            } else {
                String from = (String) formShowParameter.getCustomParam("from");
                //在详情界面点击修改按钮但数据不符合规则时，显示错误并隐藏修改按钮
                if (SWCStringUtils.equalsIgnoreCase(from, "modify")) {
                    this.getView().showErrorNotification(errorMsg);
                }
                this.getView().setVisible(Boolean.FALSE, "bar_modify");
            }
        }
    }

    /**
     * 核算状态为已创建 或 为未计算
     *
     * @return 错误信息
     */
    private String checkModifyVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");
        String errorMsg;
        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus)
                || CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
            // 已创建或未计算时允许修改
            errorMsg = null;
        } else if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
            errorMsg = ResManager.loadKDString("该核算任务已经废弃，不能再修改数据。",
                    "CalPayrollTaskNewEdit_1", "swc-hsas-formplugin");
        } else {
            errorMsg = ResManager.loadKDString("只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。",
                    "CalPayrollTaskNewEdit_3", "swc-hsas-formplugin");
        }
        return errorMsg;
    }

    /**
     * <pre>
     * 核算后处理方式 如果包含“个体发放”
     * 则所选计算规则版本必须包含至少一项实发项目
     * </pre>
     */
    private void verifyCalRuleVHasPayoutItem() {
        String afterCal = (String) getModel().getValue("aftercal");
        DynamicObject calRuleVObj;
        // contains is used because the mode value can hold several codes in one string.
        if (SWCStringUtils.isEmpty(afterCal) || !afterCal.contains(AfterCalEnum.PERSONALPAY.getCode())) {
            return;
        }
        // 核算后处理方式为个体发放时需判断是否有实发项目
        if ((calRuleVObj = (DynamicObject) getModel().getValue("calrulev")) == null) {
            return;
        }

        // 没有实发项目则清空并提示重新选择
        if (!PayRollTaskService.createInstance().verifyHasPayoutItem(calRuleVObj)) {
            getModel().setValue("calrulev", null);
            String msg = ResManager.loadKDString("核算后处理方式含个体发放，所选计算规则版本需包含至少一项实发项目，请重新选择。",
                    "CalPayrollTaskNewEdit_3", "swc-hsas-formplugin");
            getView().showErrorNotification(msg);
        }
    }

    /**
     * 检查核算任务是否允许被修改
     *
     * @return 是否允许保存
     */
    private boolean checkAllowModified() {
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        Long taskPkId;
        if ((taskPkId = payRollTaskService.getPkId(getModel().getDataEntity().getPkValue())) == null) {
            // 任务尚未保存时无需校验
            return true;
        }
        IPageCache pageCache = this.getPageCache();
        Boolean isAllModify = Boolean.TRUE.toString().equals(pageCache.get("allmodify"));
        String errMsg;
        if ((errMsg = payRollTaskService.checkAllowModified(taskPkId, isAllModify)) != null) {
            this.getView().showErrorNotification(errMsg);
            return false;
        }
        return true;
    }

    /**
     * Only for a new record (id 0): the creation method, template history and creator name are set
     * directly on the entity before it is saved.
     */
    private void setCreateTaskInfo() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        if (dataEntity.getLong("id") == 0L) {
            // 新建的单据,保存时初始化的字段设置
            dataEntity.set("tasknewmethod", "1");
            dataEntity.set("tasknewtplhis", null);
            dataEntity.set("tasknewperson", model.getDataEntity().get("creator.name"));
        }
    }

    // 部分修改设置（仅允许修改计算规则版本、汇率日期和发放日期）
    private void setPartModifyPage() {
        this.getView().setEnable(Boolean.FALSE, "name", ISHANDLEPRORATION, "payrollgroup", "description", "period",
                "tasktype", "org", "tracker", "payrollscene", "callistviewv", "isautoaddperson");
        this.getView().setEnable(Boolean.TRUE, "calrulev", "exratedate", "paydate");
        this.getView().getPageCache().put("allmodify", Boolean.FALSE.toString());
    }

    /**
     * 将核算年份对应的日期，格式化为yyyy年
     */
    private void setPayrollYearShow() {

        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        int payrollYear = dataEntity.getInt("payrollyear");
        Date lastYear = dataEntity.getDate("payrollyearshow");

        // 无核算年份或显示年份已一致时不再设置
        if (payrollYear == 0 || lastYear != null && lastYear.getYear() + 1900 == payrollYear) {
            return;
        }

        // Only the year is replaced; the other calendar fields keep the current date and time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, payrollYear);
        model.setValue("payrollyearshow", calendar.getTime());
    }

    /**
     * 若正在添加核算人员，不允许保存或修改核算任务
     *
     * @param args BeforeDoOperationEventArgs
     * @return 正在添加核算人员则阻断操作并返回true
     */
    private boolean checkIsOpenAddPersonTable(BeforeDoOperationEventArgs args) {
        String addPersonkey = String.format("cache_addperson_key_%s", getModel().getDataEntity().getPkValue());
        CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(addPersonkey,
                CalPersonAddProgressInfo.class);
        if (progressMap != null) {
            // 未完成核算人员添加
            if (2 != progressMap.getStatus()) {
                //显示提示，终止当前操作
                args.setCancel(true);
                String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。",
                        "CalPayrollTaskNewEdit_4", "swc-hsas-formplugin");
                String errorMsg = String.format(format, getModel().getDataEntity().getString("number"));
                getView().showErrorNotification(errorMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * 页面保存前校验
     *
     * @param args args
     * @return 是否失败
     */
    private boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        boolean notAllowModified = !checkAllowModified();
        args.setCancel(notAllowModified);
        return notAllowModified;
    }

    /**
     * Only created or uncalculated tasks can be modified. For those, the view is switched to view
     * status with from=modify, and the count of uncalculated persons decides between full and
     * partial modify.
     */
    private void checkBeforeModify() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");
        if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus)
                && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有核算任务中没有添加核算人员，"
                    + "或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。", "CalPayrollTaskNewEdit_2",
                    "swc-hsas-formplugin"));
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            formShowParameter.setCustomParam("from", "modify");
            formShowParameter.setStatus(OperationStatus.VIEW);
            this.setFieldsEditAndLock();
        }
    }

    /**
     * 设置修改界面[是否全员修改]字段
     */
    private void setFieldsEditAndLock() {

        DynamicObject dataEntity = getModel().getDataEntity();
        long calTaskId = dataEntity.getLong("id");
        int count = CalPayrollTaskHelper.countUncalPerson(calTaskId);
        if (count > 0) {
            //只允许部分修改
            setPartModifyPage();
        } else {
            this.getPageCache().put("allmodify", Boolean.TRUE.toString());

        }
    }

    /**
     * Sets each named field to null through the model, in the order given.
     */
    private void clearFields(String... fieldNameArr) {
        for (String fieldName : fieldNameArr) {
            getModel().setValue(fieldName, null);
        }
    }
}
