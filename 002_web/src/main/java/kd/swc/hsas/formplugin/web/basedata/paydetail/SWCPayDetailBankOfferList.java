/*
 * Drives bank-offer export and bank-offer invalidation from the pay detail list. beforeDoOperation
 * intercepts the toolbar buttons. It checks view permission or counts the selected rows that
 * qualify, then usually cancels the platform operation and opens a chain of modal forms instead.
 * closedCallBack and confirmCallBack continue that chain step by step until operationExportData or
 * operationInvalidData runs. The page cache carries the qualifying count and ids from
 * beforeDoOperation to operationExportData. A generated recordId ties together the app cache
 * entry, the background task, the progress form and the export service.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.bankoffer.BankOfferExportService;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 明细报盘
 */
public class SWCPayDetailBankOfferList extends AbstractListPlugin {
    /**一级按钮：银行报盘*/
    private static final String BANK_OFFER = "donothing_bankoffer";
    /**一级按钮：银行报盘（多模板选择）*/
    private static final String BANK_OFFERMUL = "donothing_bankoffermul";
    /**一级按钮：报盘失效*/
    private static final String BANK_OFFER_INVALID = "donothing_bankoffer_invalid";

    /** 明细操作：报盘失效 */
    private static final String OP_BANK_OFFER_INVALID = "batch_bankoffer_invalid";

    /**回调：失效原因*/
    private static final String CALLBACKID_BANKOFFERINVALIDREASON = "callbackid_bankofferinvalidreason";

    /**回调：报盘模板选择*/
    private static final String CALLBACKID_BANKOFFERSELECT = "callbackid_bankofferselect";

    /**回调：二次确认*/
    private static final String CALLBACKID_BANKOFFERSECOND = "callbackid_bankoffersecond";
    /**回调：二次确认（多模板选择）*/
    private static final String CALLBACKID_BANKOFFERSECONDMUL = "callbackid_bankoffersecondMul";
    /**回调：报盘导出*/
    private static final String CALLBACKID_BANKOFFEREXPORT = "callbackid_bankofferexport";
    /**回调：报盘失效二次提示*/
    private static final String CALLBACKID_BANKOFFERINVALIDSECOND = "callbackid_bankofferinvalidsecond";

    /**
     * Operate keys of the buttons that open the bank report log list and the bank offer template
     * list in new tabs.
     */
    private static final String BANK_OFFER_LOG = "donothing_openlog";
    private static final String BANK_OFFER_TPL = "donothing_opentpl";

    /**
     * Page cache key for the number of qualifying rows; beforeDoOperation writes it and
     * operationExportData reads it back as the progress total.
     */
    private static final String BANKOFFERNUM = "bankOfferNum";

