/*
 * Backs the edit form of a calculation task template. It fills the form on create or load, narrows
 * the lookups for payroll group, payroll scene and message template, checks the entry before
 * saves, and runs the schedule plan and notification settings. The schedule plan is kept in the
 * page cache under "cache_sch" as a serialized object: initSchPlan loads it from the stored
 * schedule, the schedule dialog's close callback replaces it, and save, submit and confirmchange
 * pass it to the operation as a variable. Notification settings are held twice, as entry rows with
 * one per scene and as a JSON list in notifyconfig; initEntryData builds rows from the JSON and
 * setNotifyConfig writes the rows back. Confirm dialogs for effective-date changes, notify-way
 * changes and manual schedule runs carry the value needed to undo or act as their custom value,
 * and return through confirmCallBack.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsas.common.enums.CalTaskTplMsgSceneEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * <h3> 核算任务模板编辑页 </h3>
 */
public class CalTaskNewTemplateEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener,
    AfterF7SelectListener {

    /**
     * Callback id for the notify-way confirm; confirmCallBack routes on this exact string, as it
     * does for the other action ids below.
     */
    private static final String MODIFYNOTIFYWAY_ACTION_ID = "modifynotifyway_confirmcallback";
    /**
     * Must equal the literal given to the CloseCallBack in showTaskScheduleCfg, or closedCallBack
     * never sees the returned schedule plan.
     */
    private static final String ACTION_NEWSHEDULE = "newshedule";
    private static final String ACTION_BRED_CHANGE = "action_bred_change";
    private static final String ACTION_MANAUL_EXCUTESCH = "action_manaul_excutesch";
    /**
     * Operation keys acted on in afterDoOperation, and only when the operation result reports
     * success.
     */
    private static final String OP_VIEWLOG = "donothing_viewlog";
    private static final String OP_MANUAL = "donothing_manual";
    /**
     * Bound to the schedule-plan type so the same serializer both writes "cache_sch" and reads it
     * back in closedCallBack for comparison.
     */
    private final DcJsonSerializer swcSchDcSerializer
        = new DcJsonSerializer(new DynamicObjectSerializationBinder(new DynamicObjectType(
        "hsas_caltasknewtplschplan")));
    private static final String KEY_NAME_SAMPLE = "namesample";
    private static final String KEY_EXPSCENE = "expscene";
    private static final String KEY_NOTIFYOBJ = "notifyobj";
    /**
     * A notifyobj of "1" means the row sends no notification: its notify template is disabled,
     * cleared and not required by isEntryDataCorrect.
     */
    private static final String NOTIFYOBJ_NOT_NOTIFY = "1";
    private static final String KEY_NOTIFYTPL = "notifytpl";
    private static final String KEY_MSGTEMPLATE = "msgtemplate";
    /**
     * Page-cache flag that is "true" while the effective-date confirm is open; beforeDoOperation
     * cancels every operation while it is set.
     */
    private static final String PAGE_CACHE_MODIFY_BRED = "page_cache_modify_bred";
    /**
     * Scene codes in entry-row order: a new entry gets one row per code in this order, and
     * setMsgTplFilter and modifyNotifyWayAfterConfirm index this array by row position, so rows
     * are expected to follow it.
     */
    private static final String[] KEY_SCENES = new String[] {
        CalTaskTplMsgSceneEnum.TASKTPLCALLFAIL.getCode(),
        CalTaskTplMsgSceneEnum.PAYROLLGROUPCALLFAIL.getCode(),
        CalTaskTplMsgSceneEnum.CALPAYROLLSCENECALLFAIL.getCode(),
        CalTaskTplMsgSceneEnum.CALPERIODCALLFAIL.getCode(),
        CalTaskTplMsgSceneEnum.CALPERSONRULECALLFAIL.getCode(),
        CalTaskTplMsgSceneEnum.CALLISTVIEWCALLFAIL.getCode(),
        CalTaskTplMsgSceneEnum.TASKNEWDATAFAIL.getCode()};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new page is only the template form itself opened in ADDNEW status; any other create
        // falls back to the load path so it still gets schedule and entry setup.
        if (isNewPage()) {
            this.getModel().setValue("chargeperson", RequestContext.get().getCurrUserId());
            initSchPlan();
            // false skips the per-row view refresh, as binding follows and shows the rows anyway.
            initEntryData(false);
        } else {
            // Calls afterLoadData, which also runs super.afterLoadData on top of
            // super.afterCreateNewData.
            afterLoadData(e);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Restores the schedule cache and rebuilds the notification entry from the stored JSON
        // each time data is loaded.
        initSchPlan();
        initEntryData(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        UpdateTabNameHelper.updateTabName(getView(), "name");

        // initPanel fills the notify-way combo before binding so the stored notifyway value has a
        // matching item.
        initPanel();
        setNameSample();
        setNotifyTplEnableByObj();
        // History versions keep their organization fixed.
        if (isHisPage()) {
            this.getView().setEnable(false, "org");
        }
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Payroll group and scene lookups get filters before they open; see beforeF7Select.
        BasedataEdit payrollGrp = this.getView().getControl("payrollgrp");
        payrollGrp.addBeforeF7SelectListener(this);
        BasedataEdit payrollScene = this.getView().getControl("payrollscene");
        payrollScene.addBeforeF7SelectListener(this);

        // Click listeners let the schedule description open the schedule dialog and the
        // notify-template cell open the message-template lookup.
        addClickListeners("scheduledesc");
        addClickListeners("notifytpl");

        // Message template needs both hooks: the before hook filters the list, the after hook
        // copies the chosen template's content.
        BasedataEdit msgTemplate = this.getControl("msgtemplate");
        msgTemplate.addBeforeF7SelectListener(this);
        msgTemplate.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // Routes on the field key; fields not listed here open without an added filter.
        switch (fieldKey) {
            case "payrollgrp":
                payrollGrpF7(event);
                break;
            case "payrollscene":
                payrollSceneF7(event);
                break;
            case "msgtemplate":
                setMsgTplFilter(event);
                break;
            default:
        }
    }

    public void afterF7Select(AfterF7SelectEvent evt) {
        Control ctrl = (Control) evt.getSource();
        // propertyChanged on msgtemplate also calls setNotifyTpl, so the content is copied
        // whichever event arrives.
        if ("msgtemplate".equals(ctrl.getKey())) {
            setNotifyTpl();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The confirmchange toolbar item is stopped early when a notifying row lacks a template;
        // beforeDoOperation checks the same rule again for the operation.
        if ("confirmchange".equals(evt.getItemKey())) {
            if (!isEntryDataCorrect()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // While the confirm for an effective-date change is open, every operation is cancelled, so
        // nothing can save with a payroll group that is about to be cleared. The flag is removed
        // by modifyBredAfterConfirm, or by modifyBred when no confirm is shown.
        if ("true".equals(getView().getPageCache().get(PAGE_CACHE_MODIFY_BRED))) {
            // 正在处理 生效日期变化
            args.setCancel(true);
            return;
        }

        // 将编辑时保存的调度计划作为参数传入操作
        if ("save".equals(operateKey) || "submit".equals(operateKey)
            || "confirmchange".equals(operateKey)) {
            // A row that notifies someone but has no template blocks the save; isEntryDataCorrect
            // already shows which row.
            if (!isEntryDataCorrect()) {
                args.setCancel(true);
                return;
            }

            // The cache is empty when no plan was loaded by initSchPlan or returned by the
            // schedule dialog, so a template cannot be saved without a schedule.
            String schPlanStr = getPageCache().get("cache_sch");
            if (SWCStringUtils.isEmpty(schPlanStr)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("任务创建调度计划不能为空", "CalTaskTemplatesEdit_7", "swc-hsas-formplugin",
                        new Object[] {1000}));
                return;
            }

            // The serialized plan travels with the operation so the server side can create or
            // update the schedule with the saved template.
            formOperate.getOption().setVariableValue("cache_sch", schPlanStr);
        }
        TaskConfirmEnum taskConfirmEnum;
        // Applies only to a record not yet saved (pk 0) on a non-history page, and only when
        // TaskConfirmEnum has an entry for this entity; a true result from confirmBeforeSave
        // cancels this save, and a Yes on the "callback_id_before_save_common" dialog is handed
        // back to TaskConfirmEnum in confirmCallBack.
        if (!isHisPage() && Long.valueOf(0).equals(getModel().getDataEntity().getPkValue())
            && (taskConfirmEnum = TaskConfirmEnum.getInstance(getView().getEntityId(), null)) != null) {
            if (taskConfirmEnum.confirmBeforeSave(this)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        // Follow-up actions run only after a successful operation, so a failed disable leaves the
        // schedule as it was.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
                switchSchdule(operateKey);

            } else if (OP_VIEWLOG.equals(operateKey)) {
                showTplLog();
            } else if (OP_MANUAL.equals(operateKey)) {
                manaulExcuteSch();
            }
        }

        // Runs after every operation, failed or not: the entry is rebuilt from the saved
        // notifyconfig with cell refresh on, and the template lock is reapplied to the rebuilt
        // rows.
        initEntryData(true);
        setNotifyTplEnableByObj();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();

        switch (name) {
            // A new effective date may invalidate the chosen payroll group, whose lookup filters
            // on firstbsed <= bsed.
            case "bsed":
                modifyBred(changeSets);
                break;
            case ("payrollgrp"):
                modifyPayrollGrp(changeSets);
                break;
            case ("notifyway"):
                modifyNotifyWayBeforeConfirm(changeSets);
                break;
            // Each of the three name parts rebuilds the name sample.
            case ("nameprefix"):
                setNameSample();
                break;
            case ("namebody"):
                setNameSample();
                break;
            case ("namesuffix"):
                setNameSample();
                break;
            case ("notifyobj"): // 处理分录字段
                // Writes the JSON before the template is cleared below, so notifyconfig follows
                // the new notify object at once.
                setNotifyConfig();
                // The changed cell is taken to be in the current entry row.
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                String notifyObj = (String) getModel().getValue(KEY_NOTIFYOBJ, entryCurrentRowIndex);
                // 修改完通知对象之后，设置通知模板的可编辑性
                if (NOTIFYOBJ_NOT_NOTIFY.equals(notifyObj)) {
                    this.getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, KEY_NOTIFYTPL);
                    this.getModel().setValue(KEY_NOTIFYTPL, null, entryCurrentRowIndex);
                } else {
                    this.getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, KEY_NOTIFYTPL);
                }
                break;
            case ("msgtemplate"):
                // Copies the template content into notifytpl, then stores the new template id in
                // notifyconfig.
                setNotifyTpl();
                setNotifyConfig();
                break;
            case ("notifytpl"):
                entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                // 通知模板被清空后，同时清空该行的消息模板
                Object notifyStr = getModel().getValue(KEY_NOTIFYTPL, entryCurrentRowIndex);
                if (SWCObjectUtils.isEmpty(notifyStr)) {
                    // Cleared inside beginInit/endInit so the msgtemplate branch above is not run
                    // again by this change; notifyconfig is then refreshed by hand.
                    this.getModel().beginInit();
                    this.getModel().setValue(KEY_MSGTEMPLATE, null, entryCurrentRowIndex);
                    this.getModel().endInit();
                    // 修改完分录后，同步更新通知配置
                    setNotifyConfig();
                }

            default:

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "scheduledesc":
                // Opens the schedule-plan dialog; its result returns to closedCallBack with action
                // "newshedule".
                showTaskScheduleCfg();
                break;
            case "notifytpl":
                String notifyway = (String) this.getModel().getValue("notifyway");
                // The template lookup filters by channel, so a notify way is needed before it can
                // list anything.
                if (SWCStringUtils.isEmpty(notifyway)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择通知方式",
                        "CalTaskTemplatesEdit_12", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                BasedataEdit basedataEdit = this.getControl("msgtemplate");
                if (basedataEdit != null) {
                    // Opens the hidden message-template lookup as if it were clicked, which runs
                    // the F7 filter and after-select listeners.
                    basedataEdit.click();
                }
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if (ACTION_NEWSHEDULE.equals(actionId)) {
            Object rtn = e.getReturnData();
            // A null return means the dialog closed without a plan; the cache and description stay
            // unchanged.
            if (rtn != null) {
                DynamicObject schPlanSwc = (DynamicObject) rtn;
                String schStrSwc = swcSchDcSerializer.serializeToString(rtn, null);

                // The plan cached before this dialog, kept to compare with the returned one.
                String schStrSys = getPageCache().get("cache_sch");
                getPageCache().put("cache_sch", schStrSwc);

                String txtdesc = (String) schPlanSwc.get("txtdesc");
                this.getModel().setValue("scheduledesc", txtdesc);

                // With no earlier plan there is nothing to compare; the description set above is
                // enough.
                if (SWCObjectUtils.isEmpty(schStrSys)) {
                    // 更新缓存，光更新对页面状态没有影响
                    return;
                }

                DynamicObject schPlanSys = (DynamicObject) swcSchDcSerializer.deserializeFromString(schStrSys,
                    new SWCDataServiceHelper("hsas_caltasknewtplschplan").generateEmptyDynamicObject());

                // Any change in number, name, start or end time counts as a real change even when
                // the text description is the same. For example, if txtdesc is "Daily" both before
                // and after but the end time moved, the field is set to "Daily " so the model
                // registers an edit.
                if (!SWCObjectUtils.equals(schPlanSwc.get("number"), schPlanSys.get("number"))
                    || !SWCObjectUtils.equals(schPlanSwc.get("name"), schPlanSys.get("name"))
                    || !SWCObjectUtils.equals(schPlanSwc.get("starttime"), schPlanSys.get("starttime"))
                    || !SWCObjectUtils.equals(schPlanSwc.get("endtime"), schPlanSys.get("endtime"))) {
                    // 增加一个空格，实现页面非平台状态
                    getModel().setValue("scheduledesc", txtdesc + " ");
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    /**
     * 弹出确认框回调事件
     *
     * @param event:消息弹出框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Each dialog brings back its own custom value: the old notify way, the old effective date
        // in milliseconds, or the schedule id.
        switch (callBackId) {
            case MODIFYNOTIFYWAY_ACTION_ID:
                modifyNotifyWayAfterConfirm(result, event.getCustomVaule());
                break;
            case ACTION_BRED_CHANGE:
                modifyBredAfterConfirm(event, result);
                break;
            case ACTION_MANAUL_EXCUTESCH:

                // The schedule id was passed as the custom value by manaulExcuteSch.
                if (MessageBoxResult.Yes.equals(result)) {
                    executeSchAfterConfirm(event.getCustomVaule());
                }
                break;
            case "callback_id_before_save_common":
                if (result == MessageBoxResult.Yes) {
                    TaskConfirmEnum.confirmCallBack(this, callBackId);
                }
                break;
            default:
        }
    }

    private void modifyBredAfterConfirm(MessageBoxClosedEvent event, MessageBoxResult result) {
        // The guard flag is removed on any answer, so operations are allowed again whether the
        // date change is kept or undone.
        getView().getPageCache().remove(PAGE_CACHE_MODIFY_BRED);
        if (MessageBoxResult.Cancel.equals(result)) {
            // 取消，重置生效日期
            String bredStr = event.getCustomVaule();
            getModel().beginInit();
            getModel().setValue("bsed", new Date(Long.parseLong(bredStr)));
            getModel().endInit();
            getView().updateView("bsed");
        } else {
            // Any answer other than Cancel keeps the new date and drops the values that depended
            // on the old one.
            clearBred();
        }
    }

    private void clearBred() {
        // 清空薪资核算组和薪资核算场景的值
        getModel().beginInit();
        getModel().setValue("payrollgrp", null);
        getModel().setValue("payrollscene", null);
        getModel().endInit();
        getView().updateView("payrollgrp");
        getView().updateView("payrollscene");
        getView().setEnable(Boolean.FALSE, "payrollscene");
    }

    private void payrollGrpF7(BeforeF7SelectEvent event) {
        // The group filter compares firstbsed with the effective date, so the lookup is cancelled
        // until a date exists.
        if (SWCObjectUtils.isEmpty(this.getModel().getValue("bsed"))) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先维护“生效日期”的值。",
                "CalTaskTemplatesEdit_18", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        QFilter qFilter = buildSalaryCalGroupFilter();
        param.getListFilterParameter().setFilter(qFilter);
    }

    private void payrollSceneF7(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");

        // Finds the current version of the chosen group through its boid, with data status "1" and
        // the history-version filter.
        QFilter filter = new QFilter("boid", "=", dataEntity.getLong("payrollgrp.id"));
        filter.and("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(filter);

        String selProps = "payrollsceneentry,payrollscene.id";
        DynamicObject[] payrollGrpVs = helper.query(selProps, filter.toArray());
        Set<Long> payrollSceneIds = new HashSet<>(16);
        // Only the first matching version is read; with no match the id set stays empty and the
        // list shows no scenes. For example, a group listing scenes 11 and 12 offers only those of
        // 11 and 12 that are audited (C) and enabled.
        if (payrollGrpVs != null && payrollGrpVs.length > 0) {
            DynamicObjectCollection dyColl = payrollGrpVs[0].getDynamicObjectCollection("payrollsceneentry");
            for (DynamicObject dyObj : dyColl) {
                long payrollSceneId = dyObj.getLong("payrollscene.id");
                payrollSceneIds.add(payrollSceneId);
            }
        }
        QFilter qFilter = new QFilter("id", "in", payrollSceneIds);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        param.getListFilterParameter().setFilter(qFilter);
    }

    private void modifyBred(ChangeData[] changeSets) {
        // Runs only when a group is already set; without one, nothing depends on the date and no
        // confirm is needed.
        if (changeSets != null && changeSets.length > 0) {
            DynamicObject payrollGrp = this.getModel().getDataEntity().getDynamicObject("payrollgrp");
            if (!SWCObjectUtils.isEmpty(payrollGrp)) {
                getView().getPageCache().put(PAGE_CACHE_MODIFY_BRED, "true");
                Date oldValue = (Date) changeSets[0].getOldValue();
                // The date was empty before: there is no previous value to restore on Cancel, so
                // the group and scene are cleared at once with no confirm. The guard flag set
                // above is removed here, as no confirm callback will clear it.
                if (oldValue == null) {
                    getView().getPageCache().remove(PAGE_CACHE_MODIFY_BRED);
                    clearBred();
                    return;
                }
                String msg = ResManager.loadKDString("若修改生效日期，将自动清空薪资核算组、薪资核算场景的值，是否继续？",
                    "CalTaskTemplatesEdit_17", "swc-hsas-formplugin", new Object[0]);
                // The old date goes to the confirm as epoch milliseconds so Cancel can restore it
                // in modifyBredAfterConfirm.
                showConfirm(ACTION_BRED_CHANGE, msg, Long.toString(oldValue.getTime()));
            }
        }
    }

    private void manaulExcuteSch() {
        // Uses the schedule id already stored on the record; a plan configured but not yet saved
        // is not run.
        String schPlanId = getModel().getDataEntity().getString("schedule");
        if (!SWCStringUtils.isEmpty(schPlanId)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            // The enable state is read from the database, not the form, so only the saved state
            // decides whether a manual run is allowed.
            DynamicObject calTaskDy =
                helper.queryOne("enable", new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
            if (calTaskDy != null && "0".equals(calTaskDy.getString("enable"))) {
                this.getView()
                    .showTipNotification(
                        String.format(
                            ResManager.loadKDString("%s：禁用状态不允许手工执行调度计划。", "CalTaskTemplatesEdit_11",
                                "swc-hsas-formplugin", new Object[0]),
                            this.getModel().getValue("number")));
                return;
            }
            // 当前日期没有对应生效的模板版本，不生成任务
            if (null
                == CalTaskNewTplHelper.getTplV(getModel().getDataEntity().getLong("id"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s：未找到当前日期生效的模板版本。", 
                    "CalTaskTemplatesEdit_24",
                    "swc-hsas-formplugin", new Object[0]), this.getModel().getValue("number")));
                return;
            }

            String msg = ResManager.loadKDString("你正在手工执行按核算任务模板创建薪资核算任务，确定继续？",
                "CalTaskTemplatesEdit_25", "swc-hsas-formplugin", new Object[0]);
            // The actual run happens in executeSchAfterConfirm after the user answers Yes.
            showConfirm(ACTION_MANAUL_EXCUTESCH, msg, schPlanId);

        } else {
            this.getView().showErrorNotification(
                ResManager.loadKDString("调度计划为空", "CalTaskTemplatesEdit_23", "swc-hsas-formplugin", new Object[0]));
        }
    }

    private void executeSchAfterConfirm(String schPlanId) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        // Looks the schedule up by the id carried through the confirm, loading its job reference.
        DynamicObject schPlan = helper.queryOne("job.id", schPlanId);
        if (schPlan == null) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("%s：请先维护核算任务模板的调度计划。", "CalTaskTemplatesEdit_10",
                    "swc-hsas-formplugin", new Object[0]), this.getModel().getValue("number")));
            return;
        }
        DynamicObject dynamicJob = schPlan.getDynamicObject("job");

        ScheduleService service = ScheduleService.getInstance();
        // The job record is read through the schedule service so its enable flag and app id are
        // current.
        JobInfo jobInfo = service.getObjectFactory().getJobDao().get(String.valueOf(dynamicJob.getPkValue()));
        if (!jobInfo.isEnable()) {
            this.getView().showMessage(
                ResManager.loadKDString("调度作业未启用", "CalTaskTemplatesEdit_8", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String appId = jobInfo.getAppId();
        // Jobs of the platform app, by name "bos" or by BOSRuntime, run as REALTIME; all others
        // run as BIZ jobs.
        if (SWCStringUtils.equalsIgnoreCase("bos", appId) || BOSRuntime.isBOSApp(appId)) {
            jobInfo.setJobType(JobType.REALTIME);
        } else {
            jobInfo.setJobType(JobType.BIZ);
        }
        // The job runs as the current user and in the current language.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByLang(RequestContext.get().getLang());

        // Nothing here waits for the job; the message tells the user to look at the schedule task
        // list later.
        JobClient.dispatch(jobInfo);
        this.getView().showMessage(ResManager.loadKDString("调度作业已执行，请稍后查询调度任务列表", "CalTaskTemplatesEdit_9",
            "swc-hsas-formplugin", new Object[0]));
    }

    private void showTplLog() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        // The template number goes to the log list as the "tplnumbers" custom parameter, as a
        // one-element array.
        showParameter.setCustomParam("tplnumbers",
            new String[] {this.getModel().getDataEntity().getString("number")});
        showParameter.setBillFormId("hsas_caltasknewlog");
        this.getView().showForm(showParameter);
    }

    private QFilter buildSalaryCalGroupFilter() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Groups must belong to the template organization's master id, be audited (C), enabled,
        // and first effective on or before the template's effective date; a group whose firstbsed
        // is later than bsed is left out.
        QFilter qFilter = new QFilter("org", "=", dataEntity.getLong("org.masterid"));
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("firstbsed", "<=", getModel().getDataEntity().getDate("bsed"));
        return qFilter;
    }

    private void modifyNotifyWayTips(String customValue) {
        /*若修改通知方式，将自动清空分录通知模板的数据，是否继续？*/
        String msg = ResManager.loadKDString("若修改通知方式，将自动清空分录通知模板的数据，是否继续？",
            "CalTaskTemplatesEdit_13", "swc-hsas-formplugin", new Object[0]);
        // The old notify way is the custom value so a Cancel can restore it.
        this.showConfirm(MODIFYNOTIFYWAY_ACTION_ID, msg, customValue);
    }

    private void showConfirm(String actionId, String msg, String customValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
        // The OK/Cancel box is relabeled; callers test for MessageBoxResult.Yes or Cancel, the two
        // keys set here.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
            "CalTaskTemplatesEdit_1", "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定",
            "CalTaskTemplatesEdit_3", "swc-hsas-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // The custom value is returned unchanged in MessageBoxClosedEvent.getCustomVaule for the
        // callback.
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
    }

    private boolean isNewPage() {
        FormShowParameter param = this.getView().getFormShowParameter();
        return SWCStringUtils.equals(param.getFormId(), "hsas_caltasknewtpl")
            && param.getStatus() == OperationStatus.ADDNEW;
    }

    private void modifyPayrollGrp(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            // Scenes depend on the group, so any group change clears the scene; the scene field
            // stays editable only while a group is set.
            getModel().setValue("payrollscene", null);
            if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                getView().setEnable(Boolean.FALSE, "payrollscene");
            } else {
                getView().setEnable(Boolean.TRUE, "payrollscene");
            }
        }
    }

    private void modifyNotifyWayBeforeConfirm(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            // The confirm is shown only when a previous notify way existed and notifyconfig holds
            // data; a first selection passes with no question.
            if (changeSets[0].getOldValue() != null
                && !SWCStringUtils.isEmpty((String) getModel().getValue("notifyconfig"))) {
                String oldValue = (String) changeSets[0].getOldValue();
                modifyNotifyWayTips(oldValue);
            }
        }
    }

    private void modifyNotifyWayAfterConfirm(MessageBoxResult result, String customVaule) {
        if (MessageBoxResult.Cancel.equals(result)) {
            // 取消，重置通知方式
            IDataModel model = getModel();
            // Restored in init mode so this change does not trigger modifyNotifyWayBeforeConfirm
            // and reopen the confirm.
            model.beginInit();
            model.setValue("notifyway", customVaule);
            model.endInit();
            getView().updateView("notifyway");
        } else {
            // 清空分录数据
            getModel().setValue("notifyconfig", null);
            for (int i = 0; i < KEY_SCENES.length; i++) {
                getModel().setValue(KEY_NOTIFYTPL, null, i);
                getModel().setValue(KEY_MSGTEMPLATE, null, i);
            }
        }
    }

    private boolean isHisPage() {
        return BaseDataHisHelper.isHisPage(this.getView());
    }

    private void initPanel() {
        FieldEdit schedule = this.getControl("scheduledesc");
        // Set in code, so the schedule description is required whatever the form metadata says.
        schedule.setMustInput(true);

        ComboEdit notifyWay = this.getControl("notifyway");
        String selectProperties = "name,number";
        // Combo items come from enabled message channels, labeled by name with the channel number
        // as value; the system-notice channel is left out.
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection msgChannels =
            (new SWCDataServiceHelper("msg_channel")).queryOriginalCollection(selectProperties,
                qFilter.toArray());
        List<ComboItem> data = new ArrayList<>(msgChannels.size());

        for (DynamicObject msgChannel : msgChannels) {
            // 过滤系统通知渠道
            if ("sysnotice".equals(msgChannel.getString("number"))) {
                continue;
            }
            data.add(new ComboItem(new LocaleString(msgChannel.getString("name")), msgChannel.getString("number")));
        }

        notifyWay.setComboItems(data);
        // Runs here so a template without an effective date starts with group and scene cleared
        // and the scene locked.
        setPayrollSceneEnable();

        if (isHisPage()) {
            this.getView().setEnable(Boolean.FALSE, "number");
        }
    }

    private void switchSchdule(String opKey) {
        DynamicObject dataEntity = getModel().getDataEntity();

        String schPlanId = dataEntity.getString("schedule");
        // Does nothing when the template has no stored schedule id or the schedule record no
        // longer exists.
        if (!SWCStringUtils.isEmpty(schPlanId)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
            boolean isExist = helper.isExists(schPlanId);
            if (isExist) {
                ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
                if ("enable".equals(opKey)) {
                    // A schedule is enabled only for an audited (C) template, but disabled
                    // regardless of status.
                    if ("C".equals(dataEntity.getString("status"))) {
                        scheduleManager.enableSchedule(schPlanId);
                    }
                } else {
                    scheduleManager.disableSchedule(schPlanId);
                }
            }
        }
    }

    private void showTaskScheduleCfg() {
        DynamicObject dataEntity = getModel().getDataEntity();

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("hsas_caltasknewtplschplan");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The returned plan comes back to closedCallBack under action "newshedule", matching
        // ACTION_NEWSHEDULE.
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));

        String schPlanStr = getPageCache().get("cache_sch");
        // A cached plan is handed to the dialog with "newReIn" so it reopens with the values
        // currently held, not the saved ones.
        if (!SWCStringUtils.isEmpty(schPlanStr)) {
            parameter.setCustomParam("schPlan", schPlanStr);
            parameter.setCustomParam("newReIn", "true");
        }

        // The dialog is view-only on a history version unless datastatus is empty or "-3", and on
        // a normal page unless status is "A".
        if (isHisPage()) {
            String dataStatus = dataEntity.getString("datastatus");
            if (!SWCObjectUtils.isEmpty(dataStatus) && !"-3".equals(dataStatus)) {
                parameter.setCustomParam("isview", "true");
            }
        } else if (!"A".equals(dataEntity.getString("status"))) {
            parameter.setCustomParam("isview", "true");
        }

        getView().showForm(parameter);
    }

    private void setPayrollSceneEnable() {
        Date bsed = getModel().getDataEntity().getDate("bsed");
        // Group and scene both depend on the effective date, so without one they are cleared.
        if (SWCObjectUtils.isEmpty(bsed)) {
            getModel().setValue("payrollgrp", null);
            getModel().setValue("payrollscene", null);
        }
        Object value = getModel().getValue("payrollgrp");
        if (value != null) {
            getView().setEnable(Boolean.TRUE, "payrollscene");
        } else {
            getView().setEnable(Boolean.FALSE, "payrollscene");
        }
    }

    // 设置名称示例
    private void setNameSample() {
        DynamicObject dataEntity = getModel().getDataEntity();

        String namePrefix = dataEntity.getString("nameprefix");
        String nameBody = dataEntity.getString("namebody");
        String nameSuffix = dataEntity.getString("namesuffix");
        // A sample is built only when prefix, body and suffix are all set; otherwise the previous
        // sample stays.
        if (SWCObjectUtils.isEmpty(namePrefix) || SWCObjectUtils.isEmpty(nameBody)
            || SWCObjectUtils.isEmpty(nameSuffix)) {
            return;
        }

        // 当任一配置项为空的时候，使用对应的占位符
        String payrollGrpName = dataEntity.getString("payrollgrp.name");
        if (SWCObjectUtils.isEmpty(payrollGrpName)) {
            payrollGrpName = ResManager.loadKDString("薪资核算组名称", "CalTaskTemplatesEdit_27", "swc-hsas-formplugin", new Object[0]);
        }
        String payrollSceneName = dataEntity.getString("payrollscene.name");
        if (SWCObjectUtils.isEmpty(payrollSceneName)) {
            payrollSceneName = ResManager.loadKDString("薪资核算场景名称", "CalTaskTemplatesEdit_26", "swc-hsas-formplugin", new Object[0]);
        }
        String calRuleName = dataEntity.getString("payrollscene.calrule.name");
        if (SWCObjectUtils.isEmpty(calRuleName)) {
            calRuleName = ResManager.loadKDString("计算规则名称", "CalTaskTemplatesEdit_22", "swc-hsas-formplugin", new Object[0]);
        }
        String periodName = ResManager.loadKDString("（期间名称）", "CalTaskNewTplNameCfgPlugin_7", "swc-hsas-formplugin", new Object[0]);

        // The body code picks the middle part: A period only, B calc rule, C payroll group, D
        // payroll scene; any other code leaves the sample as is. For example, prefix "P-", body
        // "C", suffix "-S" and no group give "P-" + group placeholder + period placeholder + "-S".
        switch (nameBody) {
            case "A":
                getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + periodName + nameSuffix);
                break;
            case "B":
                getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + calRuleName + periodName + nameSuffix);
                break;
            case "C":
                getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + payrollGrpName + periodName + nameSuffix);
                break;
            case "D":
                getView().getModel().setValue(KEY_NAME_SAMPLE,
                    namePrefix + payrollSceneName + periodName + nameSuffix);
                break;
            default:
        }
    }

    /**
     * 初始化分录
     */
    private void initEntryData(boolean isAfterDoOp) {
        String notifyCfgStr = this.getModel().getDataEntity().getString("notifyconfig");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are removed first so each rebuild does not add a second set of rows.
        model.deleteEntryData("entryentity");

        // Column order here must match the value order in every addRow array below.
        TableValueSetter setter = new TableValueSetter();
        setter.addField(KEY_EXPSCENE, new Object[0]);
        setter.addField(KEY_NOTIFYOBJ, new Object[0]);
        setter.addField(KEY_NOTIFYTPL, new Object[0]);
        setter.addField(KEY_MSGTEMPLATE, new Object[0]);

        if (SWCObjectUtils.isEmpty(notifyCfgStr)) {
            // 每个场景新建一行分录
            for (String scene : KEY_SCENES) {
                // String.valueOf(1) is "1", so each new scene row starts as "no notification" with
                // no template.
                setter.addRow(new Object[] {scene, String.valueOf(1), null, null});
            }
            model.batchCreateNewEntryRow("entryentity", setter);
            // Writes the default rows back to notifyconfig, so the field is filled from the first
            // create.
            setNotifyConfig();
        } else {
            // 字段回写和通知模板自动匹配
            List<Map<String, String>> dataList =
                SerializationUtils.fromJsonString(notifyCfgStr, List.class);
            for (Map<String, String> rowMap : dataList) {
                String scene = rowMap.get(KEY_EXPSCENE);
                String notifyObj = rowMap.get(KEY_NOTIFYOBJ);
                String msgTemplate = rowMap.get(KEY_MSGTEMPLATE);
                // notifytpl is not stored in the JSON; it is left null here and derived from the
                // template below. The template is given as the id string saved by getResultList.
                setter.addRow(new Object[] {scene, notifyObj, null, msgTemplate});
            }
            model.batchCreateNewEntryRow("entryentity", setter);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            int i = 0;
            for (DynamicObject entity : entryEntity) {
                DynamicObject msgDy = entity.getDynamicObject(KEY_MSGTEMPLATE);
                if (msgDy != null) {
                    // The content is set on the row object directly, not through the model, so it
                    // is shown only after updateView.
                    entity.set(KEY_NOTIFYTPL, msgDy.getString(KEY_MSGTEMPLATE));
                }

                if (isAfterDoOp) {
                    // Only after an operation is each cell refreshed; during load the coming bind
                    // shows the values.
                    this.getView().updateView(KEY_NOTIFYTPL, i);
                }
                i++;
            }
        }
    }

    private void setMsgTplFilter(BeforeF7SelectEvent event) {
        QFilter qFilter = new QFilter("msgentity.number", "=", "hsas_caltasknewtpl");
        qFilter.and("msgtype", "=", "message");
        qFilter.and("msgchannel", "=", getModel().getDataEntity().getString("notifyway"));
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // The scene filter is "hsas_" plus the scene code at the current row's position, so row 0
        // lists templates for the TASKTPLCALLFAIL scene.
        qFilter.and("msgscene", "=", "hsas_".concat(KEY_SCENES[entryCurrentRowIndex]));
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        param.getListFilterParameter().setFilter(qFilter);
    }

    private void setNotifyConfig() {
        // Rewrites the whole JSON from the current rows each time any row changes.
        this.getModel().setValue("notifyconfig", SerializationUtils.toJsonString(getResultList()));
    }

    private List<Map> getResultList() {
        List<Map> resultList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entity : entryEntity) {
            HashMap<String, String> rowMap = new HashMap<>(16);
            rowMap.put(KEY_EXPSCENE, entity.getString(KEY_EXPSCENE));
            rowMap.put(KEY_NOTIFYOBJ, entity.getString(KEY_NOTIFYOBJ));
            // Only the template id is stored per row, with scene and notify object; the template
            // content is recovered from it on load.
            rowMap.put(KEY_MSGTEMPLATE, entity.getString(KEY_MSGTEMPLATE + ".id"));
            resultList.add(rowMap);
        }
        return resultList;
    }

    private void setNotifyTpl() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject msgTpl = (DynamicObject) this.getModel().getValue(KEY_MSGTEMPLATE, entryCurrentRowIndex);
        // A cleared template leaves notifytpl as it is; clearing notifytpl is handled in
        // propertyChanged.
        if (!SWCObjectUtils.isEmpty(msgTpl)) {
            String msgTemplateContent = msgTpl.getString("msgtemplate");
            this.getModel().setValue(KEY_NOTIFYTPL, msgTemplateContent, entryCurrentRowIndex);
        }
    }

    private void setNotifyTplEnableByObj() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        int index = 0;
        for (DynamicObject entity : entryEntity) {
            String notifyObj = entity.getString(KEY_NOTIFYOBJ);
            // Only locks rows with notifyobj "1"; it never unlocks others, which stay as the view
            // has them.
            if (NOTIFYOBJ_NOT_NOTIFY.equals(notifyObj)) {
                this.getView().setEnable(Boolean.FALSE, index, KEY_NOTIFYTPL);
            }
            index++;
        }
    }

    private boolean isEntryDataCorrect() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Row numbers in the message start at 1. For example, if the third row notifies someone
        // but has no template, the tip names row 3 and false is returned at that first failing
        // row.
        int index = 1;
        for (DynamicObject entry : entryEntity) {
            String notifyObjStr = entry.getString(KEY_NOTIFYOBJ);
            String notifyTplStr = entry.getString(KEY_NOTIFYTPL);
            if (!NOTIFYOBJ_NOT_NOTIFY.equals(notifyObjStr) && SWCObjectUtils.isEmpty(notifyTplStr)) {
                /*单据体第%s行：指定通知对象时，必须选择对应的通知模板。*/
                this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("单据体第%s行：指定通知对象时，必须选择对应的通知模板。",
                            "CalTaskTemplatesEdit_28", "swc-hsas-formplugin", new Object[0]), index));
                return false;
            }
            index++;
        }
        return true;
    }

    private void initSchPlan() {
        String schId = getModel().getDataEntity().getString("schedule");
        // With no stored schedule id, or no schedule record for it, the cache and description are
        // left untouched and saving stays blocked until a plan is configured.
        if (!SWCStringUtils.isEmpty(schId)) {
            DynamicObject schPlan = new SWCDataServiceHelper("sch_schedule").queryOne(schId);
            if (schPlan != null) {
                getModel().setValue("scheduledesc", schPlan.get("txtdesc"));
                getPageCache().put("cache_sch", swcSchDcSerializer.serializeToString(schPlan, null));
            }
        }
    }

}
