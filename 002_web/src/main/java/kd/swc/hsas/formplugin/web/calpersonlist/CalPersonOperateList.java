/*
 * Runs batch operations on a payroll-calculation person list: audit, unaudit, add persons, add
 * exception persons, refresh and delete. The other methods tell the base list, for each operation,
 * whether rows must be selected, whether it checks the task state, whether it locks the task and
 * whether it updates the view. Before an operation runs, beforeDoOperation checks the task's
 * status and sets the task's cancel flag. For refresh with no selection, delete and unaudit it
 * opens a confirm dialog, and confirmCallBack does the work when the user answers. The page cache
 * flags "isUpDataConfirm" and "isDeleteConfirm" mark a dialog that is still open, so pageRelease
 * can release locks if the window closes first.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.task.DeleteCalPersonTask;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * 核算人员列表--批量操作
 */
public class CalPersonOperateList extends AbstractCalPersonList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens for clicks on "_toolbar_" so itemClick receives the tax buttons.
        this.addItemClickListeners(new String[] {"_toolbar_"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only bar_opentax and bar_closetax are handled; any other item key does nothing here.
        if(SWCStringUtils.equals("bar_opentax", evt.getItemKey())
                || SWCStringUtils.equals("bar_closetax", evt.getItemKey())){
            // The open button stores true under "enableTaxCal" and the close button stores false.
            // A new map replaces whatever was cached under "hsbs_tax_cal_param" in the app cache
            // of that name.
            boolean isOpen = SWCStringUtils.equals("bar_opentax", evt.getItemKey());
            ISWCAppCache appCache = SWCAppCache.get("hsbs_tax_cal_param");
            Map paramMap = new HashMap(16);
            paramMap.put("enableTaxCal", isOpen);
            appCache.put("hsbs_tax_cal_param", paramMap);
        }
    }

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // The six operations this list reacts to, in the order added.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<CalPersonOperationEnum>(16);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_AUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_UNAUDIT);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_ADDEXCCALPERSON);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_REFRESH);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELCALPERSON);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        // Returns false for add, add-exception and refresh, which open their own progress dialog
        // or form in beforeDoOperation. Audit, unaudit, delete and any other operation return
        // true.
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            return false;
            default: return true;
        }
    }

    @Override
    protected boolean isSelectData() {
        // Only audit, unaudit and delete require selected rows. Refresh handles an empty selection
        // itself by asking for confirmation in beforeDoOperation.
        switch (calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
            return true;
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            default: return false;
        }
    }

    @Override
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        // The argument is never read; the answer depends only on the current operation. It is true
        // for the three operations that also check the task status themselves in
        // beforeDoOperation.
        switch (calPersonOperationEnum) {
            case OP_ADDCALPERSON:
            case OP_ADDEXCCALPERSON:
            case OP_REFRESH:
            return true;
            default: return false;
        }
    }

    @Override
    protected void execute() {
        switch (this.calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
            case OP_DELCALPERSON:
                // Sets "invokeOperation" to "true" only for audit, unaudit and delete; other
                // operations leave the page cache alone.
                getPageCache().put("invokeOperation", "true");
            default:break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The operation's option is read only by the unaudit case, to find the CallBackInvoke
        // variable.
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        switch (this.calPersonOperationEnum) {
            case OP_ADDCALPERSON:
                // checkTaskStatus has already set Cancel and shown the error, so the add is simply
                // abandoned.
                if (!checkTaskStatus(calPayRollTask)) {
                    return ;
                }
                //添加人员，先查询可添加的档案，获取总数
                CalPersonHelper.asyncGetCouldAddFileVids(calPayRollTask.getCalPayRollTaskId());
                // Starts the background query that counts the files that can be added, then shows
                // its progress on this view.
                CalPersonListHelper.showGetAddProgress(this.getView());
                break;
            case OP_ADDEXCCALPERSON:
                if (!checkTaskStatus(calPayRollTask)) {
                    return ;
                }
                showAddEXCcalpersonPage();
                break;
            case OP_REFRESH:
                // Approved and disused tasks cannot be refreshed. Either state sets Cancel, shows
                // an error and stops.
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    // 如果核算任务状态是已审核，不能更新
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    getView().showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再更新核算人员。", "CalPersonOperateList_10", "swc-hsas-formplugin", new Object[0]));
                    return ;
                } else if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    getView().showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再更新核算人员。", "CalPersonOperateList_11", "swc-hsas-formplugin", new Object[0]));
                    return ;
                }
                //查询核算任务的期间和场景
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                // Reloads the task record to read its period and scene version. A missing period,
                // a period id of 0 or a missing scene cancels without any message.
                DynamicObject taskDy = taskHelper.queryOne(calPayRollTask.getCalPayRollTaskId());
                DynamicObject periodDy = taskDy.getDynamicObject("period");
                DynamicObject scenevDy = taskDy.getDynamicObject("payrollscenev");
                if (periodDy == null || periodDy.getLong("id") == 0 || scenevDy == null) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                PayRollTaskService.createInstance();
                periodDy.getDate("enddate");
                // Passes false here, while the add path in checkTaskStatus passes true. A failed
                // rule-version check cancels the refresh.
                if (!CalPersonListHelper.validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), getView(), false)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // With nothing selected, the refresh would cover every person, so the user must
                // confirm first. The "isUpDataConfirm" flag lets pageRelease release the lock if
                // the page closes before an answer. With rows selected, the "updateandadd"
                // progress starts at once.
                if (selectedRows.size() == 0) {
                    String title = ResManager.loadKDString("未选择核算人员，\r\n点击确定将对全部核算人员执行更新操作。", "CalPersonOperateList_0", "swc-hsas-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("chooseAllConfirm", this);
                    this.getView().showConfirm(title, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    this.getPageCache().put("isUpDataConfirm", "1");
                } else {
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", this.getView());
                }
                // Confirm is set in both branches. With an empty selection the refresh itself
                // starts later, from the "chooseAllConfirm" callback.
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
            case OP_UNAUDIT:
                // On the first click the option has no CallBackInvoke, so the confirm dialog is
                // shown. When confirmCallBack re-invokes unaudit with that variable set, the check
                // is skipped and the operation proceeds.
                if (!operateOption.tryGetVariableValue("CallBackInvoke", new RefObject())) {
                    //执行反审核校验
                    unAuditValidator(args, calPayRollTask);
                }
                break;
            case OP_DELCALPERSON:
                // Only an approved task blocks deletion; a disused task is not checked here.
                if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
                    // 如果核算任务状态是已审核，不能删除
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    getView().showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再删除核算人员。", "CalPersonOperateList_2", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // 校验是否有人员锁
                String errorCode = CalPersonHelper.tryLock(calPayRollTask.getCalPayRollTaskId(), CalPersonLockEnum.DELETE);
                // 互斥校验
                CalPayRollTaskMutex calPayRollTaskMutex = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                if (calPayRollTaskMutex != null) {
                    CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
                    String errorMessage = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，不能进行{2}操作。", "AbstractCalPayRollTaskList_2", "swc-hsas-formplugin", calPayRollTask.getNumber(), currentOperation.getOperationName(), calPersonOperationEnum.getOperationName());
                    getView().showTipNotification(errorMessage);
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    // 释放人员锁
                    if (SWCStringUtils.isEmpty(errorCode)) {
                        CalPersonHelper.releaseLock(calPayRollTask.getCalPayRollTaskId());
                    }
                    return;
                }
                // The mutex was acquired but the person lock was not. The mutex is released under
                // the delete key and the lock's description is shown.
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
                    // 删除操作拿不到人员锁，释放互斥锁
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()),CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
                    return;
                }
                // Both locks stay held until the "deleteConfirm" callback or pageRelease releases
                // them. The confirm text shows how many rows are selected.
                ListSelectedRowCollection selectedDelRows = ((ListView) getView()).getSelectedRows();
                String delTitle = ResManager.loadKDString("删除选择的{0}条记录后将无法恢复，确定要删除该记录吗？", "CalPersonOperateList_9", "swc-hsas-formplugin", selectedDelRows.size());
                ConfirmCallBackListener delConfirmCallBackListener = new ConfirmCallBackListener("deleteConfirm", this);
                this.getView().showConfirm(delTitle, MessageBoxOptions.OKCancel, delConfirmCallBackListener);
                this.getPageCache().put("isDeleteConfirm", "1");
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                break;
            default:break;
        }
    }

    /**
     * Used by both add operations. An approved or disused task shows an error, sets Cancel and
     * returns false. A failed rule-version check sets Cancel and returns false; otherwise it sets
     * Confirm and returns true.
     */
    private boolean checkTaskStatus(CalPayRollTask calPayRollTask) {
        if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            // 如果核算任务状态是已审核，不能添加
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(ResManager.loadKDString("核算任务已审批通过，不允许再添加核算人员。", "CalPersonOperateList_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        } else if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calPayRollTask.getPayRollTaskStatus())) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(ResManager.loadKDString("核算任务已废弃，不允许再添加核算人员。", "CalPersonOperateList_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if (!CalPersonListHelper.validateRuleVersion(calPayRollTask.getCalPayRollTaskId(), getView(), true)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return false;
        }
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        return true;
    }

    @Override
    protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
        // Only after audit or unaudit, each task in the context's valid data gets its status
        // updated; rejected tasks are left as they are.
        switch (this.calPersonOperationEnum) {
            case OP_AUDIT:
            case OP_UNAUDIT:
                //更新核算任务状态
                for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                }
                break;
            default:break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base class sees every callback first. The switch then handles only this list's three
        // callback ids and ignores the rest.
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmKey = messageBoxClosedEvent.getCallBackId();
        switch (confirmKey) {
            case "chooseAllConfirm":
                // The pending flag is removed whatever the answer, so pageRelease will not release
                // the lock again. Cancel releases the distributed lock here.
                getPageCache().remove("isUpDataConfirm");
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    CalPersonListHelper.showGetRefreshProgress("updateandadd", this.getView());
                } else {
                    releaseDistributedLock();
                }
                break;
            case "deleteConfirm":
                getPageCache().remove("isDeleteConfirm");
                // The task id comes from the "payrolltaskdataid" custom parameter of the form's
                // show parameter.
                Long calPayRollTaskId = (Long)getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows();
                    // The primary keys of the selected rows are cast to Long; their count decides
                    // between synchronous and background deletion.
                    List<Long> selectIds = selectedRows.stream().map(o->(Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
                    int total = selectIds.size();
                    // 删除数量不超过5000，直接同步删除并展示结果
                    if(total <= 5000){
                        List<String> errMsgList = new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId);
                        IFormView view = getView();
                        CalPersonListHelper.showDelResult(total, errMsgList, view);
                        IFormView parentView = view.getParentView();
                        if (parentView instanceof IListView) {
                            ((IListView) parentView).refresh();
                            getView().sendFormAction(parentView);
                        }
                    }else{
                        // 删除数量超过5000，后台异步处理，界面上展示进度条
                        RequestContext ctx = RequestContext.get();
                        CalPersonOPProgressInfo progressinfo = new CalPersonOPProgressInfo();
                        progressinfo.setTotal(total);
                        ISWCAppCache appCache = SWCAppCache.get("hsas");
                        appCache.put(String.format("CAL_PERSON_DEL_CACHE_KEY_%s", calPayRollTaskId), progressinfo);
                        // Submits one background task; the error list it returns is not used.
                        ThreadPools.executeOnce("SALARYDELPERSON_POOL_ASYNC", ()->{
                            RequestContext.copyAndSet(ctx);
                            new DeleteCalPersonTask().execute(selectIds, calPayRollTaskId);
                        });
                        CalPersonHelper.showDelPersonProgress(calPayRollTaskId, this.getView());
                    }
                } else {
                    // Cancelling the delete releases both the person lock and the distributed lock
                    // kept since beforeDoOperation.
                    CalPersonHelper.releaseLock(calPayRollTaskId);
                    releaseDistributedLock();
                }
                break;
            case "donothing_unaudit":
            	// Yes re-invokes unaudit with CallBackInvoke set to "true", which
            	// beforeDoOperation reads to skip the confirm. No releases the distributed lock.
            	if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    //调用反审核，传入回调标识跳过确认
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", Boolean.TRUE.toString());
                    getView().invokeOperation(CalPersonOperationEnum.OP_UNAUDIT.getOperationKey(),operateOption);
                } else {
                    releaseDistributedLock();
                }
                break;
            default:break;
        }
    }

    private void unAuditValidator(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // Warns that unaudit deletes the generated payment and allocation details and discards
        // some payment details. The callback id is the current operation's key.
        getView().showConfirm(ResManager.loadKDString("反审核时，会删除生成的发放明细和分摊明细，同时废弃掉报盘失效、已解薪、银行卡变更中的发放明细，是否确认?","HSASCalTableList_118","swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(calPersonOperationEnum.getOperationKey()));
        // The task is marked Confirm, but this run of the operation is cancelled. The real unaudit
        // runs only when the confirm is accepted.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        args.setCancel(true);
    }

    private void showAddEXCcalpersonPage() {
        // Opens the "hsas_addexcpersonf7" list in a modal window with its form id set to
        // "hsas_addpersonlist", passing the current task id on.
        Long payrolltaskId = (Long)getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_addexcpersonf7", true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersonlist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        getView().showForm(form);
    }

    /**
     * 删除时，不需要验证操作互斥
     */
    @Override
    protected boolean operationMutex() {
        // Delete takes its own task mutex in beforeDoOperation through PayrollTaskHelper.tryLock,
        // so the base mutex check is turned off only for delete.
        switch (calPersonOperationEnum) {
            case OP_DELCALPERSON:
            return false;
            default : return true;
        }
    }

    /**
     * 关闭窗口时，释放未确认操作的锁
     */
    @Override
    public void pageRelease(EventObject e) {
        // These flags are set in beforeDoOperation and removed in confirmCallBack, so they are "1"
        // only while a confirm dialog is still open. A pending delete releases both locks; a
        // pending refresh releases only the distributed lock, since refresh takes no person lock.
        String isDeleteConfirm = getPageCache().get("isDeleteConfirm");
        String isUpDataConfirm = getPageCache().get("isUpDataConfirm");
        Long calPayRollTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (SWCStringUtils.equals(isDeleteConfirm,"1")) {
            // 释放人员锁
            CalPersonHelper.releaseLock(calPayRollTaskId);
            releaseDistributedLock();
        } else if (SWCStringUtils.equals(isUpDataConfirm, "1")) {
            releaseDistributedLock();
        }
    }
}