    /**
     * Routes each intercepted button. Template and log buttons open a list only when the user has
     * view permission. Export buttons and the invalidation button always end with the platform
     * operation cancelled, and the real work continues through modal callbacks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection coll = args.getListSelectedData();
        // Primary keys of the rows ticked in the list; the export and invalidation branches
        // compare their count with how many pass the database filters.
        Object[] ids = coll.getPrimaryKeyValues();
        switch (operateKey) {
            case BANK_OFFER_TPL:
                checkViewPermByUserId("hsas_bankoffertpl", args);
                // checkViewPermByUserId cancels the args when permission is missing, so this check
                // stops the new tab from opening.
                if (args.isCancel()) {
                    break;
                }
                ListShowParameter show = new ListShowParameter();
                show.setBillFormId("hsas_bankoffertpl");
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(show);
                break;
            case BANK_OFFER_LOG:
                // 操作权限校验
                checkViewPermByUserId("hsas_bankreportlog",args);
                if (args.isCancel()) {
                    break;
                }
                // 打开列表展示接口
                openExportLogForm("hsas_bankreportlog");
                break;
            case BANK_OFFER:
            case BANK_OFFERMUL:
                // 引出银行报盘
                int totalNum = ids.length;
                DynamicObjectCollection bankOfferCol = this.getBankOfferColByIds(ids);
                int enableNum = bankOfferCol.size();
                // 校验可报盘的数据并打开对应页面
                openConfirmForm(totalNum, enableNum, args);
                // Written after the dialog is opened and even when nothing qualified; the values
                // are only read once the user finishes the template selection dialog.
                getView().getPageCache().put(BANKOFFERNUM, String.valueOf(enableNum));
                List<String> list = bankOfferCol.stream().map(o -> o.getString("id")).collect(Collectors.toList());
                // Only the qualifying ids are cached, joined with commas; operationExportData
                // splits them back into Long values.
                getView().getPageCache().put("ids", String.join(",", list));
                break;
            case BANK_OFFER_INVALID:
                // 报盘失效。
                int enableInvalidNum = this.getBankOfferInvalidCountByIds(ids);
                checkInvalidValue(enableInvalidNum, args);
                break;
            default:
                break;
        }
    }

    /**
     * After batch_bankoffer_invalid finishes, the platform's own message is hidden and replaced by
     * a summary built from the bill count and the successful ids, then the list is refreshed to
     * show the new statuses.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_BANK_OFFER_INVALID:
                OperationResult operationResult = args.getOperationResult();
                operationResult.setShowMessage(false);
                int totalNum = operationResult.getBillCount();
                // Example: 5 bills with 3 successes gives unEnableNum 2 in openInvalidConfirmForm,
                // so the result form is shown instead of a success notice.
                int enableNum = operationResult.getSuccessPkIds().size();
                openInvalidConfirmForm(totalNum, enableNum);
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Clicking the bank offer log number opens the report log list for the records that contain
     * the focused pay detail.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        if (SWCStringUtils.equals("bankofferlog_number", args.getHyperLinkClickEvent().getFieldName())){
            // 操作权限校验
            if (!hasViewPermission("hsas_bankreportlog")) {
                // The click is cancelled both when permission is missing and on the normal path,
                // so the default hyperlink handling never runs.
                args.setCancel(true);
                return;
            }
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The focused row's primary key is a pay detail id; it is matched against entry rows
            // of hsas_bankofferrrec records.
            Long logId = (Long) listView.getFocusRowPkId();
            // 根据明细id去查找历史导出记录表
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
            QFilter filter = new QFilter("entryentity.paydetail","=",logId);
            DynamicObject[] dynamicObjects = helper.query("id", new QFilter[]{filter});
            // No record references this detail, so an error notification is shown and no list
            // opens.
            if (dynamicObjects.length == 0) {
                String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CalPayrollTaskList_0",
                        "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }
            // 获取需要过滤的导出日志id
            List<Long> logIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // 把查询到的日志id传给列表，由列表进行过滤
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_bankreportlog");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The values passed are ids of hsas_bankofferrrec records, handed to the opened list
            // under the custom parameter key defaultLogNumbers.
            show.setCustomParam("defaultLogNumbers", logIds);
            this.getView().showForm(show);
        }
    }

    /**
     * Continues the modal chain. Each form returns a map, and the next step runs only when the map
     * is non-null and isOk is true. Closing a form without confirming ends the chain quietly.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData;
        switch (actionId) {
            case CALLBACKID_BANKOFFERSECOND:
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && (Boolean) returnData.get("isOk")) {
                    this.openBankOfferSelectForm();
                }
                break;
            // The multi-template path mirrors the single one but opens the multi-selection form.
            case CALLBACKID_BANKOFFERSECONDMUL:
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && (Boolean) returnData.get("isOk")) {
                    this.openBankOfferSelectMulForm();
                }
                break;

            // The reason typed in the reason form is forwarded to the batch invalidation
            // operation.
            case CALLBACKID_BANKOFFERINVALIDREASON:
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && (Boolean) returnData.get("isOk")) {
                    this.operationInvalidData((String) returnData.get("reason"));
                }
                break;

            // Both the single- and multi-template selection forms close with this same callback
            // id, so both reach operationExportData with the list of chosen templates.
            case CALLBACKID_BANKOFFERSELECT:
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && (Boolean) returnData.get("isOk")) {
                    //获取选择的模板数据
                    List<BankOfferSelectTplDTO> selectBankList = (List<BankOfferSelectTplDTO>) returnData.get("bankOfferData");
                    //选择银行报盘后
                    this.operationExportData(selectBankList);
                }
                break;

            // Fired when the export progress form closes; the refresh shows the export statuses
            // updated by the background run.
            case CALLBACKID_BANKOFFEREXPORT:
                //关闭执行进度条后
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    /**
     * Handles the warning shown by checkInvalidValue; only a Yes result opens the invalidation
     * reason form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        switch (callBackId) {
            case CALLBACKID_BANKOFFERINVALIDSECOND:
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    // 打开失效原因填写窗口
                    this.openForm(null, "hsas_bankofferinvareason", CALLBACKID_BANKOFFERINVALIDREASON);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验是否有查看权限
     */
    private void checkViewPermByUserId(String formId, BeforeDoOperationEventArgs args) {

        boolean permFlag = hasViewPermission(formId);
        if (!permFlag && args != null) {
            args.setCancel(true);
        }
    }

