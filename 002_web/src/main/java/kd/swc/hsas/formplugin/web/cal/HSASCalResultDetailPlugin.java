/*
 * Handles two view operations on a payroll task's result detail page, reading the task id from the
 * custom parameter payrolltaskdataid. Viewing calculation results looks up the task's result
 * templates. With none it shows a tip and cancels. With one it opens that template's detail page
 * directly. With several it opens a template chooser whose close callback opens the detail page
 * for the chosen row. Viewing proration results opens a list in a new main tab with the page's
 * custom parameters copied over.
 */
package kd.swc.hsas.formplugin.web.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class HSASCalResultDetailPlugin extends SWCDataBaseEdit {

    /**
     * Operation key that opens the proration result list.
     */
    private static final String VIEWPRORATIONRESULT = "donothing_viewprorationresult";

    /**
     * The parent's handling runs first; the two keys below then open their pages, and other keys
     * are left as they are.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_viewcalresult")) {
            openCalResultTplPage(args);
        }else if(VIEWPRORATIONRESULT.equals(optKey)){
            opeanProrationResultPage();
        }
    }

    /**
     * Opens the hsas_calpersonlist form bound to the hsas_prorationresult bill, so the list shows
     * proration results.
     */
    private void opeanProrationResultPage() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calTaskId = (Long) parameter.getCustomParam("payrolltaskdataid");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_prorationresult");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 将当前界面的参数信息传递到分摊结果列表
        showParameter.setCustomParam("payrolltaskdatanumber", parameter.getCustomParam("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", parameter.getCustomParam("payrolltaskdataid"));
        showParameter.setCustomParam("org", parameter.getCustomParam("org"));
        showParameter.setCustomParam("name", parameter.getCustomParam("name"));
        showParameter.setCustomParam("startdate", parameter.getCustomParam("startdate"));
        showParameter.setCustomParam("enddate", parameter.getCustomParam("enddate"));
        showParameter.setCustomParam("calListViewVid", parameter.getCustomParam("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", parameter.getCustomParam("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", parameter.getCustomParam("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", parameter.getCustomParam("payrolldate"));
        showParameter.setCustomParam("calTaskType", parameter.getCustomParam("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", parameter.getCustomParam("payRollSceneVId"));
        showParameter.setCustomParam("calPeriodId", parameter.getCustomParam("calPeriodId"));
        showParameter.setCustomParam("calRuleId", parameter.getCustomParam("calRuleId"));
        showParameter.setCustomParam("calRuleVId", parameter.getCustomParam("calRuleVId"));
        showParameter.setCustomParam("calTimes", parameter.getCustomParam("calTimes"));
        showParameter.setCustomParam("orgName", parameter.getCustomParam("orgName"));
        showParameter.setCustomParam("taskstatus", parameter.getCustomParam("taskstatus"));
        showParameter.setCustomParam("countryId", parameter.getCustomParam("countryId"));
        // The page id joins this page's id, the text bill and the task id, e.g. page abc and task
        // 42 give abcbill42.
        showParameter.setPageId(this.getView().getPageId() + "bill" + calTaskId);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开核算结果模板选择界面或者直接打开核算结果界面
     * @param args
     */
    private void openCalResultTplPage(BeforeDoOperationEventArgs args) {
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        //查询核算结果模板
        DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
        // A null or empty template result cancels the operation after showing the tip.
        if(calResultTplInfos == null || calResultTplInfos.size() == 0){
            String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板！","HSASCalResultDetailPlugin_0","swc-hsas-formplugin");
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        //只有一个模板则直接打开结果查看界面
        if(calResultTplInfos.size() == 1){
            // An empty single template ends the method without a tip or cancel.
            DynamicObject firstObj = calResultTplInfos.get(0);
            if(SWCObjectUtils.isEmpty(firstObj)){
                return;
            }
            Long calResultTplId = firstObj.getLong("id");
            openCalResultPage(calResultTplId);
        }else{
            // The helper builds the chooser from the task and the templates already found.
            ListShowParameter listShowParameter = SalaryDetailResultListHelper.openCalResultTplPage(calTaskId, calResultTplInfos);
            // A null chooser parameter is handled like having no templates.
            if(listShowParameter == null){
                String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板！","HSASCalResultDetailPlugin_0","swc-hsas-formplugin");
                getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            // The action id closecaldetailpage lets closedCallBack recognise the chooser closing.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "closecaldetailpage"));
            getView().showForm(listShowParameter);
        }
    }

    /**
     * Shows the detail page for one template and this task; nothing opens when the helper returns
     * null.
     */
    private void openCalResultPage(Long calResultTplId) {
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        FormShowParameter formShowParameter = SalaryDetailResultListHelper
                .openCalResultDetailPage(calResultTplId, calTaskId, getView().getPageId());
        if(formShowParameter == null){
            return;
        }
        getView().showForm(formShowParameter);
    }

    /**
     * Only the chooser's action id is handled; the parent callback runs first for all others.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if(SWCStringUtils.equals(actId, "closecaldetailpage")){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Closing the chooser with nothing selected opens nothing.
            if(returnData == null || returnData.size() == 0){
                return;
            }
            // Only the first selected row counts; its primary key is used as the template id.
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long)selectRow.getPrimaryKeyValue();
            openCalResultPage(calResultTplId);
        }
    }
}
