/*
 * Handles the "assignbankcard" operation on the pay detail list, which fills in bank cards that
 * the selected pay details still lack. After a permission check, the eligible details are wrapped
 * as DTOs and sorted into two lists kept in one AssignBankCardType. Details marked as manually
 * modified, or whose pay rule has changed since it was referenced, go to the manual list; the rest
 * go to the rule-matching list. MatchBankCardByRuleService then works on that object, the counts
 * are reported, and a modal form is opened for the manual list when it is not empty. When that
 * form closes, the callback identified by "hsas_assignbankcard" refreshes the list and reports the
 * success and failure counts the form returned.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.assignbankcard.AssignBankCardDTO;
import kd.swc.hsas.business.assignbankcard.AssignBankCardHelper;
import kd.swc.hsas.business.assignbankcard.AssignBankCardType;
import kd.swc.hsas.business.assignbankcard.MatchBankCardByRuleService;
import kd.swc.hsas.common.constants.AssignBankCardConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

/**
 * 补充银行卡操作
 */
public class AssignBankCardList extends SWCDataBaseList implements AssignBankCardConstants {

    /**
     * Only the "assignbankcard" key is handled here; every other operation falls through to the
     * default branch and runs normally after the base class has seen it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "assignbankcard":
                // The whole flow runs before the operation is cancelled, so only this plugin's
                // handling takes effect and the platform's own processing of the key never runs.
                assignBankCard();
                //由插件自行处理，取消原操作
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * 补充银行卡
     */
    private void assignBankCard() {
        //判断当前人是否有 “发放明细-补充银行卡” 权限
        long userId = RequestContext.get().getCurrUserId();
        // Checks the current user's permission on the hsas_paydetail object using the two fixed
        // identifiers shown, before any data is read.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                "/UHMBBGZQ65X", "hsas_paydetail", "2GIBYCJDRF+T");
        if (!permFlag) {
            // 提示：您没有业务对象[发放明细表]的[补充银行卡]操作的功能权限。
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "您没有业务对象[发放明细表]的[补充银行卡]操作的功能权限。", "AssignBankCardList_1",
                    "swc-hsas-formplugin", new Object[0]));
            // Returning here leaves the list untouched: nothing is queried, logged or opened.
            return;
        }

        //查出选中发放明细中可补充银行卡的数据
        List<AssignBankCardDTO> assignBankCardDTOLists = findPayDetailAbleToAssign();
        // An empty list means the helper found no selected detail that meets the eligibility
        // conditions, so no classification or matching is attempted.
        if (assignBankCardDTOLists.size() == 0) {
            // 提示：补充银行卡失败。发放明细需有权限且同时满足以下条件：①需要但未维护银行卡；②停缓发状态=为空/解；③银行卡变更状态=为空/审批不通过；④是否废弃=否。
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "补充银行卡失败。发放明细需有权限且同时满足以下条件：①需要但未维护银行卡；②停缓发状态=为空/解；"
                            + "③银行卡变更状态=为空/审批不通过；④是否废弃=否。",
                    "AssignBankCardList_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 根据是否手工修改及计发规则是否变更，将明细区分为需手工指定和按规则匹配两类
        AssignBankCardType assignBankCardType = classifyDetailByManualOrNot(assignBankCardDTOLists);

        //对按规则匹配的明细按规则匹配银行卡
        MatchBankCardByRuleService matchBankCardByRuleService = new MatchBankCardByRuleService(assignBankCardType);
        // The service's return value replaces the local reference, so the count and the manual
        // form below work from the result after rule matching rather than from the first
        // classification.
        assignBankCardType = matchBankCardByRuleService.matchBankCardByRule();

        //统计结果并判断是否需要打开手工指定页面，无需手工指定的明细时不打开
        boolean needOpen = countPayDetailMatchOrManualAssign(assignBankCardType);

        //打开手工指定银行卡页面
        if (needOpen) {
            openAssignBankCardF7(assignBankCardType);
        }
    }

    /**
     * 查出选中发放明细中可补充银行卡的数据
     *
     * @return assignBankCardDTOLists
     */
    private List<AssignBankCardDTO> findPayDetailAbleToAssign() {
        ListSelectedRowCollection selectedRows = getSelectedRows();

        //获取选中的发放明细
        Object[] payDetailIds = selectedRows.getPrimaryKeyValues();
        // Each primary key goes through String.valueOf and then Long.parseLong, so keys held as
        // any numeric type or numeric string become Long; a key that is not numeric throws
        // NumberFormatException.
        List<Long> payDetailIdList = Arrays.stream(payDetailIds)
                .map(payDetailId -> Long.parseLong(String.valueOf(payDetailId)))
                .collect(Collectors.toList());

        //查出可补充银行卡的发放明细
        DynamicObject[] paydetailResults = AssignBankCardHelper.findDetailAbleToAssign(payDetailIdList);

        // 将发放明细包装为dto
        List<DynamicObject> paydetailResultsList = Arrays.asList(paydetailResults);
        // The capacity of 10 is only a starting size; the list grows to hold one DTO per returned
        // row.
        List<AssignBankCardDTO> assignBankCardDTOLists = Lists.newArrayListWithCapacity(10);
        // Each DTO at this point carries only the pay detail row, in the order returned by the
        // helper; the pay rule is added later during classification.
        paydetailResultsList.forEach(paydetailResult -> {
            AssignBankCardDTO assignBankCardDTO = new AssignBankCardDTO();
            assignBankCardDTO.setPayDetail(paydetailResult);
            assignBankCardDTOLists.add(assignBankCardDTO);
        });

        return assignBankCardDTOLists;
    }

    /**
     * 根据“是否手工修改”及计发规则是否变更将明细分类加入assignBankCardType
     */
    private AssignBankCardType classifyDetailByManualOrNot(List<AssignBankCardDTO> assignBankCardDTOLists) {
        AssignBankCardType assignBankCardType = new AssignBankCardType();

        //根据“是否手工修改”将明细分类
        List<AssignBankCardDTO> notManualDTOList = Lists.newArrayListWithCapacity(10);
        // Rule history ids are collected from every non-manual detail so that their current
        // versions can be found with one batch query instead of one query per detail.
        List<Long> ruleHisIds = Lists.newArrayListWithCapacity(10);
        // Holds the boid of each queried history version; it becomes the id filter of the second
        // query.
        ArrayList<Long> boIds = Lists.newArrayListWithCapacity(10);
        for (AssignBankCardDTO assignBankCardDTO : assignBankCardDTOLists) {
            DynamicObject paydetail = assignBankCardDTO.getPayDetail();
            //“是否手工修改”为是，需手工指定
            Boolean isManually = paydetail.getBoolean("paysettinghis.ismanuallymodify");
            if (isManually) {
                assignBankCardType.addDetailNeedManuallyAssign(assignBankCardDTO);
            } else {
                //“是否手工修改”为否，记下发薪设置历史数据引用的计发规则id，用于下一步查当前版本
                Long paySettingRuleHisID = paydetail.getLong("paysettinghis.payrule.id");
                // The same rule history id may be added more than once when several details share
                // a rule; the "in" filter still returns one row per id.
                ruleHisIds.add(paySettingRuleHisID);
                //非手工维护的发放明细dto暂存，之后再分类
                notManualDTOList.add(assignBankCardDTO);
            }
        }
        //查出计发规则历史版本对应的当前版本boid
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        // First query: for each referenced history version, read its boid, the id that the second
        // query looks up as a current version.
        QFilter boidFilter = new QFilter("id", "in", ruleHisIds);
        DynamicObject[] currentVersionQuerys = ruleHelper.query("id,boid",
                new QFilter[] {boidFilter});

        //map:<历史版本id，当前版本boId>
        HashMap<Long, Long> ruleHisCurrentMap =
                Maps.newHashMapWithExpectedSize(16);
        // Builds history id to boid, for example 101 maps to 200 when history version 101 belongs
        // to current rule 200.
        Arrays.stream(currentVersionQuerys).forEach(currentVersionQuery -> {
            Long Id = currentVersionQuery.getLong("id");
            Long boId = currentVersionQuery.getLong("boid");
            boIds.add(boId);
            ruleHisCurrentMap.put(Id, boId);});

        //通过当前版本boId查出已审核且启用的计发规则
        QFilter sourceFilter = new QFilter("id", "in", boIds);
        // Only rows with status "C" and enable "1" are returned, so a current rule that fails
        // either test has no entry in the maps below and its details fall to the manual list.
        sourceFilter.and(new QFilter("status", "=", "C"));
        sourceFilter.and(new QFilter("enable", "=", "1"));
        String payCfgSelectProperties =
                SWCHisBaseDataHelper.getSelectProperties("hsas_payaccountcfg");

        DynamicObject[] sourceQuerys = ruleHelper.query(payCfgSelectProperties, new QFilter[] {sourceFilter});

        //当前版本id与其来源版本id、规则数据的映射
        HashMap<Long, Long> currentSourceMap =
                Maps.newHashMapWithExpectedSize(16);
        HashMap<Long, DynamicObject> currentQueryMap =
                Maps.newHashMapWithExpectedSize(16);
        // Keys both maps by current version id: one gives the version it was derived from
        // (sourcevid), the other the full rule row handed to the DTO.
        Arrays.stream(sourceQuerys).forEach(sourceQuery -> {
            Long sourceVId = sourceQuery.getLong("sourcevid");
            Long Id = sourceQuery.getLong("id");
            currentSourceMap.put(Id, sourceVId);
            currentQueryMap.put(Id, sourceQuery);
        });

        //引用的历史版本即当前版本的来源版本时按规则匹配，否则需手工指定
        notManualDTOList.forEach(notManualDTO -> {

            DynamicObject paydetail1 = notManualDTO.getPayDetail();
            Long ruleHisId = paydetail1.getLong("paysettinghis.payrule.id");
            Long ruleCurrentId = ruleHisCurrentMap.get(ruleHisId);
            Long sourcevid = currentSourceMap.get(ruleCurrentId);

            // Example: the detail references history 101, which maps to current 200; if 200 has
            // sourcevid 101, the rule has not changed and the detail is matched by rule; if
            // sourcevid is 105, or 200 was filtered out and the lookup gives null, the detail
            // needs manual assignment.
            if (ruleHisId != null && ruleHisId.equals(sourcevid)) {
                // The rule row is kept on the DTO so that rule matching can use it without another
                // query.
                DynamicObject sourceQuery = currentQueryMap.get(ruleCurrentId);
                //规则未变更，将规则数据放入dto
                notManualDTO.setPayRule(sourceQuery);
                assignBankCardType.addDetailCardMatchByRule(notManualDTO);
            } else {
                assignBankCardType.addDetailNeedManuallyAssign(notManualDTO);
            }
        });

        return assignBankCardType;
    }

    /**
     * 统计按规则匹配和需手工指定的明细，提示结果并返回是否需要打开手工指定页面
     */
    private boolean countPayDetailMatchOrManualAssign(AssignBankCardType assignBankCardType) {
        //按规则匹配银行卡的明细
        List<AssignBankCardDTO> detailCardMatchByRule = assignBankCardType.getDetailCardMatchByRule();
        //需手动指定银行卡的明细
        List<AssignBankCardDTO> detailNeedManuallyAssign = assignBankCardType.getDetailNeedManuallyAssign();
        //按规则匹配银行卡的明细数量
        int matchCount = detailCardMatchByRule.size();
        //需手动指定银行卡的明细数量
        int manualCount = detailNeedManuallyAssign.size();
        // 明细总数
        int total = matchCount + manualCount;

        // Three outcomes: no manual details (refresh, success message with the matched count, log,
        // no form); some of each (tip with the total, manual and matched counts, log, open the
        // form); and only manual details (tip with the total and manual counts, open the form).
        if (manualCount == 0) {
            // 提示语参数：处理记录数。
            // 1.全部按规则匹配   --不打开弹窗
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(
                    MessageFormat.format(ResManager.loadKDString("共{0}条发放明细补充银行卡成功。",
                            "AssignBankCardList_2", "swc-hsas-formplugin",
                            new Object[0]), matchCount),
                    5000);
            SWCLogServiceHelper.addLog(this.getView(),
                    ResManager.loadKDString("补充银行卡", "AssignBankCardList_11", "swc-hsas-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("按规则匹配银行卡成功。", "AssignBankCardList_8",
                            "swc-hsas-formplugin", new Object[0]));
            // Returning false stops assignBankCard from opening the manual form.
            return false;
        } else if (matchCount != 0) {// 提示语参数：发放明细总数、需手工指定数、成功数。
            // 2.部分明细按规则匹配   --再打开手工指定页面
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString(
                    "共{0}条发放明细符合条件，{1}条需手工指定，{2}条已按规则重新匹配银行卡，其余已为您自动排除。",
                    "AssignBankCardList_3", "swc-hsas-formplugin",
                    new Object[0]), total, manualCount, matchCount), 5000);
            SWCLogServiceHelper.addLog(this.getView(),
                    ResManager.loadKDString("补充银行卡", "AssignBankCardList_11", "swc-hsas-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("按规则匹配银行卡成功。", "AssignBankCardList_8",
                            "swc-hsas-formplugin", new Object[0]));
            // Example: 3 matched and 2 manual give a tip with total 5, 2 manual and 3 matched, and
            // the form then opens for the 2.
            return true;
        } else {
            // 3.全部需手工指定  --直接打开手工指定页面
            // 提示语参数：发放明细总数、需手工指定数。
            // 提示：共{0}条发放明细符合条件，{1}条需手工指定，其余已为您自动排除。
            this.getView().showTipNotification(
                    MessageFormat.format(ResManager.loadKDString(
                            "共{0}条发放明细符合条件，{1}条需手工指定，其余已为您自动排除。",
                            "AssignBankCardList_8", "swc-hsas-formplugin", new Object[0]), total, manualCount), 5000);
            // No log is written in this branch because nothing was matched by rule; the
            // form-opening log follows in openAssignBankCardF7.
            return true;
        }
    }

    /**
     * 打开手工指定银行卡页面
     */
    private void openAssignBankCardF7(AssignBankCardType assignBankCardType) {

        // Only details in the manual list are passed on; details already matched by rule are not
        // sent to the form.
        List<AssignBankCardDTO> detailNeedManuallyAssign = assignBankCardType.getDetailNeedManuallyAssign();
        //传递给手工指定页面的参数
        List<Long> payDetailIds = Lists.newArrayListWithExpectedSize(10);// 发放明细ids
        Map<Long, Long> payDetailSalaryFileMap =
                Maps.newHashMapWithExpectedSize(16);// 发放明细id和对应薪资档案id（有些可能不存在）

        // A detail without a salary file history still has its id in payDetailIds but gets no
        // entry in the map, so the opened form must allow the id to be absent there.
        detailNeedManuallyAssign.forEach(assignBankCardDTO -> {
            Long payDetailId = assignBankCardDTO.getPayDetail().getLong("id");
            payDetailIds.add(payDetailId);
            DynamicObject salaryFile = assignBankCardDTO.getPayDetail().getDynamicObject("salaryfilehis");
            if (salaryFile != null) {
                Long salaryFileId = salaryFile.getLong("id");
                payDetailSalaryFileMap.put(payDetailId, salaryFileId);
            }
        });
        //自定义参数
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
        // These two keys are the custom parameter names through which the opened form reads the
        // detail ids and the salary file map.
        customParams.put("payDetailIds", payDetailIds);
        customParams.put("payDetailSalaryFileMap", payDetailSalaryFileMap);

        FormShowParameter assignBankCardShowParameter = new FormShowParameter();
        assignBankCardShowParameter.setFormId("hsas_assignbankcard");
        // The form opens as a modal window, so the list waits for it to close and the result
        // arrives through closedCallBack.
        assignBankCardShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "hsas_assignbankcard" must match the case in closedCallBack, or the result
        // of the form is ignored.
        assignBankCardShowParameter
                .setCloseCallBack(new CloseCallBack(this, "hsas_assignbankcard"));
        assignBankCardShowParameter.setCustomParams(customParams);
        this.getView().showForm(assignBankCardShowParameter);
        // This log is written as soon as the form has been requested, whatever the user later does
        // in it.
        SWCLogServiceHelper.addLog(this.getView(),
                ResManager.loadKDString("补充银行卡", "AssignBankCardList_11",
                        "swc-hsas-formplugin", new Object[0]),
                ResManager.loadKDString("指定银行卡页面打开成功。", "AssignBankCardList_7",
                        "swc-hsas-formplugin", new Object[0]));
    }

    /**
     * Only the callback with the action id set in openAssignBankCardF7 is handled; other callbacks
     * go only to the base class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_assignbankcard":
                showNotificationAndRefresh(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新列表并提示手工指定结果
     */
    private void showNotificationAndRefresh(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // The refresh runs before the return data is checked, so the list reloads even when the
        // form closed without returning anything.
        this.getView().invokeOperation("refresh");
        // A null or empty map is taken as no result, so no message or log is produced.
        if (returnData == null || returnData.size() == 0){
            return;
        }
        // 处理返回信息
        int successNum = (int)returnData.get("successNum");
        // Both counts are read from the map and cast to int, so the form must return the keys
        // "successNum" and "failNum" as Integer values.
        int failNum = (int)returnData.get("failNum");
        // 提示语参数：处理记录数。
        if (failNum == 0) {
            // 提示：共{0}条发放明细补充银行卡成功。
            this.getView().showSuccessNotification(MessageFormat.format(ResManager.loadKDString("共{0}条发放明细补充银行卡成功。",
                    "AssignBankCardList_4", "swc-hsas-formplugin", new Object[0]), successNum),
                    5000);
            // Logged only when no detail failed; any failure takes the other branch, which shows a
            // tip with both counts instead of a success message.
            SWCLogServiceHelper.addLog(this.getView(),
                    ResManager.loadKDString("指定银行卡", "AssignBankCardList_6",
                            "swc-hsas-formplugin", new Object[0]),
                    ResManager.loadKDString("手动指定银行卡成功。", "AssignBankCardList_9",
                            "swc-hsas-formplugin", new Object[0]));
            // Returning here keeps the failure message and the failure log out of the all-success
            // case.
            return;
        } else {// 提示语参数：成功数、失败数。
            // 提示：共{0}条发放明细补充银行卡成功，{1}条失败。发放明细需有权限且同时满足以下条件：①需要但未维护银行卡；②停缓发状态=为空/解；
            // ③账户变更状态=为空/审批不通过；④是否废弃=否。
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString(
                    "共{0}条发放明细补充银行卡成功，{1}条失败。发放明细需有权限且同时满足以下条件：①需要但未维护银行卡；②停缓发状态=为空/解；"
                            + "③账户变更状态=为空/审批不通过；④是否废弃=否。",
                    "AssignBankCardList_5", "swc-hsas-formplugin", new Object[0]), successNum, failNum),
                    5000);
            // One log entry covers both partial and total failure; the counts appear only in the
            // tip shown above.
            SWCLogServiceHelper.addLog(this.getView(),
                    ResManager.loadKDString("指定银行卡", "AssignBankCardList_6", "swc-hsas-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("手动指定银行卡部分或全部失败。", "AssignBankCardList_10",
                            "swc-hsas-formplugin", new Object[0]));
        }
    }
}
