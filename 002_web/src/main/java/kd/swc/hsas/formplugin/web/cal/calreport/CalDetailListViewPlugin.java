/*
 * Controls the calculation detail list opened for one calculation record. buildFilterList builds
 * the record, page-type and error conditions. setFilter uses them to filter the list.
 * beforeBindData uses them to load the list's calculation persons and their calculation state into
 * calPersonRelationMap. packageData reads that map row by row and hides the viewdetail operation
 * column where a person's state is missing or not viewable, so the map must be built before rows
 * are packaged. The donothing_viewcalresultform operation checks the user's permission and opens
 * the result form for the focused row's calculation person.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.CalDetailViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalDetailListViewPlugin extends AbstractListPlugin implements FilterContainerInitListener {

    /**
     * Toolbar items hidden after every data bind in afterBindData.
     */
    private static final String[] HIDE_BTN = new String[] {"tblreturn","tblnew","baritemap","tbexport","tbldel","tblrefresh"};
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String VIEW_DETAIL_LABEL = "viewdetail";
    /**
     * Maps calculation person id to its calstatus code. It stays null when either query in
     * buildCalPersonIdAndStatusRelation returns nothing, which hides every view button.
     */
    private Map<Long, String> calPersonRelationMap;

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
        // Registers this plugin for filter container init events; the handler below does nothing.
        filterContainer.addFilterContainerInitListener(this);
        this.getView().addCustomControls(new String[] {KEY_BILL_LIST_AP});
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 构建核算人员ID与核算状态关系
        this.buildCalPersonIdAndStatusRelation();
    }


    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, HIDE_BTN);
    }

    /**
     * 根据不同的核算人员状态来控制查看按钮的显示与隐藏
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Only the viewdetail operation column is handled; every other column keeps its
        // formatting.
        if(e.getSource() instanceof ListOperationColumnDesc) {
            ListOperationColumnDesc listOperationColumnDesc = (ListOperationColumnDesc)e.getSource();
            String listKey = listOperationColumnDesc.getKey();
            if(SWCStringUtils.equals(VIEW_DETAIL_LABEL, listKey)){
                // 获取查看栏位操作列集合
                List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
                Long calPersonId = e.getRowData().getLong("calpersonid");
                // Without a relation map no row's state is known, so all view items are hidden.
                if(calPersonRelationMap == null || calPersonRelationMap.size() == 0){
                    operationColItems.forEach(colItem -> colItem.setVisible(false));
                    return;
                }
                String calStatus = calPersonRelationMap.get(calPersonId);
                // A person missing from the map, or with an empty state, has its view items
                // hidden. Any state other than the three below leaves them as they were.
                if(SWCStringUtils.isEmpty(calStatus)){
                    operationColItems.forEach(colItem -> colItem.setVisible(false));
                }
                else {
                    // 未核算、核算中、预核算失败时隐藏查看
                    if(SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calStatus) ||
                            SWCStringUtils.equals(CalStateEnum.CALING.getCode(), calStatus) ||
                            SWCStringUtils.equals(CalStateEnum.PRECAL_ERROR.getCode(), calStatus)){
                        operationColItems.forEach(colItem -> colItem.setVisible(false));
                    }
                }
            }
        }
    }

    /**
     * 构建核算人员ID与核算状态关系
     */
    private void buildCalPersonIdAndStatusRelation() {
        // 根据核算记录id查询核算人员id
        List<QFilter> filterList = this.buildFilterList();
        CalDetailViewHelper helper = new CalDetailViewHelper();
        // First query: the detail rows matching the list's conditions, read for their calpersonid.
        DynamicObject[] calPersonIds = helper.getCalPersonIds(filterList);
        if(calPersonIds == null || calPersonIds.length == 0){
            return;
        }
        // 拼接查询条件获取核算人员表的状态
        List<Long> calPersonIdList = new ArrayList<>(10);
        // Ids are collected in row order; a person on several rows only repeats a value in the in
        // condition below.
        for(DynamicObject dataObj : calPersonIds){
            Long calPersonId = dataObj.getLong("calpersonid");
            calPersonIdList.add(calPersonId);
        }
        QFilter filter = new QFilter("id", QCP.in, calPersonIdList);
        // Second query: the state of each of those persons, looked up by id.
        DynamicObject[] relations = helper.getCalPersonAndStatusRelations(filter);
        if(relations == null || relations.length == 0){
            return;
        }
        Map<Long, String> relationMap = new HashMap<Long, String>(16);
        for(DynamicObject dataObj : relations){
            Long calPersonId = dataObj.getLong("id");
            String calStatus = dataObj.getString("calstatus");
            // For a repeated id, a later row overwrites the earlier entry.
            relationMap.put(calPersonId, calStatus);
        }
        // The field is replaced only when both queries have returned rows.
        calPersonRelationMap = relationMap;
    }

    private List<QFilter> buildFilterList() {
        List<QFilter> filterList = new ArrayList<>(10);
        // record_id=核算记录ID
        Long recordId = (Long)this.getView().getFormShowParameter().getCustomParam("recordId");
        // A missing recordId becomes 0, so the list filters on record id 0 instead of dropping the
        // record condition.
        if(recordId == null){
            recordId = 0L;
        }
        QFilter qFilter=new QFilter("record.id", QCP.equals, recordId);
        filterList.add(qFilter);

        // 校验状态
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        if(SWCStringUtils.equals(pageType, "success")){
            QFilter statusFilter = new QFilter("calstatus", QCP.equals, CalStatusEnum.SUCCESS.getCode());
            filterList.add(statusFilter);
        }
        else if(SWCStringUtils.equals(pageType, "fail")){
            QFilter statusFilter = new QFilter("calstatus", QCP.equals, CalStatusEnum.FAIL.getCode());
            filterList.add(statusFilter);
        }
        else if(SWCStringUtils.equals(pageType, "viewPerson")){
            // 错误模块
            String failType = (String)this.getView().getFormShowParameter().getCustomParam("failType");
            if(SWCStringUtils.isNotEmpty(failType)){
                QFilter failTypeFilter = new QFilter("failtype", QCP.equals, failType);
                filterList.add(failTypeFilter);
            }
            // 错误项
            String errorElement = (String)this.getView().getFormShowParameter().getCustomParam("errorElement");
            if(SWCStringUtils.isNotEmpty(errorElement)){
                QFilter errorElementFilter = new QFilter("errorelement", QCP.equals, errorElement);
                filterList.add(errorElementFilter);
            }
            // 错误原因
            String failReason = (String)this.getView().getFormShowParameter().getCustomParam("failReason");
            // Unlike failType and errorElement, failReason is checked only for null, so an empty
            // string still adds a failmsg condition equal to the empty string.
            if(failReason != null){
                QFilter failReasonFilter = new QFilter("failmsg", QCP.equals, failReason);
                filterList.add(failReasonFilter);
            }
        }
        return filterList;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Applies the same conditions used for the relation map, so the shown rows and the map
        // cover the same persons.
        List<QFilter> filterList = this.buildFilterList();
        e.getQFilters().addAll(filterList);
    }




    /**
     * 按照薪资档案编号进行排序
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        BillList billList = (BillList)this.getControl("billlistap");
        billList.setOrderBy("salaryfile.number asc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only donothing_viewcalresultform is handled; other operation keys leave nothing further
        // to do.
        switch(opKey){
            // 查看核算结果表单
            case "donothing_viewcalresultform":
                long userId = RequestContext.get().getCurrUserId();
                // Checks the current user's permission on the result form before opening it.
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_caltabledetailresult", "47150e89000000ac");
                // Without permission an error notification is shown and the form is not opened.
                if(!permFlag){
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("详细信息与结果查看","CalPersonListViewPlugin_2", "swc-hsas-formplugin")));
                    return;
                }
                this.viewCalResultForm();
                break;
        }
    }

    /**
     * 核算结果 查看表单
     */
    private void viewCalResultForm(){
        BillList billList = (BillList)this.getControl("billlistap");
        // 获取详细表ID
        long pkid = (long)billList.getFocusRowPkId();
        CalDetailViewHelper helper = new CalDetailViewHelper();
        DynamicObject calDetailObj = helper.getCalReportInfoById(pkid);
        // If the detail record is not found, nothing opens.
        if(calDetailObj == null){
            return;
        }
        // 获取核算人员ID
        Long calPersonId = calDetailObj.getLong("calpersonid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_caltabledetailresult");
        // The result form receives the calculation person id as the string pkId, not the detail
        // row id, and opens in view status in a new main tab.
        parameter.setCustomParam("pkId", String.valueOf(calPersonId));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }


}
