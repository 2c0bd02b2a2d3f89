/*
 * Turns a platform operation on one calculation task's person list into a validated batch.
 * beforeDoOperation maps the operation key to a CalPersonOperationEnum, ignores keys not in
 * operationKey(), builds a CalPayRollTask for the task (with the selected rows when isSelectData
 * is true) and lets initCalPayRollTaskContext validate it. It then runs the subclass hook, saves
 * the context in the page cache, and either cancels, waits for confirmation or executes.
 * afterDoOperation runs its hook, releases the distributed lock and refreshes, relying on the enum
 * field and the context left by beforeDoOperation.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 核算人员列表（单个核算任务）的批量操作基类：加锁、校验、确认与释放锁
 */
public abstract class AbstractCalPersonList extends AbstractCalPersonOperation {

    /**
     * 操作后是否刷新列表
     */
    protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
        // By default the view is refreshed after every handled operation; subclasses override this
        // to skip the refresh for particular operations.
        return true;
    }

    /**
     * 平台操作执行后的处理
     */
    protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
    }

    protected Long getCalTaskId() {
        // The param is cast to Long, so it must be a Long or absent.
        return (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
    }

    protected DynamicObject getCalTaskInfo(String selectProperties) {
        return getCalTaskInfo(getCalTaskId(), selectProperties);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // The enum is kept in a field so afterDoOperation sees the same operation.
        calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(formOperate.getOperateKey());
        // Keys that are unknown, or that this subclass does not handle, pass to the platform
        // untouched.
        if (calPersonOperationEnum == null || !operationKey().contains(calPersonOperationEnum)) {
            return;
        }
        CalPayRollTask calPayRollTask;
        // A re-invocation from a callback, such as after the user confirms, carries the
        // CALLBACK_INVOKE variable. In that case the task comes from the cached context and is
        // reset to OK, so it executes instead of asking again.
        if (formOperate.getOption().tryGetVariableValue(CALLBACK_INVOKE, new RefObject<>())) {
            // 回调再次调用：沿用已加锁的上下文
            calPayRollTaskContext = getCalPayRollTaskContext();
            // This class puts exactly one task into the context, so index 0 is that task.
            calPayRollTask = calPayRollTaskContext.getValidDatas().get(0);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);
        } else {
            Long calTaskId = getCalTaskId();
            DynamicObject task = getCalTaskInfo("id,number,name,tasktype");
            calPayRollTask = new CalPayRollTask(calTaskId, task.getString("number"), task.getString("name"),
                task.getString("tasktype"));
            // Without selection mode, calPersons is left unset on the task.
            if (isSelectData()) {
                List<Long> calPersons = ((IListView) getView()).getSelectedRows().stream()
                    .map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                calPayRollTask.setCalPersons(calPersons);
            }
            Map<Long, CalPayRollTask> selectMap = new HashMap<>(1);
            selectMap.put(calTaskId, calPayRollTask);
            initCalPayRollTaskContext(selectMap);
            // An empty valid list means the task failed validation, so its error message is shown
            // and the operation is cancelled.
            if (calPayRollTaskContext.getValidDatas().isEmpty()) {
                getView().showTipNotification(calPayRollTask.getCalPayRollTaskValidatorErrorMsg());
                args.setCancel(true);
                return;
            }
        }
        // The subclass hook can set the task's cancel state to Cancel or Confirm, or cancel the
        // args directly.
        beforeDoOperation(args, calPayRollTask);
        // The context is cached before the switch on every path, so a later callback and
        // afterDoOperation read this same context.
        getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));
        switch (calPayRollTask.getCancelEnum()) {
            case Cancel:
                // On Cancel the distributed lock is released immediately, before the operation is
                // cancelled.
                releaseDistributedLock(calPayRollTaskContext);
                args.setCancel(true);
                break;
            case Confirm:
                // 等待用户确认，锁在确认回调中释放
                args.setCancel(true);
                break;
            default:
                // In the OK case, execute runs only if nothing has cancelled the args.
                if (!args.isCancel()) {
                    execute();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (calPersonOperationEnum == null || !operationKey().contains(calPersonOperationEnum)) {
            return;
        }
        CalPayRollTaskContext context = getCalPayRollTaskContext();
        afterDoOperation(args, context);
        // The lock is released after the subclass hook, so the hook runs while the lock is still
        // held.
        releaseDistributedLock(context);
        // Whether to refresh is decided per operation by the overridable check.
        if (afterOperationUpdateView(calPersonOperationEnum)) {
            getView().updateView();
        }
    }
}
