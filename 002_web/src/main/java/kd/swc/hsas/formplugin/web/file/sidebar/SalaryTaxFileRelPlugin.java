/*
 * Shows the tax files linked to one salary file, either as an embedded list or as an empty page,
 * and handles the refresh, add, modify and delete toolbar operations for those links. The salary
 * file comes from the parent view's data entity when the parent is hsas_empfilerelateinfo, and
 * otherwise from the "customvariables" show parameter. Add and modify open the hsas_taxfilef7
 * picker with a close callback, and closedCallBack then relates the chosen tax file and redraws
 * the view. Delete stores the selected relation ids in the page cache, asks for confirmation, and
 * confirmCallBack reads the ids back to delete them. Two values are cached between calls: the
 * embedded list's page id under FLEX_LIST, and "oldRelId" from opening a modify picker until its
 * callback runs.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.salaryfile.DefaultEmptyPage;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

/**
 * @Description: 薪资档案与个税档案关联
 */
public class SalaryTaxFileRelPlugin extends AbstractFormPlugin {
    /**
     * 薪资档案关联界面列表
     */
    private static final String FLEX_LIST = "contentlistflexpanelap";

    /**
     * 空白页面
     */
    private static final String FLEX_EMPTY = "contentemptyflexpanelap";

    /**
     * 工具栏
     */
    public static final String TOOL_BAR_AP = "toolbarap";

    /**
     * Refresh operation key; beforeDoOperation handles it before any salary-file checks, so
     * refresh still works when the file is missing or discarded.
     */
    public static final String BAR_REFRESH = "bar_refresh";

    /**
     * 新增
     */
    public static final String BAR_NEW = "donothing_new";

    /**
     * 删除
     */
    public static final String BAR_DELETE = "donothing_del";

    /**
     * 修改
     */
    public static final String BAR_MODIFY = "donothing_modify";

    /**
     * Boolean field read from the model's data entity in showFormView and passed on to the list as
     * "isShowStopTax".
     */
    private static final String IS_SHOW_EXPIRE = "isShowExpire";

    /**
     * Close-callback id for the picker opened by add; closedCallBack then passes a null oldRelId.
     */
    public static final String ITC_TAX_FILE_F7_ADD = "itc_taxfilef7_add";

    /**
     * Close-callback id for the picker opened by modify; closedCallBack then reads oldRelId from
     * the page cache and clears the list selection on success.
     */
    public static final String ITC_TAX_FILE_F7_MODIFY = "itc_taxfilef7_modify";

    /**
     * Result value compared in confirmCallBack; any other result goes on with the deletion.
     */
    public static final String CONFIRM_BTN_CANCEL = "Cancel";

    /**
     * Callback id shared by all three delete confirm dialogs built in showDeleteConfirmMessage.
     */
    public static final String HSAS_SALARY_TAX_FILE_REL_DELETE = "hsas_salarytaxfilerel_delete";

    /**
     * Resource project name passed to every loadKDString call here.
     */
    public static final String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";

