/*
 * Runs batch operations on payroll calculation tasks selected in a list view. beforeDoOperation
 * checks permission and the selection, then groups the selected rows into tasks. Tasks that fail
 * data rules or per-task validation move to the context's invalid list, and each one's task lock
 * is released. The context is then saved to the page cache, and the method either calls
 * showConfirm or calls execute and cancels the platform operation. doOperation sends each valid
 * task to a shared eight-thread pool, which runs the operation on the task's calculation persons
 * in chunks of 5000, reports counts to processHandler, updates the task status and releases the
 * lock. closedCallBack opens a result form after the process board closes, then refreshes the list
 * when that form closes.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.service.calperson.ProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 处理列表页面的操作
 *
 */
public abstract class AbstractCalPayRollTaskList extends AbstractCalPersonOperation {
    /**
     * Static, so this fixed pool of 8 threads is shared by every instance of every subclass in the
     * JVM. At most 8 task operations run at once, and any further tasks wait in the pool's queue.
     */
    protected static ThreadPool threadPool = ThreadPools
            .newFixedThreadPool("calPayRollTaskInvokeThread", 8);

    private static final Log logger = LogFactory.getLog(AbstractCalPayRollTaskList.class);

    /**
     * Operation keys refused for tasks whose task type is "2", which the error message in
     * checkTaskType calls historical-data-import tasks. Any key not in this set passes
     * checkTaskType, even for those tasks.
     */
    private static final Set<String> hisTaskBanOpKeySet = new HashSet<>(16);

    static {
        hisTaskBanOpKeySet.add("donothing_cal");
        hisTaskBanOpKeySet.add("donothing_cancelcal");
        hisTaskBanOpKeySet.add("donothing_viewcalreporthis");

        hisTaskBanOpKeySet.add("donothing_audit");
        hisTaskBanOpKeySet.add("donothing_unaudit");

        hisTaskBanOpKeySet.add("approve");
        hisTaskBanOpKeySet.add("disapprove");
        hisTaskBanOpKeySet.add("createapprove");
        hisTaskBanOpKeySet.add("showapprovedetail");

        hisTaskBanOpKeySet.add("createpay");
        hisTaskBanOpKeySet.add("donothing_viewpaydetail");
        hisTaskBanOpKeySet.add("deletepaydetail");

        hisTaskBanOpKeySet.add("donothing_createcostallot");
        hisTaskBanOpKeySet.add("donothing_viewcostallotdetail");
        hisTaskBanOpKeySet.add("donothing_delcostallot");

        hisTaskBanOpKeySet.add("donothing_viewfeedback");
    }

    /**
     * Created by createProcessHandler and read from pool threads through update calls. It must be
     * set before invokeOperation submits any work.
     */
    protected ProcessHandler processHandler;

    public AbstractCalPayRollTaskList() {
    }

    /**
     * Subclasses can override this to supply another handler. doOperation calls it before
     * invokeOperation so the worker threads find a handler.
     */
    protected void createProcessHandler() {
        this.processHandler = new DefaultProcessHandler();
    }

