/*
 * Drives creation and viewing of agency pay bills from a pay detail list. A create click is
 * cancelled in beforeDoOperation and the selection is checked instead: an entry-limit prompt
 * appears first for large selections, then countOrgAndCur counts the valid details. The operation
 * is then rerun through invokeOperation, either at once or after a split confirmation, carrying an
 * option flag that lets the rerun through with batch settings. After it runs, afterDoOperation
 * reads bill ids from a page-keyed AppCache and shows a result form, whose close can open those
 * bills. The cache is cleared at several points, and a SWCPageCache carries the selection across
 * the entry-limit dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCPayDetailAgencyList extends AbstractListPlugin{
    private static final String CALLBACKID_RESELECTED = "callbackid_reselected";
    /**
     * Close-callback action ids: each is given to a CloseCallBack when a modal form opens, and
     * closedCallBack uses it to route the close event back to the matching handler.
     */
    private static final String CALLBACKID_CURCONFIRM = "callbackid_curconfirm";
    private static final String CALLBACKID_AGBCREATERESULT = "callbackid_agbcreateresult";
    private static final String CALLBACKID_ENTRYLIMITCONFIRM = "callbackid_entrylimitconfirm";
    private static final String OP_MODIFYPAYSUBJECTV = "modifypaysubjectv";
    /**
     * Both create keys are checked in beforeCreateAgency, but only OP_CREATEAGENCY gets result
     * handling in afterDoOperation and is the key the checks rerun.
     */
    private static final String CREATEAGENCY_BANKOFFER = "createagency_bankoffer";
    private static final String OP_CREATEAGENCY = "donothing_createagency";
    /**
     * Option variable that marks a create run whose checks and confirmations are done. Only the
     * reruns built in countOrgAndCur and toCreatePayBillAfterSplit set it, so a plain button click
     * takes the check branch in beforeCreateAgency.
     */
    private static final String AFTERCONFIRM_CREATEAGENCY = "createagency_afterconfirm";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the two create keys are intercepted; every other operation passes through without
        // changes.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case CREATEAGENCY_BANKOFFER:
            case OP_CREATEAGENCY:
                beforeCreateAgency(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // CREATEAGENCY_BANKOFFER is checked before it runs but gets no result handling here; only
        // the agency create run and the view-bill operation are handled.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OP_CREATEAGENCY:
                afterCreateAgency(args);
                break;
            case "donothing_viewbill":
                viewAgencyPayBill();
                break;
            default:
                break;
            
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Routes each modal close by the action id set when that form was opened; unknown ids fall
        // into the empty default and are ignored.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch(actionId){
            case CALLBACKID_CURCONFIRM:
                toCreatePayBillAfterSplit(event);
                break;
            case CALLBACKID_AGBCREATERESULT:
                resultCloseEvent(event);
                break;
            case CALLBACKID_ENTRYLIMITCONFIRM:
                toCountOrgAndCurAfterConfirm(event);
                break;
            default:
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Both the dotted and the underscored key of the bill number column are handled.
        // Cancelling the click stops the list's default hyperlink behaviour, so only the agency
        // pay bill form opens.
        String key = args.getFieldName();
        switch (key) {
            case "agencypaybill.billno":
            case "agencypaybill_billno":
                args.setCancel(true);
                viewAgencyPayBase();
            default:
                break;
        }
    }

    /**
     * Runs in two phases. On a first click the operation is always cancelled and the checks start.
     * On a flagged rerun the operation goes ahead with batch settings added to its option.
     */
    private void beforeCreateAgency(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        boolean afterCounfirm = option.tryGetVariableValue(AFTERCONFIRM_CREATEAGENCY, new RefObject());
        ListSelectedRowCollection coll = args.getListSelectedData();
        Object[] ids = coll.getPrimaryKeyValues();
        int selectedRows = ids.length;
        if (!afterCounfirm){
            // The limit is strict. With 12,000 selected rows the entry-limit prompt opens first;
            // with exactly 10,000 the rows go straight to counting.
            if (selectedRows > 10000) {
                openPromptConfirm(args);
                args.setCancel(true);
            } else {
                countOrgAndCur(args.getListSelectedData());
                args.setCancel(true);
            }
        } else {
            // batchop_completed defaults to "false" when absent, so a run without it clears the
            // cached bill ids and related entries before a new batch starts.
            boolean isCompleted = Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
            if (!isCompleted) {
                clearCache();
            }
            option.setVariableValue("batchop_batchsize", "500");
            // The page id travels in the option; afterCreateAgency and resultCloseEvent later read
            // billIdSet from AppCache under this same page id.
            option.setVariableValue("pageid", getView().getPageId());
        }
    }

    /**
     * Handles the close of the create-result form. Bills are opened only when it returns showBill
     * true and the cache still holds bill ids. In every path, including null return data, the
     * cache is cleared and the list refreshed.
     */
    private void resultCloseEvent(ClosedCallBackEvent event) {
        Map<String, Boolean> returnData = (Map<String, Boolean>) event.getReturnData();
        if (returnData != null) {
            Boolean showBill = returnData.get("showBill");
            if (showBill != null && showBill) {
                String pageId = getView().getPageId();
                IAppCache cache = AppCache.get(pageId);
                Set<String> billIdSet = cache.get("billIdSet", Set.class);
                // The early return repeats the clear and refresh because it skips the bill view
                // and the shared cleanup at the end.
                if (billIdSet == null || billIdSet.isEmpty()) {
                    clearCache();
                    getView().invokeOperation("refresh");
                    return;
                }
                // Cached ids are strings and are converted to longs before the bills are opened.
                AgencyPayHelper.viewAgencyPayBill(getView(), AgencyPayHelper.stringToLong(billIdSet));
            }
        }
        clearCache();
        getView().invokeOperation("refresh");
    }

    /**
     * Opens the single bill linked to the focused detail row. One query on hsas_paydetail reads
     * the bill id and its audit status through the agencypaybill reference.
     */
    private void viewAgencyPayBase() {
        ListView listView = (ListView) this.getView();
        Object detailId = listView.getFocusRowPkId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperty = "agencypaybill.id,agencypaybill.auditstatus";
        DynamicObject agencyPayBillObj = helper.queryOriginalOne(selectProperty, detailId);
        long billId = agencyPayBillObj.getLong("agencypaybill.id");
        BaseShowParameter parameter = new BaseShowParameter();
        String status = agencyPayBillObj.getString("agencypaybill.auditstatus");
        // The bill operation status comes from the helper for any audit status; the view status
        // below is set only for status "A".
        BillOperationStatus operationStatus = SWCShowFormServiceHelper.getBillOperationStatus(status);
        parameter.setFormId("hsas_agencypaybill");
        parameter.setPkId(billId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (SWCStringUtils.equals(status, "A")) {
            parameter.setStatus(OperationStatus.VIEW);
        }
        parameter.setBillStatus(operationStatus);
        this.getView().showForm(parameter);
    }

    private void viewAgencyPayBill() {
        // With no selection, the whole agency pay bill list opens unfiltered; otherwise only bills
        // linked to the selected details are listed.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            ListShowParameter bill = new ListShowParameter();
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setBillFormId("hsas_agencypaybill");
            getView().showForm(bill);
        } else {
            viewAgencyPayBillOfSelectedDetail();
        }
    }

    private void viewAgencyPayBillOfSelectedDetail() {
        ListShowParameter bill = new ListShowParameter();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] payDetailIds = selectedRows.getPrimaryKeyValues();
        // Primary keys are converted through their string form, so numeric and string keys both
        // become Long.
        List<Long> payDetailIdList = Arrays.stream(payDetailIds).map(payDetailId -> Long.parseLong(String.valueOf(payDetailId))).collect(Collectors.toList()) ;

        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter payDetailFilter = new QFilter("id", "in", payDetailIdList);
        DynamicObject[] payDetailQuerys = payDetailHelper.query("id,agencypaybill.id", new QFilter[]{payDetailFilter});
        // Collected into a set, so details that share a bill give one id. Details with no bill
        // contribute 0.
        Set<Long> agencyPayBillIdSet = Arrays.stream(payDetailQuerys).map(detail -> detail.getLong("agencypaybill.id")).collect(Collectors.toSet());

        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        Set<Long> newAgencyPayBillIdSet = getPermissionBillIdSet(billHelper, agencyPayBillIdSet);

        int count = newAgencyPayBillIdSet.size();
        // An error shows when nothing is left, or only 0 is left. Example: three details, two with
        // no bill and one linked to bill 88, give {0, 88}; the count is 2, so the list opens
        // filtered to those ids.
        if (count == 0 || (count == 1 && newAgencyPayBillIdSet.contains(0L))) {
            String msg = ResManager.loadKDString("\u6240\u9009\u53d1\u653e\u660e\u7ec6\u672a\u751f\u6210\u4ee3\u53d1\u5355\uff0c\u65e0\u5bf9\u5e94\u53ef\u67e5\u8be2\u6570\u636e\u3002", "SWCPayDetailAgencyList_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
            getView().showErrorNotification(msg);
        } else {
            QFilter newIdFilter = new QFilter("id", "in", newAgencyPayBillIdSet);
            ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(newIdFilter), null);
            bill.setListFilterParameter(filterParameter);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setBillFormId("hsas_agencypaybill");
            getView().showForm(bill);
        }
    }

    /**
     * Keeps only the bills the user may see. A super user gets the input set back unchanged.
     * Otherwise each bill must pass both an org check and a payroll group check.
     */
    private Set<Long> getPermissionBillIdSet(SWCDataServiceHelper billHelper, Set<Long> agencyPayBillIdSet) {
        boolean isSuper = SWCPermissionServiceHelper.isSuperUser();
        if (isSuper) {
            return agencyPayBillIdSet;
        }

        QFilter billIdFilter = new QFilter("id", "in", agencyPayBillIdSet);
        DynamicObject[] agencyPayBills = billHelper.query("id,org.id,payrollgrp.id", new QFilter[]{billIdFilter});

        
        Set<Long> newAgencyPayBillIdSet = Sets.newHashSetWithExpectedSize(16);
        String permItemId = "47150e89000000ac";
        String appId = "/UHMBBGZQ65X";
        String entityNum = "hsas_agencypaybill";
        Set<Long> orgPermIdSet = null;
        // A null permission result, or a null org list inside it, leaves orgPermIdSet null, which
        // below means no org restriction.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", appId, entityNum, permItemId);
        if (permOrgs != null && permOrgs.getHasPermOrgs() != null) {
            orgPermIdSet = new HashSet<>(permOrgs.getHasPermOrgs());
        }
        Set<Long> payRollGrpIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId, entityNum, permItemId);
        for (DynamicObject agencyPayBill : agencyPayBills) {
            long Id = agencyPayBill.getLong("id");
            long orgId = agencyPayBill.getLong("org.id");
            long payrollGroupId = agencyPayBill.getLong("payrollgrp.id");
            // A null payroll group set likewise means no group restriction. Example: orgPermIdSet
            // {1, 2} and payRollGrpIds null keep a bill with org 2 and drop one with org 3.
            Boolean isPerm = (orgPermIdSet == null || orgPermIdSet.contains(orgId))
                    && (payRollGrpIds == null || payRollGrpIds.contains(payrollGroupId));
            if (isPerm) {
                newAgencyPayBillIdSet.add(Id);
            }
        }
        return newAgencyPayBillIdSet;
    }

    /**
     * Handles the close of the split confirmation. The create operation reruns only when the form
     * returns result true. Null return data, or a false or missing result, ends the flow with
     * nothing created.
     */
    private void toCreatePayBillAfterSplit(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData != null) {
            Boolean result = (Boolean) returnData.get("result");
            OperateOption option = OperateOption.create();
            option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
            if (result != null && result) {
                // A missing issplit counts as false, so isSplitCur is always set to "true" or
                // "false" on the rerun.
                Boolean issplit = (Boolean) returnData.get("issplit");
                if (issplit != null && issplit) {
                    option.setVariableValue("isSplitCur", Boolean.TRUE.toString());
                } else {
                    option.setVariableValue("isSplitCur", Boolean.FALSE.toString());
                }
                getView().invokeOperation("donothing_createagency", option);
            }
        }
    }

    /**
     * Collects the result of creating agency pay bills and shows it.
     * @param args
     */
    private void afterCreateAgency(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        Map<String, Integer> detail = calDetail(operationResult);
        // The default operation message is suppressed because the result form opened below takes
        // its place.
        operationResult.setShowMessage(false);
        String pageId = getView().getPageId();
        IAppCache appCache = AppCache.get(pageId);
        Set<String> billIdSet = appCache.get("billIdSet", Set.class);
        int billCount = 0;
        // With no cached bill id set, billCount stays 0, and showAgencyCreateResult then reports
        // failure instead of opening the form.
        if (null != billIdSet) {
            billCount = billIdSet.size();
        }
        List<Object> successDetailId = operationResult.getSuccessPkIds();
        int successCount = successDetailId.size();
        showAgencyCreateResult(billCount, successCount, detail);
    }

    /**
     * Counts the failed details per error type.
     * @param operationResult
     * @return
     */
    private Map<String, Integer> calDetail(OperationResult operationResult) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        int generateBillNum = 0;
        int notUnPayNum = 0;
        int noCashintergrationNum = 0;
        int stopPayNum = 0;
        int abandonNum = 0;
        int bankOfferNum = 0;
        int acctModifyNum = 0;
        int notBankCardNum = 0;
        Map<String, Integer> detail = new HashMap<>(16);
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String message = iOperateInfo.getMessage();
            // Each error or validation message is mapped to an error type by its text; types not
            // listed below fall into the default and are not counted.
            PaydetailCreateErrorEnum paydetailCreateError = PaydetailCreateErrorEnum.getPaydetailCreateError(message);
            switch (paydetailCreateError) {
                case GENERATE_AGENCYBILL:
                    generateBillNum ++;
                    break;
                case NOT_UNPAY:
                    notUnPayNum ++;
                    break;
                case NO_CASHINTERGRATION:
                    noCashintergrationNum ++;
                    break;
                case STOPPAY:
                    stopPayNum ++;
                    break;
                case ABANDON:
                    abandonNum ++;
                    break;
                case BANK_OFFER:
                    bankOfferNum ++;
                    break;
                case ACCT_MODIFY:
                    acctModifyNum ++;
                    break;
                case NO_BANKCARD:
                    notBankCardNum ++;
                    break;
                default:
                    break;
            }
        }
        // All eight counters are stored even when zero, so showAgencyCreateResult can read every
        // key without getting null.
        detail.put("generateBillNum", generateBillNum);
        detail.put("notUnPayNum", notUnPayNum);
        detail.put("noCashintergrationNum", noCashintergrationNum);
        detail.put("stopPayNum", stopPayNum);
        detail.put("abandonNum", abandonNum);
        detail.put("bankOfferNum", bankOfferNum);
        detail.put("acctModifyNum", acctModifyNum);
        detail.put("notBankCardNum", notBankCardNum);
        return detail;
    }


    /**
     * Counts the valid selected details by org, payroll group and currency, then either creates
     * the bills directly or asks the user to confirm the split.
     * @param coll the selected rows
     */
    private void countOrgAndCur(ListSelectedRowCollection coll) {
        String entityName = "hsas_paydetail";
        Object[] ids = coll.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", ids);
        // Each filter below matches one reason in the error text from getCreateAgencyErrorMsg, so
        // only details that could really produce a bill are counted.
        QFilter paystaeFilter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        QFilter agcPaystaeFilter = new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        QFilter casFilter = new QFilter("paysubjecthis.cashintergration", "=", "1");
        QFilter abandonFilter = new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
        QFilter stopPayFilter = new QFilter("onholdstatus", "not in", new String[]{String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())});
        QFilter detailAbandonFilter = new QFilter("abandonedstatus", "!=", Boolean.TRUE);
        // A detail passes when it has no account-modify bill (id 0) or when that bill is in status
        // "E".
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "E"));

        // Details that need a bank card must have a non-zero card id; details that don't need one
        // pass through the or branch.
        QFilter bankCardFilter = new QFilter("ismustbankcard", "=", Boolean.TRUE);
        bankCardFilter.and(new QFilter("perbankcard.id", "!=", 0L));
        bankCardFilter.or(new QFilter("ismustbankcard", "=", Boolean.FALSE));
        QFilter[] filters = new QFilter[]{filter, paystaeFilter, agcPaystaeFilter, casFilter, abandonFilter, stopPayFilter, detailAbandonFilter, modifyBillFilter, bankCardFilter};
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String org = "org";
        String grp = "payrollgroup";
        String cur = "paycurrency";
        // One plain count plus three distinct counts over the same filters tell how many orgs,
        // payroll groups and currencies the valid details span.
        int idCount = helper.count(filters);
        int orgCount = helper.count(entityName, org, filters, WithDistinctable.get());
        int grpCount = helper.count(entityName, grp, filters, WithDistinctable.get());
        int curCount = helper.count(entityName, cur, filters, WithDistinctable.get());
        // Any zero count means no selected detail passes the filters, for example five details
        // none of which is unpaid. An error is shown and nothing is rerun.
        if (idCount <= 0 || orgCount <= 0 || grpCount <= 0 || curCount <= 0){
            getView().showErrorNotification(getCreateAgencyErrorMsg());
            return;
        }
        // single receiving currency
        if (curCount == 1) {
            // One org, one payroll group and one currency need no split, so the flagged rerun
            // starts without any dialog.
            if (orgCount == 1 && grpCount == 1) {
                OperateOption option = OperateOption.create();
                option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
                getView().invokeOperation(OP_CREATEAGENCY, option);
            } else {
                // Several orgs or payroll groups with one currency get a confirmation that hides
                // the currency split choice.
                openSplitConfirm(getConfirmMsg(true, false), false);
            }

        } else {
            // several receiving currencies, with one or several orgs / payroll groups
            if (orgCount == 1 && grpCount == 1) {
                openSplitConfirm(getConfirmMsg(false, true), true);
            } else {
                openSplitConfirm(getConfirmMsg(true, true), true);
            }

        }
    }

    /**
     * Opens the modal split confirmation. isShowSplit is set false only for single-currency cases
     * and left unset otherwise. Its close goes to toCreatePayBillAfterSplit.
     */
    private void openSplitConfirm(String msg, boolean isMulCur) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencycurconfirm");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        if (!isMulCur) {
            para.setCustomParam("isShowSplit", Boolean.FALSE);
        }
        para.setCustomParam("context", msg);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_CURCONFIRM);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Picks one of three localized texts from the two flags; countOrgAndCur only calls it with
     * combinations that have a text.
     */
    private String getConfirmMsg(boolean isMulOrgOrGrp, boolean isMulCur) {
        if (isMulCur) {
            if (isMulOrgOrGrp) {
                return ResManager.loadKDString("\u68c0\u6d4b\u5230\u7b26\u5408\u6761\u4ef6\u7684\u660e\u7ec6\u4e2d\u5305\u542b\u591a\u79cd\u6536\u6b3e\u5e01\u522b\uff0c\u5e76\u4e14\uff0c\u4e0d\u540c\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u6216\u4e0d\u540c\u85aa\u8d44\u6838\u7b97\u7ec4\u7684\u53d1\u653e\u660e\u7ec6\u5c06\u4f1a\u62c6\u5206\u5230\u4e0d\u540c\u7684\u4ee3\u53d1\u5355\u4e2d\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SWCPayDetailAgencyList_8", SWC_HSAS_FORMPLUGIN, new Object[0]);
            } else {
                return ResManager.loadKDString("\u68c0\u6d4b\u5230\u7b26\u5408\u6761\u4ef6\u7684\u660e\u7ec6\u4e2d\u5305\u542b\u591a\u79cd\u6536\u6b3e\u5e01\u522b\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SWCPayDetailAgencyList_6", SWC_HSAS_FORMPLUGIN, new Object[0]);
            }
        } else {
            if (isMulOrgOrGrp) {
                return ResManager.loadKDString("\u4e0d\u540c\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u6216\u4e0d\u540c\u85aa\u8d44\u6838\u7b97\u7ec4\u7684\u53d1\u653e\u660e\u7ec6\u5c06\u4f1a\u62c6\u5206\u5230\u4e0d\u540c\u7684\u4ee3\u53d1\u5355\u4e2d\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SWCPayDetailAgencyList_7", SWC_HSAS_FORMPLUGIN, new Object[0]);
            }
        }
       return "";
    }

    /**
     * A success with no error or validation info shows a success notification for 2000 ms. Any
     * other outcome opens a result form with one fixed message instead of the individual errors.
     */
    protected void showOperationResult(OperationResult operationResult, String operateName, String title) {
        List<IOperateInfo> validateErrorList = operationResult.getAllErrorOrValidateInfo();
        if (operationResult.isSuccess() && validateErrorList.size() == 0) {
            getView().showSuccessNotification(ResManager.loadKDString("\u8bbe\u7f6e\u51fa\u7eb3\u7cfb\u7edf\u6210\u529f", "SWCPayDetailAgencyList_1", SWC_HSAS_FORMPLUGIN, new Object[0]), 2000);
        } else {
            List<String> failList = new ArrayList<>(1);
            failList.add(getModifyCasErrorMsg());
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
            this.getView().showForm(parameters);
        }
    }

    /**
     * Zero created bills shows a failure notification and clears the cache; no result form opens
     * and no close callback follows.
     */
    private void showAgencyCreateResult(int billCount, int successCount, Map<String, Integer> detail) {
        if (billCount == 0) {
            String msg = ResManager.loadKDString("\u751f\u6210\u4ee3\u53d1\u5355\u5931\u8d25", "SWCPayDetailAgencyList_9", SWC_HSAS_FORMPLUGIN, new Object[0]);
            clearCache();
            getView().showErrorNotification(msg);
            return;
        }
        IListView listView = (IListView)this.getView();
        // The total comes from the list's current selection. Example: 120 selected rows and 100
        // successes give a failCount of 20.
        int totalCount = listView.getSelectedRows().size();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agbcreateresult");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("successCount", successCount);
        para.setCustomParam("billCount", billCount);
        // failure reasons
        int failCount = totalCount - successCount;
        para.setCustomParam("failCount", failCount);
        para.setCustomParam("generateBillNum", detail.get("generateBillNum"));
        para.setCustomParam("notUnPayNum", detail.get("notUnPayNum"));
        para.setCustomParam("noCashintergrationNum", detail.get("noCashintergrationNum"));
        para.setCustomParam("stopPayNum", detail.get("stopPayNum"));
        para.setCustomParam("abandonNum", detail.get("abandonNum"));
        para.setCustomParam("bankOfferNum", detail.get("bankOfferNum"));
        para.setCustomParam("acctModifyNum", detail.get("acctModifyNum"));
        para.setCustomParam("notBankCardNum", detail.get("notBankCardNum"));
        // Its close returns to resultCloseEvent, which may open the created bills and then clears
        // the cache.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_AGBCREATERESULT);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    private String getModifyCasErrorMsg() {
        return ResManager.loadKDString("\u660e\u7ec6\u4ed8\u6b3e\u72b6\u6001\u4e0d\u4e3a\u5f85\u4ed8\u6b3e\u6216\u5df2\u751f\u6210\u4ee3\u53d1\u5355\u6216\u6240\u5c5e\u652f\u4ed8\u4e3b\u4f53\u5df2\u5bf9\u63a5\u51fa\u7eb3\u7cfb\u7edf\u6216\u672a\u9009\u62e9\u66ff\u6362\u7684\u652f\u4ed8\u4e3b\u4f53\u7248\u672c\uff0c\u8bbe\u7f6e\u51fa\u7eb3\u7cfb\u7edf\u5931\u8d25\u3002", "SWCPayDetailAgencyList_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
    }

    private String getCreateAgencyErrorMsg() {
        return ResManager.loadKDString("\u65e0\u6cd5\u751f\u6210\u4ee3\u53d1\u5355\u539f\u56e0\uff1a\u660e\u7ec6\u5df2\u751f\u6210\u4ee3\u53d1\u5355\u3001\u4ed8\u6b3e\u72b6\u6001\u4e0d\u4e3a\u5f85\u4ed8\u6b3e\u3001\u6240\u5c5e\u652f\u4ed8\u4e3b\u4f53\u7248\u672c\u672a\u8bbe\u7f6e\u5bf9\u63a5\u51fa\u7eb3\u7cfb\u7edf\u3001\u660e\u7ec6\u9700\u8981\u4f46\u672a\u7ef4\u62a4\u94f6\u884c\u5361\u3001\u505c\u7f13\u53d1\u72b6\u6001\u4e3a\u505c\u7f13\u53d1\u6216\u7ec8\u6b62\u53d1\u653e\u3001\u660e\u7ec6\u88ab\u5e9f\u5f03\u3001\u660e\u7ec6\u6b63\u5728\u8fdb\u884c\u94f6\u884c\u5361\u4fe1\u606f\u53d8\u66f4\u3002", "SWCPayDetailAgencyList_4", SWC_HSAS_FORMPLUGIN, new Object[0]);
    }

    /**
     * Removes the three page-scoped entries. It is called before a fresh batch, after the result
     * form closes, on a zero-bill failure and on page release.
     */
    private void clearCache() {
        String pageId = getView().getPageId();
        IAppCache cache = AppCache.get(pageId);
        cache.remove("paySubjectAndHisMap");
        cache.remove("seqMap");
        cache.remove("billIdSet");
    }

    @Override
    public void pageRelease(EventObject e){
        // Clears the page's AppCache entries when the page is released, so they don't outlive it.
        super.pageRelease(e);
        clearCache();
    }

    /**
     * Keeps the selected rows in the page cache and asks the user to confirm the entry limit
     * before creating agency pay bills for more than 10,000 rows.
     * @param args
     */
    private void openPromptConfirm(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        // The selection is saved because the original operation is cancelled; the close callback
        // receives no event args and reads the rows back from this cache.
        pageCache.put("listSelectedRowCollection", args.getListSelectedData());
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencyentlimconfirm");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        String format = ResManager.loadKDString("\u4ee3\u53d1\u5355\u5355\u636e\u5206\u5f55\u9650\u989d\u4e3a{0}\u3002\u82e5\u6570\u636e\u8d85\u8fc7{1}\uff0c\u5c06\u6839\u636e\u5355\u636e\u9650\u989d\u81ea\u52a8\u8fdb\u884c\u62c6\u5206\u751f\u6210\u4ee3\u53d1\u5355\uff0c\u8bf7\u77e5\u6089\u3002", "SWCPayDetailAgencyList_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Both placeholders get the same limit text, which matches the 10,000-row threshold
        // checked in beforeCreateAgency.
        String msg = MessageFormat.format(format, "10,000", "10,000");
        para.setCustomParam("msg", msg);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_ENTRYLIMITCONFIRM);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * After the user confirmed the entry limit prompt, continues with the org and currency check.
     * @param event the close event of the confirm form
     */
    private void toCountOrgAndCurAfterConfirm(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
        if (returnData != null) {
            ListSelectedRowCollection coll = null;
            IFormView view = this.getView();
            SWCPageCache pageCache = new SWCPageCache(view);
            coll = (ListSelectedRowCollection) pageCache.get("listSelectedRowCollection", ListSelectedRowCollection.class);
            Boolean result = (Boolean) returnData.get("result");
            if (result != null && result) {
                // If the stored selection is gone, the flow stops quietly with no message shown.
                if (coll == null) {
                    return;
                }
                countOrgAndCur(coll);
            }
        }
    }



}