    /**
     * The toolbar items raise operations, and beforeDoOperation dispatches them by operate key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Builds the list or the empty page before the form's first data binding.
        showFormView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Toggling the expire flag rebuilds the view, so the list is queried and shown again.
        if ("isshowexpire".equals(e.getProperty().getName())) {
            showFormView();
        }
    }

    /**
     * Steps run in a fixed order: refresh returns first, then the salary file is resolved,
     * reloaded and checked for a missing file, a missing person and status "E", then add opens the
     * picker, and only then do delete and modify need selected rows from the embedded list. Every
     * failed check shows a tip and returns.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = ((FormOperate) args.getSource());
        String itemKey = operate.getOperateKey();
        IFormView view = this.getView();
        if (BAR_REFRESH.equals(itemKey)) {
            showFormView();
            return;
        }

        // Without an hsas_empfilerelateinfo parent the form runs as its own page, so tips go to
        // this view and the file comes from the show parameters.
        IFormView parentView = this.getView().getParentView();
        DynamicObject salaryFile;
        if (parentView == null || !"hsas_empfilerelateinfo".equals(parentView.getEntityId())) {
            // 原生页面
            parentView = getView();
            salaryFile = getSalaryFileFromParam();
        } else { // 服务端插件打开界面
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            // 当前薪资档案
            salaryFile = dataEntity.getDynamicObject("salaryfile");
        }
        if (salaryFile == null) {
            parentView.showTipNotification(
                    ResManager.loadKDString("该档案已被删除，不能操作。", "SalaryFileTaxAddNewPlugin_35", SWC_HSAS_FORM_PLUGIN));
            // Sends the tip queued on parentView to the client as part of this request.
            this.getView().sendFormAction(parentView);
            return;
        }

        // Reloads the salary file by id with only the listed fields, so that person and
        // payrollregion are loaded whichever path supplied the object.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        salaryFile = dataServiceHelper.generateDynamicObject(salaryFile.getLong("id"),
                "id,name,masterid,payrollregion,status,bsed,bsled,person");

        // 获取当前档案的计薪人员
        DynamicObject person = salaryFile.getDynamicObject("person");
        if (person == null) {
            parentView.showTipNotification(
                    ResManager.loadKDString("该档案对应的计薪人员不存在，不能操作。", "SalaryFileTaxAddNewPlugin_36", SWC_HSAS_FORM_PLUGIN));
            this.getView().sendFormAction(parentView);
            return;
        }

        // 校验档案状态为废弃
        if ("E".equals(salaryFile.get("status"))) {
            // A file with status "E" blocks every operation except refresh, which has already
            // returned.
            parentView.showTipNotification(
                    ResManager.loadKDString("该档案已废弃，不能操作。", "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN));
            this.getView().sendFormAction(parentView);
            return;
        }

        // 新增
        if (BAR_NEW.equals(itemKey)) {
            // A null primary key makes openTaxFileF7 register the add callback and skip storing
            // oldRelId.
            openTaxFileF7(salaryFile, person, null);
            return;
        }

        // 删除、修改操作
        SWCPageCache pageCache = new SWCPageCache(view);
        // showTargetList stored the list's page id in the show parameter; it is empty when only
        // the empty page has been shown, which leads to the "select data" tip below.
        String flexListId = (String) getView().getFormShowParameter().getCustomParam(FLEX_LIST);
        if (!SWCStringUtils.isEmpty(flexListId)) {
            IListView listView = (IListView) view.getView(flexListId);
            if (listView != null) {
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                if (!CollectionUtils.isEmpty(selectedRows)) {
                    if (BAR_DELETE.equals(itemKey)) {
                        showDeleteConfirmMessage(salaryFile, selectedRows);
                    } else if (BAR_MODIFY.equals(itemKey)) {
                        // Modify accepts exactly one row; with two rows selected an error is shown
                        // and no picker opens.
                        if (selectedRows.size() > 1) {
                            parentView.showErrorNotification(ResManager.loadKDString("不支持批量修改操作，请选择一条记录。",
                                    "SalaryFileTaxAddNewPlugin_15", SWC_HSAS_FORM_PLUGIN));
                            this.getView().sendFormAction(parentView);
                            return;
                        }
                        // The selected relation row's primary key becomes oldRelId for the modify
                        // callback.
                        openTaxFileF7(salaryFile, person, selectedRows.get(0).getPrimaryKeyValue());
                    }
                    // Returning here limits the tip below to the cases with no list page id, no
                    // list view or no selected rows.
                    return;
                }
            }
        }
        // Reached when there is no list page id, the list view is not found, or no rows are
        // selected.
        parentView.showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN));
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case ITC_TAX_FILE_F7_ADD:
            case ITC_TAX_FILE_F7_MODIFY:
                // 关联或变更关联税务档案
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // A picker closed without a selection changes nothing.
                if (CollectionUtils.isEmpty(returnData)) {
                    return;
                }
                Long salaryFile = null;
                IFormView parentView = this.getView().getParentView();
                if (parentView == null ||
                        !"hsas_empfilerelateinfo".equals(parentView.getEntityId())) { // 原生页面
                    Map<String, Object> customVariables = (Map<String, Object>) getView().getFormShowParameter()
                            .getCustomParam("customvariables");
                    // Going through String.valueOf accepts the id whether it is stored as a number
                    // or as a string; for example "123" and 123L both give 123.
                    long salaryFileid = Long.parseLong(String.valueOf(customVariables.get("salaryfileid")));
                    salaryFile = salaryFileid;
                } else { // 服务端调用
                    DynamicObject dataEntity = parentView.getModel().getDataEntity();
                    salaryFile = dataEntity.getLong("salaryfile.id");
                }
                SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                Long oldRelId = null;
                String opName;
                if (ITC_TAX_FILE_F7_MODIFY.equals(actionId)) {
                    // openTaxFileF7 stored this value when it opened the picker for modify.
                    oldRelId = Long.valueOf(this.getPageCache().get("oldRelId"));
                    opName = ResManager.loadKDString("变更关联关系", "SalaryTaxFileRelPlugin_1", SWC_HSAS_FORM_PLUGIN);
                } else {
                    opName = ResManager.loadKDString("新增关联关系", "SalaryTaxFileRelPlugin_2", SWC_HSAS_FORM_PLUGIN);
                }
                // Only the first returned row is used as the tax file to link.
                Long taxFile = (Long) returnData.get(0).getPrimaryKeyValue();
                // oldRelId is null for add and holds the previously selected relation id for
                // modify.
                BaseResult<?> result = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile, salaryFile, oldRelId);
                // A failure is logged with the service message and shown as an error; on success
                // the operation is logged and the view redrawn.
                if (!result.isSuccess()) {
                    SWCLogServiceHelper.addLog(getView(), opName, result.getMessage());
                    this.getView().showErrorNotification(result.getMessage());
                } else {
                    // After a modify the list selection is cleared before the redraw.
                    if (ITC_TAX_FILE_F7_MODIFY.equals(actionId)) {
                        // 变更关联，清空salaryTaxRel选中状态
                        clearRelSelection();
                    }
                    SWCLogServiceHelper.addSuccessMsg(getView(), opName);
                    showFormView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 清除关联列表的选中状态
     */
    public void clearRelSelection() {
        // The list page id comes from the page cache entry written by showTargetList.
        SWCPageCache pageCache = new SWCPageCache(getView());
        String flexListId = pageCache.get(FLEX_LIST, String.class);
        IListView listView = (IListView) this.getView().getView(flexListId);
        if (listView != null) {
            listView.clearSelection();
            // Sends the list view's action so that the cleared selection reaches the client.
            this.getView().sendFormAction(listView);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String resultValue = messageBoxClosedEvent.getResultValue();
        if (CONFIRM_BTN_CANCEL.equals(resultValue)) { // 点击取消按钮
            return;
        }
        if (HSAS_SALARY_TAX_FILE_REL_DELETE.equals(messageBoxClosedEvent.getCallBackId())) {
            String opName = ResManager.loadKDString("删除", "SalaryTaxFileRelPlugin_0", SWC_HSAS_FORM_PLUGIN);
            // showDeleteConfirmMessage stored these ids as a JSON array; if the entry is missing
            // or empty, nothing is deleted.
            List<Long> deleteRelIds = JSONArray.parseArray(this.getPageCache().get("deleteRelIds"), Long.class);
            if (CollectionUtils.isEmpty(deleteRelIds)) {
                return;
            }
            // On success the selection is cleared before the view is redrawn, and the deletion is
            // then logged.
            BaseResult<Object> result = SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(deleteRelIds);
            if (!result.isSuccess()) {
                SWCLogServiceHelper.addLog(getView(), opName, result.getMessage());
                this.getView().showErrorNotification(result.getMessage());
            } else {
                clearRelSelection();
                showFormView();
                SWCLogServiceHelper.addSuccessMsg(getView(), opName);
            }
        }
    }

    /**
     * 获取此计薪人员档案
     */
    private DynamicObject getPersonFileFromParam() {
        // Gets the person id from the view through PersonHelper; a null id returns null, and
        // otherwise the hsas_person record is loaded.
        Long personId = PersonHelper.getPersonId(this.getView());
        if (personId != null) {
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_person");

            return dataServiceHelper.loadSingle(personId);
        }
        return null;
    }

    /**
     * 获取此薪酬档案
     */
    private DynamicObject getSalaryFileFromParam() {
        // Returns null when the "customvariables" map or its "salaryfileid" entry is absent, and
        // callers report that as a tip.
        Map<String, Object> customVariables = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam("customvariables");
        if (customVariables != null) {
            Object pk = customVariables.get("salaryfileid");
            if (pk != null) {
                SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");

                return dataServiceHelper.queryOne(pk);
            }
        }

        return null;
    }

    /**
     * 显示表单界面
     */
    private void showFormView() {
        // The flag is passed through to the list parameters; it is not part of the existence
        // check's filters.
        boolean isShowExpire = this.getModel().getDataEntity().getBoolean(IS_SHOW_EXPIRE);
        // pageName names both the entity checked for rows and the bill form shown in the list.
        String pageName = (String) this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
        DynamicObject salaryFileObj;
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || !"hsas_empfilerelateinfo".equals(parentView.getEntityId())) { // 新页签
            salaryFileObj = getSalaryFileFromParam();
            parentView = this.getView();
        } else { // 插件打开
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            salaryFileObj = dataEntity.getDynamicObject("salaryfile");
        }
        // 判断此档案是否已废弃 存在：该档案已废弃，不能操作。
        if (salaryFileObj == null) {
            // With no salary file, a tip is shown and neither panel's visibility is changed.
            parentView.showTipNotification(
                    ResManager.loadKDString("该档案已废弃，不能操作。", "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN));
            this.getView().sendFormAction(parentView);
            return;
        }
        IFormView view = this.getView();
        // The existence check uses the same filters as the list, so the list panel appears only
        // when at least one row matches.
        if (isContainData(pageName, salaryFileObj, isShowExpire)) {
            showTargetList(pageName, salaryFileObj, isShowExpire);
            // Exactly one of the list and empty panels is left visible.
            view.setVisible(false, FLEX_EMPTY);
            view.setVisible(true, FLEX_LIST);
        } else {
            showEmptyPage();
            view.setVisible(false, FLEX_LIST);
            view.setVisible(true, FLEX_EMPTY);
        }
    }

    /**
     * 判断是否包含数据
     */
    private boolean isContainData(String pageName, DynamicObject salaryFileObj, boolean isStopTax) {
        List<QFilter> qFilters = getListFilters(pageName, salaryFileObj, isStopTax);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageName);
        // Runs an existence query on the entity named by pageName.
        return serviceHelper.isExists(qFilters.toArray(new QFilter[0]));
    }

    private List<QFilter> getListFilters(String pageName, DynamicObject salaryFileObj, boolean isShowLogicDelete) {
        // Keeps relation rows for this salary file with status "C"; isContainData and
        // showTargetList share this list, so the check and the display always agree.
        List<QFilter> qFilters = new ArrayList<>(3);
        // 根据薪资档案、状态过滤
        qFilters.add(new QFilter("salaryfile.id", "=", salaryFileObj.get("id")));
        qFilters.add(new QFilter("status", "=", "C"));
        return qFilters;
    }

    private void showTargetList(String pageName, DynamicObject salaryFileObj, boolean isStopTax) {
        IFormView view = this.getView();
        // With no pageName or no salary file, nothing is shown.
        if (!SWCStringUtils.isEmpty(pageName) && null != salaryFileObj) {
            ListShowParameter showParameter = new ListShowParameter();
            // The list opens inside the FLEX_LIST container, using the hsbp_nosearch_list form to
            // wrap the pageName entity.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
            showParameter.setFormId("hsbp_nosearch_list");
            showParameter.setBillFormId(pageName);
            showParameter.setLookUp(false);
            showParameter.setCustomParam("nofilter", Boolean.TRUE);
            // 根据薪资档案的国家/地区过滤
            showParameter.setCustomParam("regionId", salaryFileObj.getLong("payrollregion.id"));
            // 是否显示停用的税务档案
            showParameter.setCustomParam("isShowStopTax", isStopTax);
            List<QFilter> qFilters = getListFilters(pageName, salaryFileObj, isStopTax);
            ListFilterParameter filterParams = showParameter.getListFilterParameter();
            filterParams.setQFilters(qFilters);
            // Rows are listed oldest first by creation time.
            filterParams.setOrderBy("createtime asc");
            view.showForm(showParameter);
            SWCPageCache pageCache = new SWCPageCache(view);
            // The page id is stored both in the page cache, which clearRelSelection reads, and in
            // the show parameter, which beforeDoOperation reads; cacheFormShowParameter keeps the
            // changed show parameter for later requests.
            pageCache.put(FLEX_LIST, showParameter.getPageId());
            view.getFormShowParameter().setCustomParam(FLEX_LIST, showParameter.getPageId());
            view.cacheFormShowParameter();
        }
    }

    private void showEmptyPage() {
        IFormView view = this.getView();
        // The default empty page opens inside the FLEX_EMPTY container.
        DefaultEmptyPage defaultEmptyPage = new DefaultEmptyPage(DefaultEmptyPageEnum.VIEW_DATA_PAGE_TYPE, FLEX_EMPTY, ShowType.InContainer);
        view.showForm(defaultEmptyPage.getFormShowParameter());
    }

    public void openTaxFileF7(DynamicObject salaryFile, DynamicObject person, Object primaryKeyValue) {
        // Opens the tax file picker list; the close callback set below decides which branch
        // closedCallBack takes.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hsas_taxfilef7", false);
        // 修改时回调标识为ITC_TAX_FILE_F7_MODIFY，新增时为ITC_TAX_FILE_F7_ADD
        if (primaryKeyValue != null) {
            // A non-null key means modify, so the old relation id is cached as a string until the
            // callback.
            showListForm.setCloseCallBack(new CloseCallBack(this, ITC_TAX_FILE_F7_MODIFY));
            // 此值是修改时的
            this.getPageCache().put("oldRelId", String.valueOf(primaryKeyValue));
        } else {
            showListForm.setCloseCallBack(new CloseCallBack(this, ITC_TAX_FILE_F7_ADD));
        }

        // 根据薪资档案、状态，查询出已关联的税务档案
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        List<QFilter> filtersRel = new ArrayList<>(2);
        filtersRel.add(new QFilter("salaryfile.id", "=", salaryFile.get("id")));
        filtersRel.add(new QFilter("status", "=", "C"));
        // Reads the taxfile field of this salary file's current relations with status "C".
        DynamicObject[] query = serviceHelper.query("taxfile", filtersRel.toArray(new QFilter[0]));
        if (!SWCArrayUtils.isEmpty(query)) {
            // For example, relations to tax files 11 and 12 give excludeIds [11, 12], so the
            // picker can disable them.
            Long[] excludeIds = new Long[query.length];
            for (int i = 0; i < query.length; i++) {
                excludeIds[i] = query[i].getLong("taxfile");
            }
            // 不可选（禁用）已关联的税务档案
            showListForm.setCustomParam("excludeIds", excludeIds);
        }

        // 根据薪资档案的国家/地区过滤
        showListForm.setCustomParam("regionId", salaryFile.get("payrollregion.id"));
        // Region and person ids go to the picker as custom parameters.
        showListForm.setCustomParam("personId", person.get("id"));
        this.getView().showForm(showListForm);
    }

    /**
     * Chooses the confirm text by whether the deletion would leave the salary file without any
     * linked tax file.
     */
    private void showDeleteConfirmMessage(DynamicObject salaryFile, ListSelectedRowCollection selectedRows) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        QFilter[] filtersRel = new QFilter[3];
        filtersRel[0] = new QFilter("salaryfile.id", "=", salaryFile.get("id"));
        filtersRel[2] = new QFilter("status", "=", "C");

        // 获取待删除的已选择的关联记录
        Set<Long> deleteIds = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue())
                .collect(Collectors.toSet());
        // The selected relation ids go into the page cache as a JSON string for confirmCallBack to
        // read back.
        this.getPageCache().put("deleteRelIds", JSONArray.toJSONString(deleteIds));

