/*
 * An abstract list-plugin base that prepares a batch operation over selected payroll calculation
 * tasks. Initialisation builds a fresh context and, for each task, takes a short distributed lock
 * to claim a per-task operation mutex. It then loads the surviving tasks from hsas_calpayrolltask
 * and filters them by status, moving each rejected task into the invalid list with a message and
 * releasing its mutex. Subclasses adjust this through operationKey, operationMutex(),
 * checkCalPayrollTaskState, beforeDoOperation and execute. The context can also be read back from
 * the page cache under "calPayRollTaskContext", which is where releaseDistributedLock() takes it
 * from.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public abstract class AbstractCalPersonOperation extends SWCDataBaseList {
    private static final Log logger = LogFactory.getLog(AbstractCalPersonOperation.class);
    protected static final String KEY_CALTASK = "caltask";

    public static final int DEFAULT_SIZE = 5000;
    public static final String CALLBACK_INVOKE = "CallBackInvoke";

    public static final String OPERATION = "invokeOperation";

    /**
     * 获取当前所需操作命令key
     * 
     * @return
     */
    protected List<CalPersonOperationEnum> operationKey() {
        // Returns a new empty list on each call, so subclasses must override this to declare any
        // operation keys.
        return new ArrayList<>(10);
    }

    /**
     * 批量操作之前置执行的操作
     */
    protected abstract void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask);

    /**
     * 校验操作是否互斥
     *
     * @return boolean
     */
    protected boolean operationMutex() {
        // With the default true, every selected task goes through the lock-and-mutex step in
        // operationMutex(Map). Returning false sends all selected tasks straight to the valid list
        // without claiming any mutex.
        return true;
    }

    /**
     * 批量操作后置执行的操作
     */
    protected void execute() {

    }

    /**
     * 是否校验到业务数据
     *
     * @return boolean
     */
    protected boolean isSelectData() {
        return true;
    }

    /**
     * 校验核算任务
     *
     * @param calPayrollTaskStateEnum
     * @return boolean
     */
    protected boolean checkCalPayrollTaskState(CalPayrollTaskStateEnum calPayrollTaskStateEnum) {
        // With the default false, tasks in CREATE or DISUSED state are always rejected during
        // validation. Returning true for a state lets tasks in that state pass.
        return false;
    }


    /**
     * 取消执行「批量操作」
     *
     * @param args
     */
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        // Marks the platform event as cancelled so the batch operation does not run.
        args.setCancel(true);
    }

    /**
     * 初始化批量操作上下文
     *
     * @param selectCalPayRollTaskMap
     */
    protected void initCalPayRollTaskContext(Map<Long, CalPayRollTask> selectCalPayRollTaskMap) {
        // The second log line reuses this start time, so it reports the total time including
        // locking, not just the validation step.
        long startTime = System.currentTimeMillis();
        calPayRollTaskContext = new CalPayRollTaskContext();
        calPayRollTaskContext.setStartTime(new Date());
        calPayRollTaskContext.setCalPersonOperationEnum(calPersonOperationEnum);
        calPayRollTaskContext.setTraceId(RequestContext.get().getTraceId());
        // Records the selection size before filtering. The caller's map itself is shrunk by
        // operationMutex(Map) as tasks are rejected.
        calPayRollTaskContext.setSelectDatas((long) selectCalPayRollTaskMap.size());
        calPayRollTaskContext.setSourceTypeName(getPluginName());
        // Mutexes are claimed before the database lookup so that only tasks this operation holds
        // are queried. Validation then releases the mutex of each task it rejects.
        operationMutex(selectCalPayRollTaskMap);
        logger.info("核算任务批量操作初始化加锁耗时" + (System.currentTimeMillis() - startTime));
        initCalPayRollTaskContext();
        logger.info("核算任务批量操作初始化耗时" + (System.currentTimeMillis() - startTime));
    }


    /**
     * Collects the distinct task ids and fetches them with one "in" query. A deleted task simply
     * has no row, which validation detects. The selected fields are exactly the ones validation
     * reads.
     */
    private List<DynamicObject> queryCalPayRollTask(List<CalPayRollTask> validDatas) {
        // 初始化数据
        Set<Long> calTables = validDatas.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter ids = new QFilter("id", "in", calTables);
        DynamicObject[] calPayRollTasks = helper.queryOriginalArray("id,number,taskstatus,country.id,calrulev.opentaxcal",
            new QFilter[] {ids});
        List<DynamicObject> result = new ArrayList<>(calPayRollTasks.length);
        Collections.addAll(result, calPayRollTasks);
        return result;
    }

    /**
     * Uses iterator.remove so the selection map ends up holding only tasks that reached the valid
     * list. Tasks that fail the lock or the mutex go to the invalid list instead.
     */
    private void operationMutex(Map<Long, CalPayRollTask> selectCalPayRollTaskMap) {
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Iterator<Map.Entry<Long, CalPayRollTask>> iterator = selectCalPayRollTaskMap.entrySet().iterator();
        boolean operationMutex = operationMutex();
        while (iterator.hasNext()) {
            Map.Entry<Long, CalPayRollTask> calPayRollTaskEntry = iterator.next();
            CalPayRollTask calPayRollTask = calPayRollTaskEntry.getValue();
            if (operationMutex) {
                // The lock key is per task id, so for id 1001 the key is
                // "calPayRolTaskMutexLock_1001". tryLock waits up to 60000 ms for it.
                String lockKey = "calPayRolTaskMutexLock_" + calPayRollTaskEntry.getKey();
                DLock lock = DLock.create(lockKey);
                try {
                    if (!lock.tryLock(60000)) {
                        // On a lock timeout the task is marked invalid and no task mutex is taken.
                        logger.error("获取分布式锁超时");
                        invalidDatas.add(calPayRollTask);
                        iterator.remove();
                        continue;
                    } else {
                        // A non-null result is treated as a conflicting mutex already held by
                        // another operation, whose name goes into the messages. A null result lets
                        // the task fall through to the valid list with its mutex now held.
                        CalPayRollTaskMutex calPayRollTaskMutex =
                            PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calPayRollTaskEntry.getKey()),
                                calPersonOperationEnum.getOperationKey());
                        // 取锁失败后，将核算任务加入到无效数据中，提示失败
                        if (calPayRollTaskMutex != null) {
                            CalPersonOperationEnum currentOperation = calPayRollTaskMutex.getCalPersonOperationEnum();
                            // Two messages are produced: a context-level cause without the task
                            // number, and a per-task message that names the task number.
                            calPayRollTaskContext.getValidateCauseOfFailure()
                                .add(MessageFormat.format(ResManager
                                        .loadKDString("当前核算任务正在{0}中，无法进行{1}操作。",
                                        "AbstractCalPayRollTaskList_1", "swc-hsas-formplugin"),
                                    currentOperation.getOperationName(), calPersonOperationEnum.getOperationName()));
                            String errorMessage = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，不能进行{2}操作。",
                                "AbstractCalPayRollTaskList_2", "swc-hsas-formplugin");
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                                MessageFormat.format(errorMessage, calPayRollTask.getNumber(),
                                    currentOperation.getOperationName(), calPersonOperationEnum.getOperationName()));
                            invalidDatas.add(calPayRollTask);
                            iterator.remove();
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // Any exception during acquisition rejects the task without setting a per-task
                    // error message.
                    logger.error("acquire calpayrolltask mutex error", e);
                    invalidDatas.add(calPayRollTask);
                    iterator.remove();
                    continue;
                } finally {
                    // The DLock only guards the acquisition step and is released after each task.
                    // The task mutex from tryLock stays held for valid tasks until it is released
                    // explicitly.
                    lock.unlock();
                }
            }
            // Reached either when mutexes are disabled or when the task mutex was acquired.
            validDatas.add(calPayRollTask);
        }
    }

    private void initCalPayRollTaskContext() {
        List<DynamicObject> DBCalPayRollTasks = queryCalPayRollTask(calPayRollTaskContext.getValidDatas());
        // Indexes the database rows by id so each valid task can be matched in a single pass.
        Map<Long, DynamicObject> DBCalPayRollTaskIdMap = new HashMap<>(DBCalPayRollTasks.size());
        for (DynamicObject calPayRollTask : DBCalPayRollTasks) {
            DBCalPayRollTaskIdMap.put(calPayRollTask.getLong("id"), calPayRollTask);
        }
        // 校验数据
        String errorMessage = ResManager.loadKDString("编码为%s的核算任务：核算任务已经被删除。", "AbstractCalPayRollTaskList_3",
            "swc-hsas-formplugin");
        String validateCauseOfFailure =
            ResManager.loadKDString("核算任务已经被删除。", "AbstractCalPayRollTaskList_4", "swc-hsas-formplugin");
        String createTaskValidatorErrorMessage =
                ResManager.loadKDString("{0}：核算任务未添加薪资档案，不能进行{1}操作。", "AbstractCalPayRollTaskList_5", 
                                        "swc-hsas-formplugin");
        String disusedTaskValidatorErrorMessage =
                ResManager.loadKDString("编码为{0}的核算任务：核算任务已废弃，不能进行{1}操作。", "AbstractCalPayRollTaskList_13", 
                                        "swc-hsas-formplugin");
        
        // The strings used with String.format carry %s placeholders, while the ones used with
        // MessageFormat carry {0} and {1}. Each message must stay paired with its matching
        // formatter.
        String createTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务未添加薪资档案，无法进行%s操作。", "AbstractCalPayRollTaskList_14",
            "swc-hsas-formplugin");
        String disusedTaskStatusCauseOfFailure = ResManager.loadKDString("当前核算任务已废弃，无法进行%s操作。", "AbstractCalPayRollTaskList_15",
                "swc-hsas-formplugin");
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Iterator<CalPayRollTask> iterator = validDatas.iterator();
        while (iterator.hasNext()) {
            CalPayRollTask calPayRollTaskTemp = iterator.next();
            DynamicObject calPayRollTask = DBCalPayRollTaskIdMap.get(calPayRollTaskTemp.getCalPayRollTaskId());
            // No row for the id means the task was deleted after selection. Its mutex is released
            // because it was claimed in operationMutex(Map).
            if (calPayRollTask == null) {
                calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(String.format(errorMessage, calPayRollTaskTemp.getNumber()));
                invalidDatas.add(calPayRollTaskTemp);
                calPayRollTaskContext.getValidateCauseOfFailure().add(validateCauseOfFailure);
                // 释放任务锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
                iterator.remove();
                continue;
            }
            
            CalPayrollTaskStateEnum calPayrollTaskStateEnum =
                CalPayrollTaskStateEnum.getCalTaskState(calPayRollTask.getString("taskstatus"));
            // A task passes when its state is neither CREATE nor DISUSED, or when the subclass
            // accepts that state. For example, a CREATE task with the default hook fails and gets
            // the "no salary file" message.
            if (!(CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum) || CalPayrollTaskStateEnum.DISUSED.equals(calPayrollTaskStateEnum))
                || checkCalPayrollTaskState(calPayrollTaskStateEnum)) {
                List<Long> calPersons = calPayRollTaskTemp.getCalPersons();
                // The person count comes from the explicit calPersons list when one is present. An
                // empty list gives 0; only a null list triggers the permission-filtered database
                // count.
                calPayRollTaskTemp.setCountCalPersons(calPersons == null ? count(calPayRollTaskTemp.getCalPayRollTaskId()) : calPersons.size());
                calPayRollTaskTemp.setPayRollTaskStatus(calPayRollTask.getString("taskstatus"));
                Map<String, String> operationParam = new HashMap<>(16);
                // Passes the caller's current language tag along with the task's operation
                // parameters.
                operationParam.put("langCode", Lang.get().getLangTag());
                calPayRollTaskTemp.setOperationParam(operationParam);
                String openTaxCal = calPayRollTask.getString("calrulev.opentaxcal");
                // Normalises the tax flag to "0" or "1". A null, empty or "0" value gives "0"; any
                // other value, such as "1", gives "1".
                if (!SWCStringUtils.isEmpty(openTaxCal) && !SWCStringUtils.equals("0", openTaxCal)) {
                    calPayRollTaskTemp.setOpenTaxCal("1");
                } else {
                    calPayRollTaskTemp.setOpenTaxCal("0");
                }
                calPayRollTaskTemp.setCountryId(calPayRollTask.getLong("country.id"));
                // Accepted tasks stay in the valid list, keeping the mutex they hold.
                continue;
            }
            // Only CREATE or DISUSED tasks reach this point, so the else branch handles DISUSED.
            if (CalPayrollTaskStateEnum.CREATE.equals(calPayrollTaskStateEnum)) {
                calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(createTaskValidatorErrorMessage,  calPayRollTaskTemp.getNumber(), calPersonOperationEnum.getOperationName()));
                calPayRollTaskContext.getValidateCauseOfFailure().add(String.format(createTaskStatusCauseOfFailure, calPersonOperationEnum.getOperationName()));
            } else {
                calPayRollTaskTemp.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(disusedTaskValidatorErrorMessage,  calPayRollTaskTemp.getNumber(), calPersonOperationEnum.getOperationName()));
                calPayRollTaskContext.getValidateCauseOfFailure().add(String.format(disusedTaskStatusCauseOfFailure, calPersonOperationEnum.getOperationName()));
            }
            // 释放任务锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTaskTemp.getCalPayRollTaskId()),
                calPersonOperationEnum.getOperationKey());
            invalidDatas.add(calPayRollTaskTemp);
            iterator.remove();
        }
    }

    /**
     * Rebuilds the context from the page-cache JSON before releasing locks.
     */
    public void releaseDistributedLock() {
        CalPayRollTaskContext calPayRollTaskContext =
            SerializationUtils.fromJsonString(getView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
        releaseDistributedLock(calPayRollTaskContext);
    }

    /**
     * Releases mutexes only for valid tasks. Invalid ones either never acquired a mutex or were
     * already released during validation.
     */
    public void releaseDistributedLock(CalPayRollTaskContext calPayRollTaskContext) {
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()),
                calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
        }
    }

    protected DynamicObject getCalTaskInfo(long taskId, String selectProperties) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask");
        // Returns the single task row for the id, with only the requested properties loaded.
        return helper.queryOne(selectProperties, taskId);
    }

    /**
     * Counts the task's calperson rows whose calmainid is 0, narrowed by the user's data-rule
     * permissions.
     */
    protected int count(Long calTaskId) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        qFilter.and(new QFilter("calmainid", "=", 0));
        // 获取核算明细数据权限
        try {
            String entityFormId = "hsas_calperson";
            String permItemId = "47150e89000000ac";
            // 数据规则权限过滤
            List<QFilter> authorizedDataRuleQFilter =
                SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", entityFormId, permItemId);
            // 规则对象存在，则添加到入参中
            if (authorizedDataRuleQFilter != null) {
                for (QFilter authFilter : authorizedDataRuleQFilter) {
                    qFilter.and(authFilter);
                }
            } else {
                // An always-false condition, so a missing rule list makes the count 0 rather than
                // unrestricted.
                qFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", exception);
            // A failed permission lookup also forces the count to 0.
            qFilter.and(new QFilter("1", "!=", 1));
        }
        return helper.count(new QFilter[] {qFilter});
    }

    /**
     * Prefers the in-memory field. Otherwise it deserialises a copy from the page cache without
     * assigning it to the field, and returns null when neither exists.
     */
    protected CalPayRollTaskContext getCalPayRollTaskContext() {
        if (calPayRollTaskContext != null) {
            return calPayRollTaskContext;
        }
        String calPayRollTaskContextJson = (String)getView().getPageCache().get("calPayRollTaskContext");
        if (calPayRollTaskContextJson != null) {
            return SerializationUtils.fromJsonString(calPayRollTaskContextJson, CalPayRollTaskContext.class);
        }
        return null;
    }

    protected String getTraceId() {
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        if (calPayRollTaskContext != null) {
            return calPayRollTaskContext.getTraceId();
        }
        // Returns an empty string rather than null when no context is available.
        return "";
    }

    /**
     * Replaced by each call to initCalPayRollTaskContext(Map). When it is null,
     * getCalPayRollTaskContext falls back to the page cache.
     */
    protected CalPayRollTaskContext calPayRollTaskContext;
    /**
     * Read during initialisation for the context and the mutex key, so it must be assigned before
     * initCalPayRollTaskContext(Map) is called.
     */
    protected CalPersonOperationEnum calPersonOperationEnum;
}