    /**
     * Checks view permission for the given entity under a fixed application id.
     */
    private boolean hasViewPermission(String formId) {
        // 实现单据执行『查看』操作前，操作人是否具备该单据的查看权限
        String appId = "/UHMBBGZQ65X";
        String entityId = formId;
        return SWCPermissionServiceHelper.hasViewPermission(appId, entityId);
    }

    /**
     * 导出报盘
     */
    private void operationExportData(List<BankOfferSelectTplDTO> selectBankList){
        String totalNum = getView().getPageCache().get(BANKOFFERNUM);
        String recordId = UUID.randomUUID().toString();
        getView().getPageCache().put("recordId",recordId);

        // App cache scoped by recordId so that parallel exports keep separate task information.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_BANKOFFER_%s",recordId));
        String ids = getView().getPageCache().get("ids");
        // Rebuilds the id list from the comma-joined string cached in beforeDoOperation.
        List<Long> idList = Arrays.stream(ids.split(",")).map(object -> Long.parseLong(object)).collect(Collectors.toList());

        // 进度条页面参数
        Map<String, Object> map = new HashMap<>(16);
        map.put("totalNum", totalNum);
        map.put("recordId", recordId);

        // 创建后台任务，这里保存的是选择的模板名称
        List<String> collect = selectBankList.stream().map(BankOfferSelectTplDTO::getBankOfferTplName).collect(Collectors.toList());
        String bankOfferTplName = String.join(",", collect);
        // The task name embeds every chosen template name, comma-joined, and the same map later
        // becomes the progress form's parameters.
        createBaskgroundTask(appCache, bankOfferTplName,map);

        // 打开进度条
        openForm(map,"hsas_exportbankprogress", CALLBACKID_BANKOFFEREXPORT);
        BankOfferExportService service = new BankOfferExportService();
        // Started only after the progress form is shown, with the recordId the form also received.
        service.checkPayDetailByBankOfferTpl(idList, selectBankList,recordId);
    }

    /**
     * 失效数据
     */
    private void operationInvalidData(String invalidReason) {
        // Passes the reason as an operate variable and runs the invalidation operation;
        // afterDoOperation then reports the outcome.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("invalidReason", invalidReason);
        this.getView().invokeOperation("batch_bankoffer_invalid", operateOption);
    }