        // 查询此薪资档案所有关联关系
        DynamicObject[] ids = serviceHelper.query("id", filtersRel);
        // If no current relations are found, the general deletion warning is shown.
        if (SWCArrayUtils.isEmpty(ids)) {
            String confirmMsg = ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？",
                    "SalaryFileTaxAddNewPlugin_16", SWC_HSAS_FORM_PLUGIN);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;
        }

        // 剩余的关联记录
        Set<Long> existIds = Arrays.stream(ids).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Remaining relations are the existing ones minus the selected ones; for example, existing
        // {1,2,3} with {2,3} selected leaves {1}.
        existIds.removeAll(deleteIds);
        // If every existing relation is selected, for example {1,2,3} with all three chosen, the
        // warning says that no tax file will remain linked.
        if (existIds.isEmpty()) { // 不存在剩余的关联记录
            String confirmMsg = ResManager.loadKDString("删除该记录后，当前薪资档案将不再关联任何个税档案，是否继续？",
                    "SalaryFileTaxAddNewPlugin_17", SWC_HSAS_FORM_PLUGIN);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;

        } else {
            // Some relations remain, so the general deletion warning is shown.
            String confirmMsg = ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？",
                    "SalaryFileTaxAddNewPlugin_16", SWC_HSAS_FORM_PLUGIN);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
        }
    }

}