    /**
     * Empty hook. beforeDoOperation returns right after calling it, without calling execute or
     * cancelling args, so a subclass decides what a confirmation does.
     */
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
    }

    /**
     * Default allows every operation. When it returns false, beforeDoOperation shows an error and
     * cancels.
     */
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        return true;
    }


    @Override
    public void pageRelease(EventObject e) {
        // The task lock is released only when this plugin handles the context's operation and the
        // page cache has no "invokeOperation" entry.
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        if(calPayRollTaskContext != null) {
            // 只处理此插件涉及的业务
            // 存在其它单据使用此插件 但此插件没有业务实现该操作， 也会调后台服务
            if(operationKey().contains(calPayRollTaskContext.getCalPersonOperationEnum())) {
                if(getPageCache().get("invokeOperation") == null) {
                    releaseDistributedLock(calPayRollTaskContext);
                }
            }
        }

        // Clears the context snapshot and page id that beforeDoOperation stores in this app cache.
        ISWCAppCache iswcAppCache = SWCAppCache.get("CalPayRollTaskOperationTest");
        iswcAppCache.clear();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // 当前操作
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
        // An operate key with no matching enum is left entirely to the platform.
        if(calPersonOperationEnum == null) {
            return;
        }

        // 只处理此插件涉及的业务
        // 存在其它单据使用此插件 但此插件没有业务实现该操作， 也会调后台服务
        if(operationKey().contains(calPersonOperationEnum)) {
            // 权限校验
            if(!this.hasPerm(calPersonOperationEnum)) {
                getView().showErrorNotification(ResManager.loadKDString("检测到您没有核算名单的{0}操作权限，不允许操作。",
                    "AbstractCalPayRollTaskList_16", "swc-hsas-formplugin",
                        calPersonOperationEnum.getOperationName()));
                args.setCancel(true);
                return;
            }

            // calPayRollTaskContext is kept from an earlier pass, so a later pass skips all
            // selection checks and reuses it.
            OperateOption operateOption = formOperate.getOption();
            // 初始化数据
            if(calPayRollTaskContext == null) {
                // 回调调用
                if(operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    // A callback pass restores the context saved at the end of an earlier pass.
                    // The CallBackInvoke check further down also skips doValidate, so the tasks
                    // are not validated twice.
                    calPayRollTaskContext = SerializationUtils.fromJsonString(
                            getView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
                } else {
                    // The cast requires this plugin to sit on a ListView.
                    ListSelectedRowCollection listSelectedData = ((ListView) this.getView()).getSelectedRows();

                    // 是否多选校验
                    if(this.singleCalPayRollTaskValidator(listSelectedData)) {
                        args.setCancel(true);
                        return;
                    }

                    // 未选择数据提示
                    if(isSelectData() && listSelectedData.size() <= 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "AbstractCalPayRollTaskList_8", "swc-hsas-formplugin"));
                        args.setCancel(true);
                        return;
                    }

                    // 选择数据校验
                    if(!this.doValidateChooseData(listSelectedData)) {
                        args.setCancel(true);
                        return;
                    }

                    // 本次选中的核算任务
                    Map<Long, CalPayRollTask> selectCalPayRollTaskMap = CalPayRollTaskCalHelper
                        .groupCalPayRollTask(listSelectedData);

                    // 封装数据
                    this.initCalPayRollTaskContext(selectCalPayRollTaskMap);

                    // 数据规则
                    if(isSelectData() && calPayRollTaskContext.getValidDatas().size() > 0) {
                        //根据任务id筛选符合数据规则的任务id
                        Set<Long> fitDataRuleTasks = CalPersonListHelper
                                .getFitDataRuleIds(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                                        "hsas_calpayrolltask", this.calPersonOperationEnum.getPermission(),
                                        listSelectedData.getPrimaryKeyValues());

                        // Tasks outside the data-rule result move from valid to invalid, with a
                        // message and a lock release. For example, if tasks 1, 2 and 3 are
                        // selected and the rule returns {1, 3}, task 2 becomes invalid and its
                        // lock is freed.
                        for(Iterator<CalPayRollTask> iterator = calPayRollTaskContext.getValidDatas().iterator();
                            iterator.hasNext();) {
                            CalPayRollTask calPayRollTask = iterator.next();
                            Long taskId = calPayRollTask.getCalPayRollTaskId();
                            if(!fitDataRuleTasks.contains(taskId)) {
                                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                                    ResManager.loadKDString(
                                            "很抱歉，您没有[{0}][薪资核算任务]的数据规则权限，请联系管理员。",
                                        "AbstractCalPayRollTaskList_18", "swc-hsas-formplugin",
                                            this.calPersonOperationEnum.getOperationName()));
                                // 移除本次没有操作权限的核算任务
                                iterator.remove();
                                // 记录无权限核算任务
                                calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);

                                // 释放锁
                                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                                    this.calPersonOperationEnum.getOperationKey());
                            }
                        }
                    }
                    // 数据规则校验后无可处理的任务
                    if(isSelectData() && calPayRollTaskContext.getValidDatas().size() <= 0) {
                        // 给出提示，取消操作
                        this.cancelOperation(args);
                        // 这种情况下清除上下文
                        getView().getPageCache().remove("calPayRollTaskContext");
                        // The context is removed so a later operation starts from a new selection.
                        return;
                    }
                }
            }

            // Collects tasks whose validation set CancelEnum.Confirm. When it is not empty,
            // showConfirm runs instead of execute.
            List<CalPayRollTask> confirmDatas = new ArrayList<>(10);
            if(!formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                // 业务数据校验
                this.doValidate(args, confirmDatas);
            }

            // 业务校验后无可处理的任务
            if(isSelectData() && calPayRollTaskContext.getValidDatas().size() <= 0) {
                // 给出提示，取消操作
                this.cancelOperation(args);
                getView().getPageCache().remove("calPayRollTaskContext");
                return;
            }

            // Snapshot of the context and page id kept in an app cache that pageRelease clears.
            // Because it is written before setStartTime, this copy has no start time.
            ISWCAppCache iswcAppCache = SWCAppCache.get("CalPayRollTaskOperationTest");
            iswcAppCache.put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
            iswcAppCache.put("pageId", getView().getPageId());

            calPayRollTaskContext.setStartTime(new Date());

            // This copy includes the start time and is the one a CallBackInvoke pass reads back.
            getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));

            // 是否需要确认提示
            if(confirmDatas.size() > 0) {
                this.showConfirm(confirmDatas);
                return;
            }
            // args.cancel may already be set by super.beforeDoOperation or a subclass hook. When
            // isSelectData is false, execute runs even with no valid tasks.
            if((!isSelectData() || calPayRollTaskContext.getValidDatas().size() > 0) && !args.cancel) {
                // 执行核心方法
                this.execute();
                // Cancelling after execute stops the platform from running the standard operation
                // as well, because execute has done the work itself.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 只处理此插件涉及的业务
        // 存在其它单据使用此插件 但此插件没有业务实现该操作， 也会调后台服务
        if(operationKey().contains(calPersonOperationEnum)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Each info is cast to OperateErrorInfo. The first error whose code is "datamutex"
            // hides the whole result message, and the loop stops there.
            for(IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo)iOperateInfo;
                String errorCode = operateErrorInfo.getErrorCode();
                if(SWCStringUtils.equals("datamutex", errorCode)) {
                    operationResult.setShowMessage(false);
                    break;
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object data = event.getReturnData();
        switch(actionId) {
            // The process board closes with the context as return data. Null data opens nothing.
            case "processCloseCallBack":
                if(data != null) {
                    FormShowParameter calOperationResultForm =
                        CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_caloperationresult");
                    calOperationResultForm.setCustomParam("calPayRollTaskContext", data);
                    calOperationResultForm.setCloseCallBack(new CloseCallBack(this, "hsas_caloperationresult"));
                    this.getView().showForm(calOperationResultForm);
                }
                break;
            case "hsas_caloperationresult":
                // 刷新界面
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        args.setCancel(true);
        // 给出提示
        this.showErrMsg();
    }

    /**
     * Exactly one failure is shown as a tip. Zero or several open a result form whose summary
     * gives the invalid task count.
     */
    protected void showErrMsg() {
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();

        ArrayList<String> failMessages = new ArrayList<>(10);
        for(CalPayRollTask calPayRollTask : invalidDatas) {
            failMessages.add(calPayRollTask.getCalPayRollTaskValidatorErrorMsg());
        }
        if (failMessages.size() == 1){
            this.getView().showTipNotification(failMessages.get(0));
        } else {
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    this.calPersonOperationEnum.getOperationName(),
                    MessageFormat.format(
                            ResManager.loadKDString(
                                    "共{0}个核算任务，均不符合处理条件。",
                                    "AbstractCalPayRollTaskList_12", "swc-hsas-formplugin"),
                            invalidDatas.size(), invalidDatas.size()),
                    failMessages);
            this.getView().showForm(parameters);
        }
    }

    /**
     * Returns true to reject the selection. Only OP_UNAUDIT and OP_DISAPPROVE are limited to one
     * row, so three rows under OP_UNAUDIT show a tip and return true, while three rows under any
     * other operation return false.
     */
    protected boolean singleCalPayRollTaskValidator(ListSelectedRowCollection listSelectedData) {
        if(listSelectedData.size() > 1) {
            switch(calPersonOperationEnum) {
                // 只允许单选的操作
                case OP_UNAUDIT:
                case OP_DISAPPROVE:
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("每次只允许对一个核算任务进行%s操作。",
                                    "AbstractCalPayRollTaskList_11", "swc-hsas-formplugin"),
                                    this.calPersonOperationEnum.getOperationName()));
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    // 子类可覆盖
    public boolean doValidateChooseData(ListSelectedRowCollection listSelectedData) {
        // 选择数据校验
        return true;
    }

    /**
     * Checks each valid task in turn: task type first, then the per-task beforeDoOperation
     * overload, then the CancelEnum result in afterDoValidator. Every rejected task is removed
     * through the iterator, added to invalidDatas, and its lock is released. A thrown exception's
     * message becomes the task's error message and a recorded cause of failure.
     */
    private void doValidate(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas) {
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        while(iterator.hasNext()) {
            CalPayRollTask calPayRollTask = iterator.next();
            // 历史数据引入类型的任务不允许执行受限操作
            if (!this.checkTaskType(optKey, calPayRollTask)){
                iterator.remove();
                invalidDatas.add(calPayRollTask);
                continue;
            }

            try {
                this.beforeDoOperation(args, calPayRollTask);
            } catch(Exception exception) {
                logger.error("核算任务批量操作业务校验异常", exception);
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(exception.getMessage());

                iterator.remove();
                invalidDatas.add(calPayRollTask);
                // 记录失败原因
                calPayRollTaskContext.getValidateCauseOfFailure().add(exception.getMessage());
                // 释放锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    this.calPersonOperationEnum.getOperationKey());
                continue;
            }

            this.afterDoValidator(args, confirmDatas, iterator, invalidDatas, calPayRollTask);
        }
    }

    /**
     * Returns false only when the task type is "2" and optKey is in hisTaskBanOpKeySet. Every
     * other task passes with no side effects.
     */
    private boolean checkTaskType(String optKey, CalPayRollTask calPayRollTask) {

        if (!SWCStringUtils.equals(calPayRollTask.getTaskType(), "2")){
            return true;
        }
        String errorMsg = null;
        if(hisTaskBanOpKeySet.contains(optKey)){
            errorMsg = ResManager.loadKDString("历史数据引入类型的核算任务仅允许查询和发布工资条。",
                    "AbstractCalPayRollTaskList_17", "swc-hsas-formplugin");
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorMsg);
            calPayRollTaskContext.getValidateCauseOfFailure().add(errorMsg);
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                    this.calPersonOperationEnum.getOperationKey());
            return false;
        }

        return true;
    }

    /**
     * Handles the three CancelEnum outcomes. Cancel rejects the task as doValidate does. Confirm
     * resets the task to OK and queues it for confirmation. Any other value copies the option's
     * variables into the task's operation params, which doInvokeOperation later turns back into an
     * OperateOption for that task.
     */
    private void afterDoValidator(BeforeDoOperationEventArgs args, List<CalPayRollTask> confirmDatas,
        Iterator<CalPayRollTask> iterator, List<CalPayRollTask> invalidDatas, CalPayRollTask calPayRollTask) {
        if(calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Cancel) {
            iterator.remove();
            invalidDatas.add(calPayRollTask);
            // 记录失败原因
            calPayRollTaskContext.getValidateCauseOfFailure().add(calPayRollTask.getCalPayRollTaskValidatorErrorMsg());
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                this.calPersonOperationEnum.getOperationKey());
        } else if(calPayRollTask.getCancelEnum() == CalPayRollTask.CancelEnum.Confirm) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);
            confirmDatas.add(calPayRollTask);
        } else {
            // 记录参数信息
            OperateOption option = ((FormOperate)args.getSource()).getOption();
            option.getVariables().forEach((key, value) -> {
                String s = calPayRollTask.getOperationParam().put(key, value);
            });
            // 防止影响后续操作
            option.getVariables().forEach((key, value) -> {
                // Removing the copied variables keeps them out of anything that later reads this
                // form option.
                option.removeVariable(key);
            });
        }
    }

    /**
     * 执行操作
     */
    public void doOperation() {
        // Must come before invokeOperation, because the pool threads it starts call
        // processHandler.update.
        createProcessHandler();
        // 批量提交操作
        this.invokeOperation();
        // 操作结束后处理错误核算任务数据
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        // Each invalid task is reported as fully failed with its person count. A rejected task
        // with 40 persons gives update(0, 40, traceId, taskId), so the board totals include
        // rejected tasks.
        for(CalPayRollTask invalidData : invalidDatas) {
            int calPersonCount = CalPayRollTaskCalHelper.getCalPersonCount(invalidData.getCalPayRollTaskId());
            invalidData.setCountCalPersons(calPersonCount);
            processHandler.update(0, calPersonCount, calPayRollTaskContext.getTraceId(),
                    invalidData.getCalPayRollTaskId());
        }

        this.openProcessHandler();
    }

    // 批量提交操作
    protected void invokeOperation() {
        this.doInvokeOperation();
    }

    /**
     * 子类的核心方法，进行真正的业务处理
     */
    protected void doInvokeOperation() {
        // Falls back to the stored context. If there is still none, nothing is submitted.
        if(this.calPayRollTaskContext == null) {
            this.calPayRollTaskContext = getCalPayRollTaskContext();
        }
        if(this.calPayRollTaskContext == null) {
            return;
        }
        List<CalPayRollTask> validDatas = this.calPayRollTaskContext.getValidDatas();
        for(CalPayRollTask validData : validDatas) {
            List<Long> calPersons = validData.getCalPersons();
            this.doInvokeOperation(calPersons, validData);
        }
    }

    /**
     * 打开处理看板
     */
    protected void openProcessHandler() {
        Map<String, Object> param = new HashMap<>(2);
        // The board's close callback id is handled in closedCallBack, which opens the result form.
        param.put("closeCallBack", new CloseCallBack(this, "processCloseCallBack"));
        processHandler.open(this.getView(),
            String.format(ResManager.loadKDString("薪资核算%s看板", "AbstractCalPayRollTaskList_0",
                "swc-hsas-formplugin"), this.calPersonOperationEnum.getOperationName()),
            param);
    }

    /**
     * 实际执行业务处理
     *
     * @param calPersons 核算名单id，为空时按核算任务查询
     * @param calPayRollTask 核算任务
     */
    protected void doInvokeOperation(List<Long> calPersons, CalPayRollTask calPayRollTask) {
        Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();
        Map<String, String> operationParams = calPayRollTask.getOperationParam();
        // A new option is built per task on the calling thread. The pool thread then works only
        // from this copy and the task's own params.
        OperateOption operateOption = OperateOption.create();
        operationParams.forEach(operateOption::setVariableValue);
        String operationKey = this.calPersonOperationEnum.getOperationKey();

        threadPool.execute(() -> {
            long startTime = System.currentTimeMillis();
            OperationServiceImpl opImpl = new OperationServiceImpl();

            // A null list means the task's persons are queried on the pool thread under the data
            // rules. An empty non-null list goes straight to the no-persons branch.
            List<Long> calPersonIds = calPersons != null ? calPersons
                : this.getCalPersonIds(calPayRollTask);

            // A task with no persons reports zero counts and frees its lock at once. The status
            // update below is skipped in that case.
            if(calPersonIds.size() == 0) {
                processHandler.update(0, 0, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
                // 如果当前核算任务无核算名单那么直接释放锁，然后返回
                PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(calPayRollTask.getCalPayRollTaskId()), operationKey);
                return;
            }

            // 分段处理
            List<List<Long>> partitionIds = Lists.partition(calPersonIds, 5000);
            for(List<Long> partitionId : partitionIds) {
                long invokeTime = System.currentTimeMillis();
                Long[] partCalPersonIds = new Long[partitionId.size()];
                this.invokeOp(calPayRollTaskId, operateOption, operationKey, opImpl, partitionId.size(),
                    partitionId.toArray(partCalPersonIds));
                logger.info("invoke " + calPersonOperationEnum.getOperationName() + " op cost："
                    + (System.currentTimeMillis() - invokeTime));
            }
            // 完成后，需要更新核算任务状态的执行操作
            PayrollTaskHelper.updateCalPayRollTaskStatus(calPayRollTask.getCalPayRollTaskId());
            //释放锁//
            PayrollTaskHelper.release("hsas_calpayrolltask",
                String.valueOf(calPayRollTask.getCalPayRollTaskId()), operationKey);
            logger.info("invoke " + calPersonOperationEnum.getOperationName() + "耗时："
                + (System.currentTimeMillis() - startTime));
        });
    }

    protected void invokeOp(Long calPayRollTaskId, OperateOption operateOption, String operationKey,
        OperationServiceImpl opImpl, int total, Object[] ids) {
        // A null id array counts the whole chunk total as failed without calling the operation.
        if(ids == null) {
            logger.error("invoke " + operationKey + " fail：cause calPersons is empty");
            processHandler.update(0, total, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
            return;
        }

        int successCount = 0;
        int failCount;

        try {
            OperationResult operationResult =
                    opImpl.localInvokeOperation(operationKey, "hsas_calperson", ids, operateOption);
            this.handelOperationResult(operationResult, calPayRollTaskId);
            successCount = operationResult.getSuccessPkIds().size();
            failCount = ids.length - successCount;
        } catch(Exception e) {
            // A thrown exception counts the whole chunk as failed. Its message is added to the
            // same per-trace, per-task "opfail" set that handelOperationResult fills, so both
            // paths accumulate into one set.
            ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
            Set<String> errorInfos =
                appCache.get(calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", HashSet.class);
            if(errorInfos == null) {
                errorInfos = new HashSet<>(16);
            }
            errorInfos.add(e.getMessage());
            appCache.put(calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", errorInfos);
            failCount = ids.length;
            logger.error("calPayRollTask operation error" + e.getMessage());
        }
        processHandler.update(successCount, failCount, this.calPayRollTaskContext.getTraceId(), calPayRollTaskId);
    }

    /**
     * Adds each error or validation message from the result to the task's "opfail" set in the app
     * cache. Being a set, a message repeated across chunks is kept once.
     */
    public void handelOperationResult(OperationResult operationResult, Long calPayRollTaskId) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        Set<String> errorInfos =
            appCache.get(calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", HashSet.class);

        if(errorInfos == null) {
            errorInfos = new HashSet<>(allErrorOrValidateInfo.size());
        }

        for(IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String errorMessage = iOperateInfo.getMessage();
            // Text after the first full-width colon is kept, so "A：B" stores "B". With ": " the
            // substring starts right after the colon, so "A: B" stores " B" with its leading
            // space. A message with neither is stored whole.
            if(errorMessage.contains("：")) {
                errorInfos.add(errorMessage.substring(errorMessage.indexOf('：') + 1));
            } else if(errorMessage.contains(": ")) {
                errorInfos.add(errorMessage.substring(errorMessage.indexOf(": ") + 1));
            } else {
                errorInfos.add(errorMessage);
            }
        }
        appCache.put(calPayRollTaskContext.getTraceId() + '_' + calPayRollTaskId + "opfail", errorInfos);
    }

    // 查询核算名单
    protected DynamicObject[] queryCalPersons(String selectProperties, CalPayRollTask calPayRollTask) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Restricts the query to persons of this one task, then narrows it further with data-rule
        // filters.
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());

        try {
            //数据规则过滤
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
            // A null rule list adds an always-false condition ("1" != 1), so the query returns no
            // rows. An exception gives the same result.
            if (authorizedDataRuleQFilter != null){
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                //没有权限
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        } catch(Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", exception.getMessage());
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }

        // An empty property list defaults to "id".
        if(SWCStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id";
        }

        long startTime = System.currentTimeMillis();
        DynamicObject[] query = helper.query(selectProperties, new QFilter[] {calPersonFilter});
        logger.info("queryCalPersons cost：" + (System.currentTimeMillis() - startTime));
        return query;
    }

    // 按成本分摊的数据规则查询核算名单
    protected DynamicObject[] queryCalPersonsToCost(String selectProperties, CalPayRollTask calPayRollTask) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());

        try {
            long currUserId = RequestContext.get().getCurrUserId();
            //数据规则过滤
            QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
                    "1ANC8T4UC434", "pcs_allotdetail",
                    "salaryfile", "47150e89000000ac");
            // Unlike queryCalPersons, a null filter adds no restriction here and all persons of
            // the task are returned. Only an exception empties the result.
            if (salaryFileFilter != null){
                calPersonFilter.and(salaryFileFilter);
            }
        } catch(Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", exception.getMessage());
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }

        if(SWCStringUtils.isEmpty(selectProperties)) {
            selectProperties = "id";
        }

        long startTime = System.currentTimeMillis();
        DynamicObject[] query = helper.query(selectProperties, new QFilter[] {calPersonFilter});
        logger.info("queryCalPersons cost：" + (System.currentTimeMillis() - startTime));
        return query;
    }

    // 查询核算名单并记录到核算任务
    protected DynamicObject[] queryCalPersonsAndSetCalPersonIds(String selectProperties,
        CalPayRollTask calPayRollTask) {
        DynamicObject[] calPersonArr = this.queryCalPersons(selectProperties, calPayRollTask);
        this.setCalPersonIds(calPersonArr, calPayRollTask);
        return calPersonArr;
    }

    // 按成本分摊的数据规则查询核算名单并记录到核算任务
    protected DynamicObject[] queryCalPersonsAndSetCalPersonIdsToCost(String selectProperties,
                                                                  CalPayRollTask calPayRollTask) {
        DynamicObject[] calPersonArr = this.queryCalPersonsToCost(selectProperties, calPayRollTask);
        this.setCalPersonIds(calPersonArr, calPayRollTask);
        return calPersonArr;
    }

    /**
     * Replaces the task's person id list and count with what the query returned. An empty array
     * leaves an empty list and a count of 0.
     */
    private void setCalPersonIds(DynamicObject[] calPersonArr, CalPayRollTask calPayRollTask) {
        List<Long> calPersonIds = new ArrayList<>(10);
        for(DynamicObject calPersonDy : calPersonArr) {
            calPersonIds.add(calPersonDy.getLong("id"));
        }
        calPayRollTask.setCalPersons(calPersonIds);
        calPayRollTask.setCountCalPersons(calPersonIds.size());
    }

    // 获取有效核算任务id
    protected List<Long> getCalTaskIds() {
        List<Long> calTaskIdList = new ArrayList<>(10);
        CalPayRollTaskContext calPayRollTaskContext = this.getCalPayRollTaskContext();
        for(CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            calTaskIdList.add(validData.getCalPayRollTaskId());
        }
        return calTaskIdList;
    }

    /**
     * Same filter rules as queryCalPersons, but queries only ids through queryOriginalArray.
     * doInvokeOperation calls it on a pool thread when a task carries no person list.
     */
    protected List<Long> getCalPersonIds(CalPayRollTask calPayRollTask) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", calPayRollTask.getCalPayRollTaskId());
        try {
            // 数据规则
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
            if (authorizedDataRuleQFilter != null) {
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                // 没有权限
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }

        } catch(Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", exception);
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }
        long startTime = System.currentTimeMillis();
        DynamicObject[] query = helper.queryOriginalArray("id", new QFilter[] {calPersonFilter});
        logger.info("queryCalPersonIds cost：" + (System.currentTimeMillis() - startTime));
        List<Long> calPersonIds = new ArrayList<>(10);
        for (DynamicObject calPersonDy : query)
        {
            calPersonIds.add(calPersonDy.getLong("id"));
        }
        return calPersonIds;
    }
}