    /**
     * 通过勾选的列表，筛选出满足失效条件的数据
     */
    private int getBankOfferInvalidCountByIds(Object[] ids) {
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()));
        filter.and(new QFilter("bankofferstatus", "=", BankOfferEnum.EXPORTED.getCode()));
        // 过滤到废弃状态为非废弃与空的
        QFilter abandonedFilter = new QFilter("abandonedstatus", "=", Boolean.FALSE);
        // Treats a null abandoned status like false, so rows never given a value still qualify.
        abandonedFilter.or(new QFilter("abandonedstatus", "is null", null));
        filter.and(abandonedFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        return helper.count(new QFilter[] {filter});
    }

    /**
     * 判断勾选的数据是否满足报盘失效的要求
     */
    private void checkInvalidValue(int enableNum, BeforeDoOperationEventArgs args) {
        if (0 == enableNum) {
            String failMsg = ResManager.loadKDString("报盘失效失败，只可对付款状态为待付款、银行报盘状态为已引出、未废弃的明细操作报盘失效。",
                    "SWCPayDetailBankOfferList_1", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(failMsg);
            args.setCancel(true);
        } else {
            String confirmMsg = ResManager.loadKDString("请确认明细在报盘文件中均未付款，避免重复支付！报盘失效后，可对明细进行再次引出报盘或对接出纳付款。确定继续？",
                    "SWCPayDetailBankOfferList_5", "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALLBACKID_BANKOFFERINVALIDSECOND));
            args.setCancel(true);
        }
    }

    /**
     * 根据失效结果提示：全部成功时显示成功提示，否则打开失效结果页面
     */
    private void openInvalidConfirmForm(int totalNum, int enableNum) {
        int unEnableNum = totalNum - enableNum;
        if (0 == unEnableNum) {
            String sucMsg = ResManager.loadKDString("报盘失效成功。", "SWCPayDetailBankOfferList_2", "swc-hsas-formplugin", new Object[0]);
            // 显示提示
            this.getView().showSuccessNotification(sucMsg);
        } else {
            openInvalidResultForm(totalNum, enableNum, unEnableNum);
        }
    }

    /**
     * 查询勾选数据中满足报盘条件的数据id
     */
    private DynamicObjectCollection getBankOfferColByIds(Object[] ids) {
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()));
        filter.and(new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode()));
        filter.and(new QFilter("bankofferstatus", "in", BankOfferEnum.getBankOfferArray()));
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        // The comparison is with a single space, not null; rows holding other values are excluded.
        filter.and(new QFilter("paysubjecthis.cashintergration", "=", " "));
        QFilter onHoldFilter = new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        onHoldFilter.or(new QFilter("onholdstatus", "=", " "));
        filter.and(onHoldFilter);
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        filter.and(modifyBillFilter);
        // Rows flagged as needing a bank card must have a non-zero card id; rows flagged as not
        // needing one pass regardless of the card.
        QFilter bankCardFilter = new QFilter("ismustbankcard", "=", Boolean.TRUE);
        bankCardFilter.and(new QFilter("perbankcard.id", "!=", 0L));
        bankCardFilter.or(new QFilter("ismustbankcard", "=", Boolean.FALSE));
        filter.and(bankCardFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        return helper.queryOriginalCollection("id", new QFilter[] {filter});
    }

    /**
     * 进行第一轮判定，判定满足按钮操作的数据。
     */
    private void openConfirmForm(int totalNum, int enableNum, BeforeDoOperationEventArgs args) {
        if (0 == enableNum) {
            String failMsg = ResManager.loadKDString("银行报盘失败。明细需要满足以下所有条件，才可生成银行报盘："
                    + "①付款状态为待付款；②未对接出纳系统；③银行报盘状态为未引出/已失效；"
                    + "④银行卡信息完整；⑤未停缓发或停缓发已解薪；⑥未废弃；⑦未发起银行卡信息变更。",
                    "SWCPayDetailBankOfferList_0", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(failMsg);
            args.setCancel(true);
        } else {
            int unEnableNum = totalNum - enableNum;
            String operateKey = ((FormOperate) args.getSource()).getOperateKey();
            if (unEnableNum > 0) {
                openSecondConfirmForm(totalNum, enableNum, unEnableNum, operateKey);
                args.setCancel(true);
                return;
            }
            // 当数据均满足条件时，直接打开模板选择页面。
            if (BANK_OFFER.equals(operateKey)) {
                openBankOfferSelectForm();
            }
            if (BANK_OFFERMUL.equals(operateKey)) {
                openBankOfferSelectMulForm();
            }
            args.setCancel(true);
        }
    }

    /**
     * 存在不满足条件的数据时，打开二次确认页面
     */
    private void openSecondConfirmForm(int totalNum, int enableNum, int unEnableNum, String operateKey) {
        Map<String, Integer> map = new HashMap<>(16);
        map.put("totalNum", totalNum);
        map.put("enableNum", enableNum);
        map.put("unEnableNum", unEnableNum);
        // Any key other than BANK_OFFER is treated as the multi-template button.
        String callBackId = operateKey.equals(BANK_OFFER) ? CALLBACKID_BANKOFFERSECOND : CALLBACKID_BANKOFFERSECONDMUL;
        this.openForm(map, "hsas_bankoffersecconfim", callBackId);
    }

    /**
     * 打开报盘模板选择页面
     */
    private void openBankOfferSelectForm() {
        this.openForm(null, "hsas_bankofferselconfim", CALLBACKID_BANKOFFERSELECT);
    }

    /**
     * 打开报盘模板选择页面（多模板选择）
     */
    private void openBankOfferSelectMulForm() {
        this.openForm(null, "hsas_bankoffermulconfim", CALLBACKID_BANKOFFERSELECT);
    }

    /**
     * 打开报盘失效结果页面
     */
    private void openInvalidResultForm(int totalNum, int enableNum, int unEnableNum) {
        // Placeholders {0}, {1} and {2} take total, success and failure counts; for example 5, 3
        // and 2 produce the title for five details with three successes and two failures.
        String title = ResManager.loadKDString("共{0}条发放明细，{1}条报盘失效成功，{2}条失败", "SWCPayDetailBankOfferList_3",
                "swc-hsas-formplugin", new Object[0]);
        title = MessageFormat.format(title, totalNum, enableNum, unEnableNum);
        String failMsg = ResManager.loadKDString("只允许对付款状态为待付款、银行报盘状态为已引出、未废弃的明细操作报盘失效。",
                "SWCPayDetailBankOfferList_4", "swc-hsas-formplugin", new Object[0]);
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, title,
                Collections.singletonList(failMsg));
        this.getView().showForm(parameters);
    }

    /**
     * 打开form表单页面
     */
    private void openForm(Map map, String formId, String callBackId) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId(formId);
        para.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
        if ((map != null) && (!map.isEmpty())) {
            para.setCustomParam("customMap", map);
        }
        if (callBackId != null) {
            para.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(para);
    }


    /**
     * 创建后台任务
     */
    private void createBaskgroundTask(ISWCAppCache appCache, String bankOfferTplName, Map<String, Object> map) {
        // The resource text holds one %s, filled with the comma-joined template names.
        String name = String.format(
                ResManager.loadKDString("引出报盘(%s)",
                        "BankOfferExportProgressPlugin_0",
                        "swc-hsas-formplugin", new Object[0]), bankOfferTplName);
        String floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_paydetailbankoffer", name, true,
                this.getView().getPageId(), map);
        // Stores the platform task id under platformTaskInfo in the recordId-scoped app cache.
        appCache.put("platformTaskInfo", floatingTaskId);
    }

    /**
     * Opens the given entity as a standard bos_list list in a new main tab, without filters.
     */
    private void openExportLogForm(String formId){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId(formId);
        // 列表类型的表单
        showParameter.setFormId("bos_list");
        this.getView().showForm(showParameter);
    }



}
