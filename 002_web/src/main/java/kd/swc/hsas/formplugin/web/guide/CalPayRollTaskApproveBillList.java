/*
 * Drives two operations on a list of payroll calculation tasks: generating salary approval bills
 * and opening the approval bills already linked to the selected tasks. Generating a bill runs in
 * this order. doValidateChooseData requires one org and one currency, and beforeDoOperation marks
 * each task Confirm or Cancel. showConfirm then opens a template dialog and caches operation
 * parameters under "createApproveBillParams". When that dialog closes with data, createApproveBill
 * adds the dialog's choices to those parameters and re-invokes the operation. invokeOperation then
 * runs the operation asynchronously in chunks of 5000 persons per task. The page cache, the app
 * cache and the inherited calPayRollTaskContext carry state between these steps.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Relies on inherited members that are not declared here, including calPersonOperationEnum,
 * calPayRollTaskContext, threadPool and processHandler.
 */
public class CalPayRollTaskApproveBillList extends AbstractCalPayRollTaskList {

    private static final Log logger = LogFactory.getLog(CalPayRollTaskApproveBillList.class);

    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEAPPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL);
        return calPersonOperationEnums;
    }

    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        "/UHMBBGZQ65X",
                        "hsas_approvebill",
                        "47150e89000000ac");
            default:
                return true;
        }
    }

    @Override
    protected void execute() {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                showApproveDetail();
                break;
            case OP_CREATEAPPROVE:
                // 是否通过二次校验
                getPageCache().put("invokeOperation", "true");
                // The "invokeOperation" flag is written to the page cache before doOperation
                // starts. The case then falls into default, which only breaks.
                doOperation();
            default:
                break;
        }
    }

    @Override
    public boolean doValidateChooseData(ListSelectedRowCollection listSelectedData) {
        boolean result=true;
        switch (calPersonOperationEnum) {
            case OP_CREATEAPPROVE:
                // 只允许对一个算发薪管理组织、一个核算币别的数据进行生成审批单操作。
                Set<Long> orgIds = new HashSet<>(listSelectedData.size());
                Set<Long> currencyIds = new HashSet<>(listSelectedData.size());
                SWCDataServiceHelper helper=new SWCDataServiceHelper("hsas_calpayrolltask");
                // Only the id, org and currency fields are loaded, filtered by the selected
                // primary keys.
                DynamicObjectCollection calTasks = helper.queryOriginalCollection("id,org.id,payrollgroupv.currency.id",new QFilter[]{new QFilter("id","in",listSelectedData.getPrimaryKeyValues())});
                for (DynamicObject calTask : calTasks) {
                    orgIds.add(calTask.getLong("org.id"));
                    currencyIds.add(calTask.getLong("payrollgroupv.currency.id"));
                }
                if (orgIds.size()>1){
                    result=false;
                    this.getView().showErrorNotification(ResManager.loadKDString("每次只允许对一个算发薪管理组织的数据进行生成审批单操作。", "CalPayRollTaskApproveBillList_2", "swc-hsas-formplugin",
                            new Object[0]));
                }
                if (currencyIds.size()>1){
                    result=false;
                    this.getView().showErrorNotification(ResManager.loadKDString("每次只允许对一个核算币别的数据进行生成审批单操作。", "CalPayRollTaskApproveBillList_3", "swc-hsas-formplugin",
                            new Object[0]));
                }

                break;
        }
        return result;
    }

    @Override
    protected void invokeOperation() {
        if(calPayRollTaskContext == null) {
            calPayRollTaskContext = getCalPayRollTaskContext();
        }
        if(null == calPayRollTaskContext) {
            return;
        }
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();

        String createApproveBillParams = getPageCache().get("createApproveBillParams");
        Map<String, String> operationParams = JSON.parseObject(createApproveBillParams,
                new TypeReference<Map<String, String>>() {}, new Feature[0]);
        threadPool.execute(() -> {
            for (CalPayRollTask validData : validDatas) {
                List<Long> calPersons = validData.getCalPersons();
                // Each task gets a fresh OperateOption holding every cached parameter as a
                // variable.
                OperateOption operateOption = OperateOption.create();
                operationParams.forEach(operateOption::setVariableValue);
                String operationKey = calPersonOperationEnum.getOperationKey();
                OperationServiceImpl opImpl = new OperationServiceImpl();
                List<Long> calPersonIds = calPersons;
                // A task that carries no person list has its ids loaded through getCalPersonIds.
                if (calPersonIds == null) {
                    calPersonIds = getCalPersonIds(validData);
                }
                // With no persons, progress is reported as 0 of 0 and the task's lock for this
                // operation key is released. The loop then moves to the next task and skips the
                // status update.
                if (calPersonIds.size() == 0) {
                    processHandler.update(0, 0, calPayRollTaskContext.getTraceId(), validData.getCalPayRollTaskId());
                    PayrollTaskHelper.release("hsas_calpayrolltask",
                            String.valueOf(validData.getCalPayRollTaskId()), operationKey);
                    continue;
                }
                // 按照数量拆分
                List<List<Long>> partitionIds = Lists.partition(calPersonIds, 5000);

                // Each chunk is invoked separately with its own size. Example: 12,000 persons
                // become chunks of 5000, 5000 and 2000, giving three invokeOp calls, each timed
                // and logged.
                for (List<Long> partitionId : partitionIds) {
                    long invokeTime = System.currentTimeMillis();
                    Long[] partCalPersonIds = new Long[partitionId.size()];
                    invokeOp(validData.getCalPayRollTaskId(), operateOption, operationKey, opImpl, partitionId.size(),
                            partitionId.toArray(partCalPersonIds));
                    logger.info("invoke " + calPersonOperationEnum.getOperationName() + " op cost："
                            + (System.currentTimeMillis() - invokeTime));
                }
                // 修改算薪任务状态
                PayrollTaskHelper.updateCalPayRollTaskStatus(validData.getCalPayRollTaskId());
                // The release comes after the status update and uses the same task id and
                // operation key as the empty-person path.
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(validData.getCalPayRollTaskId()), operationKey);
            }
        });
    }

    @Override
    protected void showConfirm(List<CalPayRollTask> confirmDatas) {
        openApproveView(confirmDatas);
    }

    @Override
    protected boolean operationMutex() {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        switch (calPersonOperationEnum) {
            case OP_SHOWAPPROVEDETAIL:
                if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        "/UHMBBGZQ65X",
                        "hsas_approvebill",
                        "47150e89000000ac")) {
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("您没有业务对象[薪资审批单]的[查询]操作的功能权限。", "CalPayRollTaskApproveBillList_0", "swc-hsas-formplugin",
                            new Object[0]));
                }
                break;
            case OP_CREATEAPPROVE:
                dealCreateApproveInfo(calPayRollTask);
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            // 无返回数据，释放分布式锁
            this.releaseDistributedLock();
            return;
        }
        String actId = closedCallBackEvent.getActionId();
        switch (actId) {
            case "calapproveviewclose":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                createApproveBill(returnData);
                break;
            default:
                break;
        }

    }

    /**
     * 处理生成审批单
     *
     * @param calPayRollTask
     */
    private void dealCreateApproveInfo(CalPayRollTask calPayRollTask) {
        // Cancel carries the message set by checkCalTaskStatus; Confirm lets the task continue.
        if (!checkCalTaskStatus(calPayRollTask)) {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        } else {
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }
    }

    /**
     * 核算任务状态校验：
     *  
     * 核算任务已审批通过，则不能再生成审批单
     *
     * @param calPayRollTask
     * @return
     */
    private boolean checkCalTaskStatus(CalPayRollTask calPayRollTask) {
        // Only the APPROVALED status blocks the task. Any other status, including null, passes
        // because equals is called on the enum's code.
        String payRollTaskStatus = calPayRollTask.getPayRollTaskStatus();
        if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(payRollTaskStatus)) {
            calPayRollTask
                    .setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("核算任务已审批通过，不能再做生成审批单操作。", "HSASCalTableListApproveBillPlugin_10", "swc-hsas-formplugin",
                            new Object[0]));
            return false;
        }
        return true;
    }

    private void openApproveView(List<CalPayRollTask> calPayRollTasks) {
        // 组织校验通过，进行选择审批模板界面
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);

        DynamicObject[] calPersonArr = queryCalPersonsByTasks(calPayRollTasks);

        Map<String, String> calPersonCalTableMap = new HashMap<>( calPersonArr.length);
        for (DynamicObject calPersonDy : calPersonArr) {
            // A person qualifies only when the salary file status is not "E", the calculation
            // status is AUDIT or APPROVALED_NOT_PASS, and the on-hold status is neither stop-pay
            // nor on-hold. It is then mapped from person id to calresultid, both as strings.
            if (!"E".equals(
                    calPersonDy.getString("salaryfile.status"))) {
                String calStatus = calPersonDy.getString("calstatus");
                if ((CalStateEnum.AUDIT.getCode().equals(calStatus)
                        || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calStatus))
                        && !SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                        calPersonDy.getString("onholdstatus"))
                        && !SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
                        calPersonDy.getString("onholdstatus"))) {
                    calPersonCalTableMap.put(String.valueOf(calPersonDy.getLong("id")),
                            String.valueOf(calPersonDy.getLong("calresultid")));
                }
            }
        }

        if (calPersonCalTableMap.size() == 0) {
            // With no qualifying person, every task moves from the valid to the invalid list and
            // has its lock released. Errors are shown and no dialog opens.
            for (CalPayRollTask calPayRollTask : calPayRollTasks) {
                // 没有可生成审批单的核算人员，取消该核算任务
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                /* 设置核算任务校验信息 */
                calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("{0}：只可对核算状态为审批不通过或已审核、停缓发状态为空或已解薪、且档案未废弃的核算记录操作生成审批单。", "CalPayRollTaskApproveBillList_1", "swc-hsas-formplugin",
                        new Object[]{calPayRollTask.getNumber()}));
                calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
                calPayRollTaskContext.getValidDatas().remove(calPayRollTask);
                PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                        calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
            }
            showErrMsg();
            return;
        }


        String taskIds = getTaskIdsStr(calPayRollTasks);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // "totalSize" counts every queried person, not only the qualifying ones in the map.
        pageCache.put("totalSize", calPersonArr.length);

        show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
        show.setCustomParam("calTaskId", taskIds);
        // Org, payroll group and rule come from the first task only. doValidateChooseData has
        // already required a single org across the selection.
        DynamicObject calTaskInfo = getCalTaskInfo(calPayRollTasks.get(0).getCalPayRollTaskId(),
                "org.id,org.name,payrollgroup,calrulev.id");
        show.setCustomParam("payrollgroupId", calTaskInfo.getLong("payrollgroup.id"));
        show.setCustomParam("orgName", calTaskInfo.getString("org.name"));
        show.setCustomParam("orgId", calTaskInfo.getLong("org.id"));
        show.setCustomParam("calRuleVid", calTaskInfo.getString("calrulev.id"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveviewclose");
        show.setCloseCallBack(closeCallBack);

        this.getView().showForm(show);

        // The first task's operation parameter map is changed in place to add org, payroll group,
        // the dialog's page id and the comma-joined task ids. The page id is read after showForm,
        // and the whole map is then cached as JSON.
        Map<String,String> operationParam= calPayRollTasks.get(0).getOperationParam();
        operationParam.put("orgId",String.valueOf(calTaskInfo.getLong("org.id")));
        operationParam.put("payrollgroupId",String.valueOf(calTaskInfo.getLong("payrollgroup.id")));
        operationParam.put("orgName",calTaskInfo.getString("org.name"));
        operationParam.put("pageId",show.getPageId());
        operationParam.put("taskId",taskIds);

        getPageCache().put("createApproveBillParams", JSON.toJSONString(operationParam));
    }

    private String getTaskIdsStr(List<CalPayRollTask> calPayRollTasks) {
        // Joins the ids with commas and trims the trailing comma. Example: ids 11 and 12 give
        // "11,12"; an empty list gives "".
        StringBuilder sb=new StringBuilder();
        for (CalPayRollTask calPayRollTask : calPayRollTasks) {
            sb.append(calPayRollTask.getCalPayRollTaskId());
            sb.append(',');
        }
        String taskIds;
        if (sb.length()>0){
             taskIds = sb.substring(0, sb.length() - 1);
        }else {
             taskIds = sb.toString();
        }
        return taskIds;
    }

    /**
     * 根据核算任务获取核算人员
     * @param calPayRollTasks
     * @return
     */
    private DynamicObject[] queryCalPersonsByTasks(List<CalPayRollTask> calPayRollTasks) {
        // Filters persons by task id and by the user's data rules. A null rule list or any
        // exception adds the condition 1 != 1, so the query returns no rows and openApproveView
        // takes its no-person path.
        List<Long> caltaskIds = calPayRollTasks.stream().map(CalPayRollTask::getCalPayRollTaskId)
                .collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "in", caltaskIds);
        try {
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                    "/UHMBBGZQ65X",
                    "hsas_calperson",
                    "47150e89000000ac");
            if (authorizedDataRuleQFilter != null) {
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error", exception.getMessage());
            calPersonFilter.and(new QFilter("1", "!=", 1));
        }

        return helper.queryOriginalArray(
                "id,onholdstatus,calstatus,calresultid,salaryfile.status",
                new QFilter[]{calPersonFilter});
    }

    private void showApproveDetail() {
        // Checks a different permission item from the one hasPerm and beforeDoOperation use, and
        // stops with an error notification when it is missing.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X",
                "hsas_approvebill",
                "0VYYLFGYBR=D");
        if (!permFlag) {
            this.getView().showErrorNotification(ResManager.loadKDString("查看审批单",
                    "HSASCalTableListApproveBillPlugin_13",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        List<CalPayRollTask> approveCalPayRollTaskIds = getApproveCalPayRollTaskIds();
        // Stops with a message when none of the valid tasks has an approval bill.
        if (approveCalPayRollTaskIds.size() <= 0) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("所选记录未生成审批单，无对应可查询数据。",
                            "HSASCalTableListApproveBillPlugin_6",
                            "swc-hsas-formplugin",
                            new Object[0]));
            return;
        }

        List<String> defaultTaskNumbers = new ArrayList<>(calPayRollTaskContext.getValidDatas().size());
        approveCalPayRollTaskIds.forEach(calPayRollTask -> defaultTaskNumbers.add(calPayRollTask.getNumber()));

        // Opens the approval bill list in a new main tab and passes the numbers of the tasks that
        // have bills as a custom parameter.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_approvebill");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
        this.getView().showForm(show);
    }

    private List<CalPayRollTask> getApproveCalPayRollTaskIds() {
        // Runs one count query per valid task against the approval bill's task multi-select field.
        // Tasks with at least one bill are kept, in their original order.
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> calTasks  = new ArrayList<>(validDatas.size());

        validDatas.forEach(calPayRollTask -> {
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
            int approveBillCount = swcDataServiceHelper.count(
                    new QFilter[] { new QFilter("caltasks.fbasedataid", "=", calPayRollTask.getCalPayRollTaskId()) });
            if(approveBillCount > 0) {
                calTasks.add(calPayRollTask);
            }
        });
        return calTasks;
    }

    protected void createApproveBill(Map<String, Object> returnData) {
        // 初始化审批单编号
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("allCalTableIdList");

        // There is no default here, so the dialog's return data must contain the template id.
        Long approveBillTplId = (Long) returnData.get("approveBillTplId");
        Boolean isAll = (Boolean) returnData.getOrDefault("isAll", Boolean.FALSE);
        String calPersons = (String) returnData.getOrDefault("calPersons", "");
        String errorCustomMsg = (String) returnData.getOrDefault("errorCustomMsg", "");
        SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper(
                "hsas_approvebilltpl");
        // The current version is matched by its business object id, data status "1" and the
        // history version filter.
        QFilter approveBillTplHisFilter = new QFilter("boid", "=", approveBillTplId);
        approveBillTplHisFilter.and(new QFilter("datastatus", "=", "1"));
        BaseDataHisHelper.addHisVerFilter(approveBillTplHisFilter);
        DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("id",
                new QFilter[] { approveBillTplHisFilter });
        Long approveBillTplHisId = approveBillTplHisDy.getLong("id");

        // This local context hides the inherited field. It is written to the page cache under
        // "calPayRollTaskContext" before the operation is re-invoked.
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();

        String createApproveBillParams = getPageCache().get("createApproveBillParams");
        Map<String, String> operationParams = JSON.parseObject(createApproveBillParams,
                new TypeReference<Map<String, String>>() {}, new Feature[0]);

        operationParams.put("approveBillTplId", String.valueOf(approveBillTplId));
        operationParams.put("approveBillTplHisId", String.valueOf(approveBillTplHisId));
        operationParams.put("isAll", String.valueOf(isAll));
        operationParams.put("calPersons", calPersons);
        operationParams.put("errorCustomMsg", errorCustomMsg);
        // The merged parameters replace the cached JSON, so invokeOperation sees both the dialog's
        // choices and the values set in openApproveView.
        getPageCache().put("createApproveBillParams", JSON.toJSONString(operationParams));
        this.getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(calPayRollTaskContext));

        OperateOption option = OperateOption.create();
        option.setVariableValue("CallBackInvoke", "true");

        this.getView().invokeOperation(CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey(), option);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        ISWCAppCache appCache= SWCAppCache.get(this.getView().getPageId());
        appCache.remove("approveBillNo");
        appCache.remove("approvePersonSet");
        appCache.remove("approveFileSet");
    }
}
