/*
 * Backs a selection list of salary files for adding people to one payroll calculation task, whose
 * id comes in as the custom parameter payrolltaskdataid. setFilter limits the list to
 * current-version files of the task's payroll group that are not yet in the task, pass the user's
 * data permission and have status C. It shows no rows until a fast filter is set. On the add
 * operation, beforeDoOperation checks permission, task state and lock, then narrows the chosen
 * file ids through filterAlreadyAddPerson, filterOnHold and getEXCFileVids. These three share one
 * progress object and record each rejected file in its fail map before the remaining version ids
 * go to the remote add service. pageRelease releases the task lock unless an add got through.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ExcCalPersonF7List extends AbstractListPlugin implements ItemClickListener {

    /**
     * Records when each add run starts.
     */
    private static final Log logger = LogFactory.getLog(ExcCalPersonF7List.class);

    /**
     * Only this operation key is acted on in beforeDoOperation; every other operation is cancelled
     * without further work.
     */
    private static final String ADDCALPERSON = "addcalperson";

    /**
     * Key of the list panel, shown only when a fast filter value exists.
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Key of the placeholder panel shown instead of the list while no fast filter is set.
     */
    private static final String EMPTYAP = "emptyap";

    /**
     * Adds all restrictions to the list query in place; nothing is returned.
     */
    @Override
    public void setFilter(SetFilterEvent e){
        Long payrolltaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        List<QFilter> list = e.getQFilters();
        // 查询任务核算组
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only the payroll group id is read, to tie the list to the task's group.
        DynamicObject task = taskHelper.queryOriginalOne("payrollgroup.id",payrolltaskId);
        List<Long> fileIdsByTask = CalPersonHelper.getFileIdsByTask(payrolltaskId);
        // Salary file business ids already in this task are excluded, so a person cannot be picked
        // twice.
        QFilter fileIdsByTaskFilter = new QFilter("boid", QCP.not_in, fileIdsByTask);
        QFilter dateRangeFilter = new QFilter("payrollgroup", "=", task.getLong("payrollgroup.id"));
        // Narrows the group filter to the current history version of each file, so one row is
        // listed per file.
        BaseDataHisHelper.addHisCurrFilter(dateRangeFilter);
        //构建权限过滤条件
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(),"/UHMBBGZQ65X","hsas_salaryfile","47150e89000000ac");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        // A null permission result adds the always-false condition 1 = 2, which hides every row;
        // an empty list adds no restriction.
        if(authorizedDataRuleQFilter == null) {
            list.add(new QFilter("1", QCP.equals, 2));
        }else if(!authorizedDataRuleQFilter.isEmpty()){
            list.addAll(authorizedDataRuleQFilter);
        }
        list.add(dateRangeFilter);
        list.add(fileIdsByTaskFilter);
        list.add(statusFilter);
        // 未设置快速过滤条件时不显示列表数据
        FilterContainer filtercontainerap = getControl("filtercontainerap");
        FilterKeyValueCollections fastFilterValues = filtercontainerap.getCachedFilterValues()
                .getFastFilterValues();
        List<Map<String, List<Object>>> filterValuesList = fastFilterValues.createFilterValuesList();
        // With no fast filter value the query gets 1 = 2 as well and the list panel is swapped for
        // the empty panel; either way both panels' visibility is set.
        if (CollectionUtils.isEmpty(filterValuesList)) {
            list.add(new QFilter("1", QCP.equals, 2));
            this.getView().setVisible(Boolean.FALSE, new String[]{BILLLISTAP});
            this.getView().setVisible(Boolean.TRUE, new String[]{EMPTYAP});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{BILLLISTAP});
            this.getView().setVisible(Boolean.FALSE, new String[]{EMPTYAP});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            // Every operation is cancelled up front, so the platform's default handling never runs
            // and only the add path below does work.
            args.setCancel(true);
            FormOperate fo = (FormOperate) args.getSource();
            String operateKey = fo.getOperateKey();
            if (ADDCALPERSON.equals(operateKey)) {
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                        "hsas_calperson","2ITLQ+70M1IZ");
                if (!hasPerm) {
                    getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("核算名单", "ExcCalPersonF7List_4", "swc-hsas-formplugin", new Object[0]),
                            ResManager.loadKDString("添加核算人员", "ExcCalPersonF7List_5", "swc-hsas-formplugin", new Object[0]) ));
                    return;
                }
                Long payrolltaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                DynamicObject taskDy = CalPayrollTaskHelper.queryTaskInfoById(payrolltaskId);
                // A task deleted since the page opened yields null, and the add stops here.
                if (taskDy == null) {
                    getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。", "CalPersonF7List_1", "swc-hsas-formplugin"));
                    return;
                }
                if(CalPayrollTaskStateEnum.APPROVALED.getCode().equals(taskDy.getString("taskstatus"))){
                    getView().showErrorNotification(ResManager.loadKDString("当前核算任务已审批通过，不能再添加核算人员！","CalPersonF7List_2", "swc-hsas-formplugin"));
                    return;
                }
                logger.info("添加核算人员开始时间:" + SWCDateTimeUtils.format(new Date()));
                // 校验核算任务加锁规则
                String errorCode = CalPersonHelper.checkLock(payrolltaskId);
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
                    return;
                }
                // 获取选中行
                ListSelectedRowCollection rows = this.getSelectedRows();
                // 档案id
                List<Long> ids = rows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
                // Total and remain start at the selected count; the filter steps below lower
                // remain as they record failures.
                progress.setTotal(ids.size());
                progress.setRemain(ids.size());
                progress.setStartDate(new Date());
                progress.setStatus(0);
                progress.setFileIds(ids);
                // 校验任务是否已存在当前人员
                filterAlreadyAddPerson(payrolltaskId,ids,progress);
                // 校验停缓发人员
                ids = filterOnHold(taskDy.getDate("startdate"),taskDy.getDate("enddate"),ids,progress);
                //获取档案版本id
                List<Long> fileVids = getEXCFileVids(taskDy, ids ,progress);
                // 写入进度并且为异步任务启动
                SWCAppCache.get("hsas").put(String.format("cache_addperson_key_%s", payrolltaskId),
                        progress);
                // 调用核算人员服务添加人员
                errorCode = (String) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "addCalPerson",
                        new Object[] { payrolltaskId ,fileVids ,true});
                if(SWCStringUtils.isNotEmpty(errorCode)){
                    getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
                    return;
                }
                // 展示进度信息
                CalPersonHelper.showAddPersonProgress(payrolltaskId,taskDy.getString("name"),
                        getView().getParentView(), false,true);
                // Marks that an add was submitted, so pageRelease skips releasing the task lock.
                this.getPageCache().put("isAdd", Boolean.TRUE.toString());
                // 通知父界面刷新并且关闭自己
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }
    }

    /**
     * description: 过滤同期核算任务已添加的档案
     * @param payrolltaskId 核算任务id
     * @param ids 档案id
     * @param progress 写入进度缓存
     */
    private void filterAlreadyAddPerson(Long payrolltaskId, List<Long> ids, CalPersonAddProgressInfo progress){
        //查询在同期核算任务已添加的档案
        List<Long> fileIdsByTask = CalPersonHelper.getSamePeriodFileIdsByTask(payrolltaskId);
        // Changes ids in place: matches are removed and each gets a fail-map entry, but the fail
        // and remain counts are left for the later steps.
        List<Long> existList = ids.stream().filter(fileIdsByTask::contains).collect(Collectors.toList());
        ids.removeAll(existList);
        for (Long fileId:existList) {
            progress.getFailMap().put(fileId,ResManager.loadKDString("当前任务类型不可添加此档案","ExcCalPersonF7List_3", "swc-hsas-formplugin"));
        }
    }

    /**
     * description: 校验人员是否停缓发
     * @param taskStartDate 任务开始时间
     * @param taskEndDate 任务结束时间
     * @param fileIds 档案id
     * @param progress 写入进度缓存
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> filterOnHold(Date taskStartDate, Date taskEndDate, List<Long> fileIds,
        CalPersonAddProgressInfo progress ) {
        // Sized to the input; a file id ends up here only if its on-hold records allow
        // calculation.
        Set<Long> retSalaryFileIdSet = new HashSet<>(fileIds.size());

        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter filter = new QFilter("salaryfile.id", QCP.in, fileIds);

        // Records come oldest first by create time, so for one file a later record's decision
        // overrides an earlier one.
        DynamicObjectCollection onHoldFileDyArr = onHoldFileHelper.queryOriginalCollection(
                "salaryfile.id,status,startdate,isallowcal", filter.toArray(), "createtime asc");
        // With no on-hold records every id passes, and the original list is returned with the
        // progress counts untouched.
        if (onHoldFileDyArr == null || onHoldFileDyArr.size() == 0) {
            return fileIds;
        }
        // Groups the on-hold records by salary file id, keeping their create-time order.
        Map<Long, List<DynamicObject>> onHoldMap = new HashMap<>(16);
        for (DynamicObject onHoldFileObj : onHoldFileDyArr) {
            Long salaryFileId = onHoldFileObj.getLong("salaryfile.id");
            List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
            if (onHoldFileList == null) {
                onHoldFileList = new ArrayList<>(10);
            }
            onHoldFileList.add(onHoldFileObj);
            onHoldMap.put(salaryFileId, onHoldFileList);
        }
        // 找出待给予核算的人员
        for (Long salaryFileId : fileIds) {
            List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
            // Files without any on-hold record are kept.
            if (onHoldFileList == null || onHoldFileList.size() == 0) {
                retSalaryFileIdSet.add(salaryFileId);
                continue;
            }
            for (DynamicObject onHoldFileObj : onHoldFileList) {
                String isAllowCal = onHoldFileObj.getString("isallowcal");
                // An allow-calculation flag of 1 keeps the file whatever the status.
                if (SWCStringUtils.equals(isAllowCal, "1")) {
                    // 允许核算
                    retSalaryFileIdSet.add(salaryFileId);
                } else {
                    String status = onHoldFileObj.getString("status");
                    // A single-space status or the release status keeps the file.
                    if (SWCStringUtils.equals(status, " ")
                            || SWCStringUtils.equals(status,
                            String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                        // 无停缓发状态或已解除
                        retSalaryFileIdSet.add(salaryFileId);
                    } else if (SWCStringUtils.equals(status,
                            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))
                            || SWCStringUtils.equals(status,
                            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                            || SWCStringUtils.equals(status,
                            String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                        Date startDate = onHoldFileObj.getDate("startdate");
                        // A hold record without a start date is skipped and changes nothing.
                        if (startDate == null) {
                            continue;
                        }
                        // Both dates are set to the end of their day, so a hold starting on the
                        // task's last day counts as inside the period.
                        startDate = HandleProrationHelper.replaceDateTime(startDate, "23:59:59");
                        taskEndDate = HandleProrationHelper.replaceDateTime(taskEndDate, "23:59:59");
                        // Hold starting after the task end keeps the file; otherwise the file is
                        // removed. Example: an older released record adds file 7, a newer on-hold
                        // record starting inside the period removes it, so file 7 fails.
                        if (startDate.getTime() > taskEndDate.getTime()) {
                            // 核算周期在停缓发周期前
                            retSalaryFileIdSet.add(salaryFileId);
                        } else {
                            // 核算周期在停缓发周期内
                            retSalaryFileIdSet.remove(salaryFileId);
                        }
                    }
                }
            }
        }

        // Every input id not kept gets the on-hold failure message.
        for (Long salaryFileId:fileIds) {
            if(!retSalaryFileIdSet.contains(salaryFileId)){
                progress.getFailMap().put(salaryFileId,ResManager.loadKDString("档案已被停缓发","ExcCalPersonF7List_2", "swc-hsas-formplugin"));
            }
        }
        // Counts come from the whole fail map, so they include the already-added failures.
        // Example: total 5, one already added and one on hold, success 0, gives fail 2, finish 2,
        // remain 3.
        progress.setFail(progress.getFailMap().size());
        progress.setFinish(progress.getFailMap().size());
        progress.setRemain(progress.getTotal()-progress.getSuccess()-progress.getFail());
        // Built from a set, so duplicates collapse and the input order is not kept.
        return new ArrayList<>(retSalaryFileIdSet);
    }

    /**
     * description: 获取人员档案版本数据
     * @param taskDy 核算任务
     * @param ids 人员档案boid
     * @param progress 写入进度缓存
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> getEXCFileVids(DynamicObject taskDy, List<Long> ids ,CalPersonAddProgressInfo progress) {
        // 查询薪资档案版本
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // 增加通用过滤条件，获取基于主数据当前适用有效版本的已发档案数据
        QFilter filter = new QFilter("boid",  QCP.in , ids);
        // Limits the query to history version rows, and only valid data statuses pass the next
        // condition.
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("datastatus",QCP.in,SWCHisBaseConstants.getValidStatus());
        // 查询已发放档案
        filter.and("paystatus", QCP.equals, "1");
        // 查询档案已生效且档案有效期跨核算时间
        filter.and("salaryfile.status",QCP.equals, "C");
        filter.and(getDateFilter(taskDy.getDate("startdate"),taskDy.getDate("enddate")));

        Set<Long> fileIds = new HashSet<>(ids.size());
        List<Long> fileVids = new ArrayList<>(ids.size());
        // Sorted by boid, then by effective start date descending, so each file's versions are
        // adjacent with the latest start first.
        try (DataSet dataSet = fileHelper.queryDataSet("getSalaryFileVid", "id,boid,bsed", filter.toArray(), "boid asc,bsed desc")) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                // Set.add is true only for the first row of a boid, so exactly one version id per
                // file is taken. Example: versions starting in months 1 and 6 that both overlap
                // the task give the month 6 version.
                if(fileIds.add(row.getLong("boid"))){
                    // bsed降序,取第一个即当前时间点有效数据
                    fileVids.add(row.getLong("id"));
                }
            }
        }
        // Leaves in ids only files with no matching version; each gets its failure message.
        ids.removeAll(fileIds);
        for (Long id:ids) {
            progress.getFailMap().put(id,ResManager.loadKDString("无符合添加条件的档案版本","ExcCalPersonF7List_1", "swc-hsas-formplugin"));
        }
        // Recounted from the whole fail map, so these counts also cover the earlier failures.
        progress.setFail(progress.getFailMap().size());
        progress.setFinish(progress.getFailMap().size());
        progress.setRemain(progress.getTotal()-progress.getSuccess()-progress.getFail());
        return fileVids;
    }

    /**
     * description: 构建生效日期与失效日期过滤条件
     * @param startDate 任务开始时间
     * @param endDate 任务结束时间
     * @return kd.bos.orm.query.QFilter
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        // Keeps versions whose validity overlaps the task period: start on or before the task end,
        // and end on or after the task start or no end at all.
        QFilter brledFilter = new QFilter("bsled",QCP.large_equals,startDate);
        QFilter filter = new QFilter("bsed",QCP.less_equals,endDate);
        brledFilter.or(QFilter.isNull("bsled"));
        filter.and(brledFilter);
        return filter;
    }

    /**
     * description: 退出释放锁
     * @param e EventObject
     */
    @Override
    public void pageRelease(EventObject e) {
        // Without the isAdd flag, the lock taken for adding people is released under the task id
        // when the page closes.
        if (SWCStringUtils.isEmpty(getPageCache().get("isAdd"))) {
            Long payrolltaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(payrolltaskId), CalPersonOperationEnum.OP_ADDEXCCALPERSON.getOperationKey());// 释放任务
        }
        super.pageRelease(e);
    }
}
