/*
 * Runs the list page for payroll calculation tasks. It marks rows whose calculation is still
 * running, limits the payroll-group filters by organization permission, and checks the modify,
 * copy, delete and abandon operations before they run. It also runs a loop that creates tasks from
 * templates through a template selector and close callbacks. Abandon and finish use two passes: a
 * confirm box, then a second call of the operation that carries the confirmed option. The
 * calingTasks field is filled in beforePackageData and must be set before packageData reads it for
 * each row.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalPayrollTaskList extends SWCDataBaseList {
    protected static final Log logger = LogFactory.getLog(CalPayrollTaskList.class);

    private static final String CALPERSONCOUNT = "calpersoncount";

    private static final String OPPARAM_CONFIRMED = "confirmed";
    private static final String OP_FINISHTASK = "donothing_finish";
    private static final String OP_REVOKEFINISHTASK = "donothing_unfinish";
    private static final String OP_ABANDON = "abandon";
    /**
     * 复制操作
     */
    private static final String OP_COPY = "copy";
    /**
     * 释放工资条
     */
    private static final String OP_RELEASESALARYSLIP = "donothing_release";
    /**
     * 恢复工资条
     */
    private static final String OP_RECOVERSALARYSLIP = "donothing_recover";
    /**
     * 模板快速新增
     */
    private static final String OP_ADDBYTPL = "donothing_addbytpl";
    /**
     * 权限项
     */
    private static final String HRQXX0184 = "2B+PBVN2T9FW";
    /**
     * 快速新建
     */
    private static final String OP_QUICK_CREATE = "donothing_autocreate";
    /**
     * 未下达任务编号
     */
    private static final String UN_RELEASE_TASK_NUMBERS = "unreleasetasknumbers";
    /**
     * 模板关闭回调至新建核算任务
     */
    private static final String ACTION_ADD_BY_TPL = "action_add_by_tpl";
    /**
     * 直接新建关闭回调至模板
     */
    private static final String ACTION_EXIT_TO_TPLF7 = "action_exit_to_tplf7";
    /**
     * 计算动效图标
     */
    private static final String KEY_CALREQUESTICON = "calrequesticon";
    /**
     * 核算中
     */
    private static final String KEY_CALICON = "calicon";

    /**
     * Ids of tasks with a calculation running. It is reloaded in beforePackageData on each
     * packaging pass and read once per row in packageData, so packageData depends on that earlier
     * call.
     */
    private Set<Long> calingTasks;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // In lookup mode the form id given by the caller is kept. Only the normal list is switched
        // to the task-list form.
        if (!formShowParameter.isLookUp()) {
            // 非选择器场景使用核算任务列表表单
            formShowParameter.setFormId("hsas_caltasklist");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the calculation-request icon is registered here. click() matches this same key to
        // open the calculation request list.
        this.addClickListeners(KEY_CALREQUESTICON);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The cost allocation buttons and the feedback view appear only when cost is enabled. This
        // check runs again after every data bind.
        this.getView().setVisible(CostHelper.isEnableCost(), "createcostallot", "viewcostallotdetail", "delcostallot", "viewFeedback");
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        // The set is loaded once per pass, so packageData can test each row against it in memory
        // instead of querying the server for each row.
        calingTasks = CalRequestHelper.getCalingTask();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case KEY_CALICON:
                DynamicObject rowData = e.getRowData();
                // Only the calicon column is formatted. For example, with calingTasks = {101}, row
                // 101 gets the format value "1" and every other row keeps its default value.
                if (calingTasks.contains(rowData.getLong("id"))) {
                    e.setFormatValue("1");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the click is not cancelled and no custom form is opened, so the
        // platform's default link handling applies.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName =  args.getHyperLinkClickEvent().getFieldName();
        // The name link opens the task's calculation table list. The detail-image link opens the
        // task form itself. Any other link column falls through untouched.
        if (SWCStringUtils.equals("name",fieldName)) {
            clickNameHyperLink(args);
        } else if (SWCStringUtils.equals("viewdetailfield",fieldName)) {
            clickViewImageHyperLink(args);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The caption is set only when the list is used as a selector.
        if (formShowParameter.isLookUp()) {
            formShowParameter.setCaption(ResManager.loadKDString("薪资核算任务", "CalPayrollTaskList_16", "swc-hsas-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        List<FilterColumn> list = e.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : list) {
            // The organization-name common filter is given an empty default value, so the list
            // does not open already filtered by organization.
            if(filterColumn.getFieldName().equals("org.name")){
                filterColumn.setDefaultValue("");
            }
        }
    }

    // 过滤
    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        super.filterColumnSetFilter(e);
        String fieldName = e.getFieldName();
        List<QFilter> filters = e.getQFilters();
        switch (fieldName) {
        // The id and name forms of the payroll-group column both pass the event's own filter list
        // to the same organization-permission helper.
        case "payrollgroup.id":
        case "payrollgroup.name":
            PayRollTaskService.setOrgAuthorFilter(filters);
            break;

        default:
            break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            // The same helper used in filterColumnSetFilter is applied when the payroll-group F7
            // picker opens, so the picker offers the same groups as the column filter.
            case "payrollgroup.id":
            case "payrollgroup.name":
                PayRollTaskService.setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectIdList = listview.getSelectedRows();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
        case OP_ABANDON:
            // 判断是否已经确认
            RefObject<String> refObject = new RefObject();
            // This is the second pass of a two-pass confirmation. Only the presence of the
            // confirmed variable is tested, not its value. The first call lacks it, so it is
            // cancelled and a confirm box is shown instead.
            if (formOperate.getOption().tryGetVariableValue(OPPARAM_CONFIRMED, refObject))
                break;
            args.setCancel(true);
            // The count is taken from the operation's selected data. For example, 3 selected rows
            // give a message that names 3 records.
            int num = args.getListSelectedData().size();
            String message = String.format(
                    ResManager.loadKDString("选中的%d条记录废弃后将无法恢复，确定要废弃该记录吗？",
                            "CalPayrollTaskList_1", "swc-hsas-formplugin", new Object[0]),
                    num);
            // The callback id equals the operation key, and confirmCallBack matches on it to
            // continue the abandon.
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OP_ABANDON));
            break;
        case OP_ADDBYTPL:
            // Template add is not cancelled. It opens the template selector, and closing that
            // selector returns to closedCallBack with ACTION_ADD_BY_TPL.
            showTplF7();
            break;
        case OP_QUICK_CREATE:
            SWCPayRollSceneService.createInstance().openPopupOfF7Name("hsas_createcalpayrolltask", this, null, false);
            break;
        case "modify":
            // Modify is cancelled up front. This plugin opens the edit form itself, and only after
            // every check below has passed.
            args.setCancel(true);
            if (selectIdList != null && selectIdList.size() == 1) {
                ListSelectedRow listSelectedRow = selectIdList.get(0);
                // With exactly one row selected, a cached add-person progress entry keyed by the
                // task id blocks editing unless its status is 2. If there is no entry, the checks
                // simply continue.
                CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", listSelectedRow.getPrimaryKeyValue()), CalPersonAddProgressInfo.class);
                if (progressMap != null && 2 != progressMap.getStatus()) {
                    String format =
                            ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。", "CalPayrollTaskList_30", "swc-hsas-formplugin", new Object[0]);
                    String errorMsg = String.format(format, listSelectedRow.getNumber());
                    this.getView().showErrorNotification(errorMsg);
                    break;
                }
            }
            int selectSize = 0;
            if (!SWCObjectUtils.isEmpty(selectIdList)) {
                assert selectIdList != null;
                selectSize = selectIdList.size();
            }
            // More than one selected row is refused with a tip. Zero rows end quietly, because the
            // operation is already cancelled.
            if(selectSize > 1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据", "CalPayrollTaskList_7", "swc-hsas-formplugin", new Object[0]));
                break;
            }
            if (selectSize == 0) {
                break;
            }
            Object primaryKeyValue = selectIdList.get(0).getPrimaryKeyValue();
            // The status map supplies the task status, the count of persons and the task type. The
            // count is unboxed directly, so it is expected to be present.
            Map<String, Object> map = CalPayrollTaskHelper.getStatusMap((Long) primaryKeyValue);
            String taskStatus = (String) map.get("taskstatus");
            int calPersonCount = (Integer) map.get(CALPERSONCOUNT);
            String taskType = (String) map.get("taskType");
            // Task type "2" is refused here and in the copy branch, with the same message key.
            if(SWCStringUtils.equals(taskType, "2")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("历史数据引入类型的核算任务不允许复制或修改。", "CalPayrollTaskList_37", "swc-hsas-formplugin", new Object[0]));
                break;
            }
            // Tasks in the CREATE or UNCAL state go on to the edit form. Any other state ends at
            // the break below without opening it. A disused task shows its own error, and
            // otherwise an error appears only when persons exist and not all of them are
            // uncalculated. For example, 10 persons with 4 uncalculated show the error.
            if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus) && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算任务已废弃，无法修改。", "CalPayrollTaskList_36", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                int unCalPerson = CalPayrollTaskHelper.countUncalPerson((Long) primaryKeyValue);
                if (calPersonCount > 0 && calPersonCount != unCalPerson) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。", "CalPayrollTaskList_28",
                                    "swc-hsas-formplugin", new Object[0]));
                }
                break;
            }
            // The edit parameters are built from the list view's current selection, marked with
            // the custom parameter from=modify, and opened in edit status.
            BaseShowParameter parameter = SWCShowFormServiceHelper.getBaseShowParameter(listview);
            parameter.setCustomParam("from", "modify");
            parameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(parameter);
            break;
        case "delete":
            super.beforeDoOperation(args);
            StringJoiner ignoreEntityNames = new StringJoiner(",");
            ignoreEntityNames.add("hsas_calrecord");
            ignoreEntityNames.add("hsas_caldetail");
            // The option value is the comma-joined text "hsas_calrecord,hsas_caldetail", passed
            // under the ignorerefentityids key of the delete operation.
            formOperate.getOption().setVariableValue("ignorerefentityids", ignoreEntityNames.toString());
            break;
        case OP_COPY:
            // Only the first selected row is checked for copy. If its type is not "2", the copy
            // goes ahead uncancelled.
            Object id = selectIdList.get(0).getPrimaryKeyValue();
            Map<String, Object> copyMap = CalPayrollTaskHelper.getStatusMap((Long) id);
            String copyTaskType = (String) copyMap.get("taskType");
            if (SWCStringUtils.equals(copyTaskType, "2")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("历史数据引入类型的核算任务不允许复制或修改。", "CalPayrollTaskList_37", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes result continues. Abandon goes back through the selection check and then runs
        // again with the confirmed flag. Finish first checks that calculation lists exist.
        if (OP_ABANDON.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                checkDataByAbandon();
            }
        } else if ("finish".equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                checkPersonCountByFinish();
            }
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // This forms a loop. When the template selector closes, its result is handled by
        // clickTplF7. When a template form opened from it closes, the selector is shown again.
        if(ACTION_ADD_BY_TPL.equals(actionId)) {
            clickTplF7(event);
            return;
        }else if (ACTION_EXIT_TO_TPLF7.equals(actionId)) {
            showTplF7();
            return;
        }
    }

    private void showTplF7() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_caltasknewtplf7", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ADD_BY_TPL));
        // 设置过滤条件
        List<QFilter> qFilters = new ArrayList<>(3);
        // Only templates with status C and enable 1 are listed, before any permission conditions
        // are added.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));

        // 数据权限
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_caltasknewtpl", "47150e89000000ac");
        // A null data-rule result adds the always-false condition 1 != 1, so the selector lists no
        // templates. Otherwise each returned rule filter is ANDed into the same QFilter.
        if(authorizedDataRuleQFilter == null){
            qFilter.and("1","!=",1);
        }else {
            authorizedDataRuleQFilter.forEach(qFilter::and);
        }
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_calpayrolltask",
                HRQXX0184);
        // The organization limit is added only when a permission result exists and the user lacks
        // permission for all organizations. A null result adds no organization condition.
        if(permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilter.and(permFilter);
        }
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setCustomParam("calTask", "true");
        getView().showForm(showParameter);
    }
    
    private void clickTplF7(ClosedCallBackEvent event) {
        // The selector may return a row collection or a Long. For a row collection, only the first
        // key is passed to CalTaskNewTplHelper.manaulExcuteSch. A Long opens that template
        // read-only in a new main tab, and closing the tab reopens the selector through
        // ACTION_EXIT_TO_TPLF7.
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            if (null != primaryKeyValues && primaryKeyValues.length > 0) {
                CalTaskNewTplHelper.manaulExcuteSch(getView(), primaryKeyValues[0]);
            }
        }else if (returnData instanceof Long) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(returnData);
            baseShowParameter.setShowTitle(false);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_EXIT_TO_TPLF7));
            baseShowParameter.setFormId("hsas_caltasknewtpl");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(baseShowParameter);
        }
    }

    /**
     * 废弃之前校验数据
     */
    private void checkDataByAbandon() {
        // The current list selection is read again here, rather than the data that came with the
        // cancelled operation. An empty selection shows an error and abandon is not called again.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        // 请至少选择一条核算任务。
        if (SWCArrayUtils.isEmpty(primaryKeyValues)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请至少选择一条核算任务。", "CalPayrollTaskList_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        OperateOption op = OperateOption.create();
        // This is the flag that beforeDoOperation looks for. Setting it lets the second abandon
        // call pass the check and run.
        op.setVariableValue(OPPARAM_CONFIRMED, "true");
        this.getView().invokeOperation(OP_ABANDON, op);
    }

    /**
     * 结束之前校验数据
     */
    private void checkPersonCountByFinish() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        // 请至少选择一条核算任务。
        if (SWCArrayUtils.isEmpty(primaryKeyValues)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请至少选择一条核算任务。", "CalPayrollTaskList_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The calculation table is queried for rows whose caltask is one of the selected ids. The
        // finish is stopped only if none of the tasks has a row. For example, selecting tasks 1
        // and 2 with rows under task 2 alone still proceeds.
        SWCDataServiceHelper tableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter qFilter = new QFilter("caltask", "in", primaryKeyValues);
        DynamicObject[] dynamicObjects = tableHelper.query("id,caltask", new QFilter[]{qFilter});
        // 所选核算任务下均无核算名单时不允许结束
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            String failMessage = ResManager.loadKDString("所选核算任务中没有添加计薪人员，没有需要结束的记录。", "CalPayrollTaskList_6",
                    "swc-hsas-formplugin", new Object[0]);
            // The exception ends the callback, so the finish operation is never called.
            throw new KDBizException(failMessage);
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue(OPPARAM_CONFIRMED, "true");
        // Finish is called with the confirmed flag. Its result comes back through
        // afterDoOperation.
        this.getView().invokeOperation(OP_FINISHTASK, op);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectIds = listview.getSelectedRows();
        switch (key) {
        case OP_FINISHTASK:
            // After a finish, the list is refreshed only when the whole operation reports success.
            if (args.getOperationResult().isSuccess()) {
                // 成功后刷新列表
                this.getView().invokeOperation("refresh");
            }
            break;
        case OP_REVOKEFINISHTASK:
            // The list is refreshed when there are more selected rows than error or validation
            // entries. For example, 5 selected rows with 2 entries refresh the list, while 2
            // selected rows with 2 entries do not.
            if (selectIds != null && (selectIds.size() > 0
                    && selectIds.size() > args.getOperationResult().getAllErrorOrValidateInfo().size())) {
                // 成功后刷新列表
                this.getView().invokeOperation("refresh");
            }
            break;
        
        }

    }

    /**
     * 查看核算任务详情
     */
    private void clickViewImageHyperLink(HyperLinkClickArgs args) {
        // The default link action is cancelled, so only the task form opened below is shown.
        args.setCancel(true);
        IListView listView = (IListView) getView();
        // The focus row's key is converted through its string form to a Long, so a key that is not
        // numeric would throw here.
        Long pkId = Long.valueOf(String.valueOf((Object) listView.getFocusRowPkId()));
        String formId = ((AbstractListView) listView).getBillFormId();
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(pkId, formId);
        // If isExists returns false, a not-found error is shown and nothing is opened.
        if (!cheackIsDeleted) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了",
                    "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        // The page id joins this list's page id, the text "form" and the task id. Clicking the
        // same task again therefore uses the same page id rather than a new one.
        baseShowParameter.setPageId(getView().getPageId() + "form" +  pkId);
        getView().showForm(baseShowParameter);

    }
    
    /**
     * 薪资核算任务是否已存在 存在打开
     */
    private void clickNameHyperLink(HyperLinkClickArgs args) {
        args.setCancel(true);
        IListView listView = (IListView) getView();
        // As with the detail link, the focus row's key becomes a Long and its existence is checked
        // before anything opens.
        Long enrollId = Long.valueOf(String.valueOf((Object) listView.getFocusRowPkId()));
        String formId = ((AbstractListView) listView).getBillFormId();
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(enrollId, formId);
        if (!cheackIsDeleted){
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了",
                    "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        ListShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(getView().getPageId(), enrollId);
        // The helper may return null, which is handled with the same not-found message as a
        // deleted record.
        if(showParameter == null){
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了",
            "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_CALREQUESTICON:
                // The calculation request list is opened from the icon registered in
                // registerListener.
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

}
