/*
 * Shows the outcome of a batch operation on payroll calculation tasks, using a task context that
 * arrives as a JSON custom parameter and is deserialized again in each handler. Before data
 * binding it fills an entry grid with per-task counts read from the SWC_PAYROLL_TASK app cache. It
 * then writes two HTML summaries and a plain-text log entry, sets button visibility from the
 * operation type and the success total, and lists failure and skip reasons. The view-approval
 * button opens an approval bill list in the parent view, using parameters stored in the parent's
 * page cache. On close it removes the per-task failure keys from the cache and returns the context
 * JSON to the parent.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

public class CalOperationResultPlugin extends AbstractFormPlugin {

    /**
     * Column keys of the entry grid, in the same order that createEntry adds fields and row
     * values.
     */
    private static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";
    private static final String CAL_TABLE_COUNT = "caltablecount";
    /**
     * RESULT_HTML0 holds the task-count summary and RESULT_HTML1 holds the success and fail line;
     * both are written in buildResultMessage.
     */
    private static final String RESULT_HTML0 = "resulthtml0";
    private static final String RESULT_HTML1 = "resulthtml1";
    private static final String SUCCESS_COUNT = "successcount";
    private static final String FAIL_COUNT = "failcount";
    /**
     * Receives the numbered failure and skip reasons built in buildFailMessage.
     */
    private static final String FAIL_HTML = "failhtml";
    /**
     * CLOSE, SHOW_APPROVAL and BUTTON_AP are the controls whose visibility setVisible switches.
     */
    private static final String CLOSE = "close";
    private static final String SHOW_APPROVAL = "showapproval";
    private static final String DONOTHING_SHOW_APPROVAL = "donothing_showapproval"; // 查看审批单
    private static final String BUTTON_AP = "buttonap";
    private static final String DONOTHING_CREAT_EAGENCY = "donothing_createagency";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The context carries the trace id, the valid and invalid task lists, the operation type,
        // the start time and the skip reasons that the methods below read.
        CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        // createEntry also renders both summaries and sets the buttons, so all of that happens
        // before binding.
        createEntry(calPayRollTaskContext);
        String traceId = calPayRollTaskContext.getTraceId();
        buildFailMessage(calPayRollTaskContext, traceId);
        // Called after createEntry and buildFailMessage, which both read per-task data from the
        // SWC_PAYROLL_TASK app cache.
        CalPayRollTaskCalHelper.clearProcessCache(calPayRollTaskContext);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only DONOTHING_SHOW_APPROVAL is handled; any other operation key passes through without
        // extra work.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(DONOTHING_SHOW_APPROVAL, operateKey)) { // 查看审批单（点击按钮打开列表页面）
            jumpApproveBillDetail();
        }
    }

    /**
     * 跳转查看审批单
     */
    private void jumpApproveBillDetail() {
        // The approval parameters are read from the parent's page cache, not this form's, as a
        // JSON map of strings.
        IFormView parentView = this.getView().getParentView();
        IPageCache pageCache = parentView.getPageCache();
        String createApproveBillParams = pageCache.get("createApproveBillParams");
        Map<String, String> operationParams = JSON.parseObject(createApproveBillParams, new TypeReference<Map<String, String>>() {
        });
        // If the parent cache has no such entry the parse yields null, and the method returns
        // without opening anything or closing this view.
        if (operationParams == null) {
            return;
        }
        // The app cache is chosen by the pageId stored in the parameters, which is a different
        // cache from SWC_PAYROLL_TASK.
        ISWCAppCache appCache = SWCAppCache.get(operationParams.get("pageId"));
        CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // The list is sized by the number of valid tasks, but only one bill number is added. It is
        // read under taskId plus "approveBillNo"; for example, taskId "T1" gives the key
        // "T1approveBillNo".
        List<String> approveBillNos = new ArrayList<>(validDatas.size());
        approveBillNos.add(appCache.get(operationParams.get("taskId") + "approveBillNo", String.class));
        ListShowParameter parameter = new ListShowParameter();
        // 列表编号
        parameter.setBillFormId("hsas_approvebill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置列表过滤条件
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        parameter.setListFilterParameter(listFilterParameter);
        parameter.setCustomParam("defaultApproveBillNo", approveBillNos);
        // The form is shown on the parent, and sendFormAction pushes the parent's pending action,
        // because this dialog is the view that is handling the request.
        parentView.showForm(parameter);
        this.getView().sendFormAction(parentView);
        this.getView().close();
        // Cleared only after the bill number has been read and the list has been shown.
        appCache.clear();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The context is deserialized from the custom parameter again, because no copy is kept in
        // a field.
        CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"), CalPayRollTaskContext.class);
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        String traceId = calPayRollTaskContext.getTraceId();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        for (CalPayRollTask validData : validDatas) {
            // Same key format as buildFailMessage, traceId + '_' + task id + "opfail"; for
            // example, trace "abc" and task 7 give "abc_7opfail".
            String key = traceId + '_' + validData.getCalPayRollTaskId() + "opfail";
            appCache.remove(key);
        }
        // The parent receives the context as JSON through returnDataToParent.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(calPayRollTaskContext));
    }

    /**
     * 单据体信息
     *
     * @param calPayRollTaskContext 校验后的相关信息
     */
    private void createEntry(CalPayRollTaskContext calPayRollTaskContext) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        String traceId = calPayRollTaskContext.getTraceId();
        // Four columns are declared in order, and each addRow call below must supply its values in
        // that same order.
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 薪酬核算任务
        tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME);
        // 核算人数
        tableValueSetter.addField(CAL_TABLE_COUNT);
        // 成功
        tableValueSetter.addField(SUCCESS_COUNT);
        // 失败
        tableValueSetter.addField(FAIL_COUNT);
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // 按任务编号降序排序
        validDatas = validDatas.stream()
                .sorted((a, b) -> b.getNumber().compareTo(a.getNumber()))
                .collect(Collectors.toList());
        int sumCount = 0;
        int sumSuccessCount = 0;
        int sumFailCount = 0;
        for (CalPayRollTask calPayRollTask : validDatas) {
            // The key joins "process", the trace id and the task id with no separator; trace "abc"
            // and task 7 give "processabc7".
            HashMap<String, Integer> map = appCache.get("process" + traceId + calPayRollTask.getCalPayRollTaskId(), HashMap.class);
            // Tasks with no cache entry get no row and add nothing to any total.
            if (null != map) {
                // The record total uses the task's own person count, so it need not equal success
                // plus fail.
                sumCount += calPayRollTask.getCountCalPersons();
                // Both "successCount" and "failCount" must be present, because they are unboxed
                // into int.
                sumSuccessCount += map.get("successCount");
                sumFailCount += map.get("failCount");
                tableValueSetter.addRow(calPayRollTask.getName(), calPayRollTask.getCountCalPersons(), map.get("successCount"), map.get("failCount"));
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);


        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        // The summed counts feed the summary text, and the success total alone decides which
        // buttons are shown.
        buildResultMessage(calPayRollTaskContext, sumCount, sumSuccessCount, sumFailCount, calPersonOperationEnum);
        setVisible(calPersonOperationEnum, sumSuccessCount);
    }

    /**
     * 转换提示信息
     *
     * @param calPayRollTaskContext  薪酬核算任务信息
     * @param sumCount               核算记录总数
     * @param sumSuccessCount        成功条数
     * @param sumFailCount           失败条数
     * @param calPersonOperationEnum 操作类型
     */
    private void buildResultMessage(CalPayRollTaskContext calPayRollTaskContext, int sumCount,
                                    int sumSuccessCount, int sumFailCount, CalPersonOperationEnum calPersonOperationEnum) {
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // The total task count is valid plus invalid; for example, 3 valid and 2 invalid tasks
        // read "5 tasks" with "2 skipped".
        int countValidDatas = validDatas.size();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        int countInvalidDatas = invalidDatas.size();
        Html calHtml0 = this.getControl(RESULT_HTML0);
        Html calHtml1 = this.getControl(RESULT_HTML1);
        String operationName = calPersonOperationEnum.getOperationName();
        String calHtml0Str = "";
        // For create-approve the first summary stays an empty string, so RESULT_HTML0 is set to
        // blank content.
        if (!CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
            String consumeTimeLabel = ResManager.loadKDString("处理耗时", "CalOperationResultPlugin_4", "swc-hsas-formplugin", new Object[]{});
            calHtml0Str = "<span style='font-size:14px;'>"
                    + "<span style='font-size:14px;color:#666666'>" + MessageFormat.format(ResManager.loadKDString("本次{0}任务总数 {1} 个", "CalOperationResultPlugin_2", "swc-hsas-formplugin", new Object[]{}),
                    operationName, countValidDatas + countInvalidDatas) + '，'
                    + "</span>"
                    + "<span style='font-size:14px;color:#666666'>" + MessageFormat.format(ResManager.loadKDString("不符合{0}条件的 {1} 个，已跳过{2}。", "CalOperationResultPlugin_3", "swc-hsas-formplugin", new Object[]{}),
                    operationName, countInvalidDatas, operationName) + consumeTimeLabel +
                    SWCDateTimeUtils.getConsumeTime(calPayRollTaskContext.getStartTime()) + '。' + "</span>";
        }
        calHtml0.setConent(calHtml0Str);
        // The "successful tasks" figure is the size of the valid list, so it includes tasks that
        // had no cache entry in createEntry.
        String calHtml1ResultStr = "<span style='font-size:14px;'>"
                + "<span style='font-size:14px;color:#212121'>" + MessageFormat.format(ResManager.loadKDString("成功处理 {0} 个任务，共 {1} 条核算记录", "CalOperationResultPlugin_5", "swc-hsas-formplugin", new Object[]{}), countValidDatas, sumCount) + '，';
        String unitText = ResManager.loadKDString("条", "CalOperationResultPlugin_8", "swc-hsas-formplugin", new Object[]{});
        String successMsgText = ResManager.loadKDString("核算记录生成审批单成功 ", "CalOperationResultPlugin_9", "swc-hsas-formplugin", new Object[]{});
        String failMsgText = ResManager.loadKDString("核算记录生成审批单失败 ", "CalOperationResultPlugin_10", "swc-hsas-formplugin", new Object[]{});
        // Create-approve reports counts of records that produced approval bills; every other
        // operation uses the operation name with generic success and fail words.
        if (CalPersonOperationEnum.OP_CREATEAPPROVE == calPersonOperationEnum) {
            calHtml1ResultStr = calHtml1ResultStr
                    + "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>"
                    + "<span style='font-size:14px;color:#212121'>" + unitText + ' ' + "</span>"
                    + "<span style='font-size:14px;color:#212121'>" + successMsgText + "</span>" + '，'
                    + "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>"
                    + "<span style='font-size:14px;color:#212121'>" + unitText + ' ' + failMsgText + '。'
                    + "</span></span>";
        } else {
            Lang lang = Lang.get();
            String successText = ResManager.loadKDString("成功", "CalOperationResultPlugin_6", "swc-hsas-formplugin", new Object[]{});
            String failText = ResManager.loadKDString("失败", "CalOperationResultPlugin_7", "swc-hsas-formplugin", new Object[]{});
            calHtml1ResultStr = calHtml1ResultStr
                    + "</span>" + "<span style='font-size:14px;color:#212121'>" + operationName;
            // Outside simplified and traditional Chinese a space separates the operation name from
            // the success word, because the Chinese text is joined without spaces.
            if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
                calHtml1ResultStr = calHtml1ResultStr + ' ';
            }
            calHtml1ResultStr = calHtml1ResultStr + successText + "</span>"
                    + "<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>"
                    + "<span style='font-size:14px;color:#212121'>" + unitText + '，' + "</span>"
                    + "<span style='font-size:14px;color:#212121'>" + operationName;
            // The same language check applies before the fail word.
            if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
                calHtml1ResultStr = calHtml1ResultStr + ' ';
            }
            calHtml1ResultStr = calHtml1ResultStr + failText + "</span>"
                    + "<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>"
                    + "<span style='font-size:14px;color:#212121'>" + unitText + '。' + "</span>" + "</span>";
        }
        // Strips every tag to make a plain-text log message; "<span style='x'>5</span>" becomes
        // "5".
        String msg = calHtml1ResultStr.replaceAll("</?[^>]+>", "");
        // The log entry is recorded against the parent view under the operation name.
        SWCLogServiceHelper.addLog(this.getView().getParentView(), operationName, msg);

        calHtml1.setConent(calHtml1ResultStr);
    }

    /**
     * 控制界面按钮
     *
     * @param calPersonOperationEnum 操作类型
     * @param sumSuccessCount        成功条数
     */
    private void setVisible(CalPersonOperationEnum calPersonOperationEnum, int sumSuccessCount) {
        // For create-pay, zero successes show only BUTTON_AP; otherwise only CLOSE is shown.
        // SHOW_APPROVAL stays hidden in both cases.
        if (CalPersonOperationEnum.OP_CREATEPAY.equals(calPersonOperationEnum)) {
            if (sumSuccessCount <= 0) {
                this.getView().setVisible(Boolean.TRUE, BUTTON_AP);
                this.getView().setVisible(Boolean.FALSE, CLOSE, SHOW_APPROVAL);
            } else {
                this.getView().setVisible(Boolean.TRUE, CLOSE);
                this.getView().setVisible(Boolean.FALSE, SHOW_APPROVAL, BUTTON_AP);
            }
        }
        else if (CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
            // For create-approve, at least one success shows both CLOSE and SHOW_APPROVAL and
            // hides BUTTON_AP.
            if (sumSuccessCount <= 0) {
                this.getView().setVisible(Boolean.TRUE, BUTTON_AP);
                this.getView().setVisible(Boolean.FALSE, CLOSE, SHOW_APPROVAL);
            } else {
                this.getView().setVisible(Boolean.TRUE, CLOSE, SHOW_APPROVAL);
                this.getView().setVisible(Boolean.FALSE, BUTTON_AP);
            }
        } else {
            // For any other operation CLOSE and SHOW_APPROVAL are hidden, and BUTTON_AP keeps its
            // existing state.
            this.getView().setVisible(Boolean.FALSE, CLOSE, SHOW_APPROVAL);
        }
    }

    /**
     * 获取失败记录
     *
     * @param calPayRollTaskContext calPayRollTaskContext
     * @param traceId               traceId
     */
    private void buildFailMessage(CalPayRollTaskContext calPayRollTaskContext, String traceId) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // A set merges identical reasons from different tasks, so each reason is listed once, in
        // the set's iteration order.
        HashSet<String> errorInfoSum = new HashSet<>(16);
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        for (CalPayRollTask validData : validDatas) {
            String key = traceId + '_' + validData.getCalPayRollTaskId() + "opfail";
            // Tasks with no failure entry under the key are skipped.
            HashSet<String> errorInfos = appCache.get(key, HashSet.class);
            if (null != errorInfos) {
                errorInfoSum.addAll(errorInfos);
            }
        }
        Html validateFailHtml = this.getControl(FAIL_HTML);
        StringBuilder desc = new StringBuilder();
        String startDiv;
        String endDiv;
        // The failure heading is added only when at least one reason was collected, and each item
        // follows it as its own block.
        if (errorInfoSum.size() > 0) {
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'>"
                    + "<span style='font-size:14px'>";
            endDiv = "</span></div>";
            desc
                    .append(startDiv)
                    .append(ResManager.loadKDString("失败原因：", "CalOperationResultPlugin_0", "swc-hsas-formplugin", new Object[]{}))
                    .append(endDiv);
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'>"
                    + "<span style='font-size:14px;color:#666666'>";
            int i = 1;
            for (String errorInfo : errorInfoSum) {
                desc.append(startDiv)
                        .append(String.format("（%s）", i++))
                        .append(errorInfo)
                        .append(endDiv);
            }
        }
        // Skip reasons come from the context rather than the cache, and their numbering restarts
        // at 1 under a separate heading.
        Set<String> validateCauseOfFailure = calPayRollTaskContext.getValidateCauseOfFailure();
        if (validateCauseOfFailure.size() > 0) {
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'>"
                    + "<span style='font-size:14px'>";
            endDiv = "</span></div>";
            desc
                    .append(startDiv)
                    .append(ResManager.loadKDString("跳过原因：", "CalOperationResultPlugin_1", "swc-hsas-formplugin", new Object[]{}))
                    .append(endDiv);
            startDiv = "<div style='margin-left:15px;margin-bottom:10px;'>"
                    + "<span style='font-size:14px;color:#666666'>";
            int i = 1;
            for (String validateMessage : validateCauseOfFailure) {
                desc.append(startDiv)
                        .append(String.format("（%s）", i++))
                        .append(validateMessage)
                        .append(endDiv);
            }
        }
        // FAIL_HTML is written only when some reason was appended; with no reasons the control is
        // left untouched.
        if (SWCStringUtils.isNotEmpty(desc.toString())) {
            validateFailHtml.setConent(desc.toString());
        }
    }
}
