/*
 * Drives a progress dialog for one stage of an import-task guide, chosen by the "progressType"
 * custom parameter ("3", "4", "5", "6" or "22"). afterBindData shows the total count and the start
 * text, then starts the bar, whose onProgress callback reads success and fail counts from an app
 * cache keyed per stage by verifyId or importTaskId and refreshes the labels, percentage and
 * status texts. The stop operation writes a cancel flag into the cache for that stage, updates
 * task or record status for some stages, and puts "false" under the page-cache key
 * "cachekey_startpropgress". The next progress tick reads that key and switches the dialog to its
 * stopped state. The minimize operation opens the background-task view and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>导入数据引导进度界面
 */
public class DataCheckProgressPlugin extends AbstractListPlugin implements ProgresssListener {
    /**
     * Used only by stopDataCheck, to log the failure before rolling back.
     */
    private static final Log logger = LogFactory.getLog(DataCheckProgressPlugin.class);

    //可以计算进度的控件key
    public static final String CHECKPROGRESS = "checkprogress";

    /**
     * Operation keys that afterDoOperation compares against to tell a stop request from a minimize
     * request.
     */
    public static final String DONOTHING_STOP = "donothing_stop";
    public static final String DONOTHING_MINSIZE = "donothing_minsize";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar checkProgressBar = (ProgressBar) this.getControl(CHECKPROGRESS);
        // Registering here is what routes the bar's ticks to onProgress; without it the counts and
        // texts would never refresh.
        checkProgressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏底部取消按钮
        this.getView().setVisible(false, new String[]{"btncancel"});
        // 获取计算进度唯一标识
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // progressType must be present, because every switch on it would throw
        // NullPointerException for a null String.
        String progressType = (String)parameter.getCustomParam("progressType");
        Integer totalCount = (Integer) parameter.getCustomParam("totalCount");
        // 设置总数
        Label totalLable = (Label) this.getControl("totallable");
        // The total comes from the caller's custom parameter, not from the cache, and also serves
        // as the denominator for the percentage.
        String totalText = MessageFormat.format(ResManager.loadKDString("记录总数：{0}条", "DataCheckProgressPlugin_0",
            "swc-hsas-formplugin", new Object[0]), totalCount);
        totalLable.setText(totalText);
        // 2 初始化任务进度描述
        Html opDescription = (Html) this.getControl("opdescription");
        // 初始化文案信息
        StringBuilder opDesc = new StringBuilder();
        opDesc.append("<div><span style='font-size:12px'>");
        opDesc.append(getStartOpDescription(progressType));
        opDesc.append("</span></div>");
        opDescription.setConent(opDesc.toString());
        // 启动进度条
        ProgressBar checkProgressBar = (ProgressBar) this.getControl(CHECKPROGRESS);
        // Starting the bar begins the onProgress callbacks that poll the cache.
        checkProgressBar.start();
    }

    /**
     * Maps the stage code to its "running" text. The three description helpers share the same
     * codes, and an unknown code yields an empty string.
     */
    private String getStartOpDescription(String progressType) {
        String msg = "";
        switch (progressType) {
            case "4":
                msg = ResManager.loadKDString("数据执行校验中...", "DataCheckProgressPlugin_1",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "3":
                msg = ResManager.loadKDString("数据预处理中...", "DataCheckProgressPlugin_5",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "5":
                msg = ResManager.loadKDString("数据写入中...", "DataCheckProgressPlugin_12",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "6":
                msg = ResManager.loadKDString("数据反写中...", "DataCheckProgressPlugin_13",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "22":
                msg = ResManager.loadKDString("数据引入中...", "DataCheckProgressPlugin_14",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Same stage codes as getStartOpDescription, giving the text shown once a stop was requested.
     */
    private String getStopOpDescription(String progressType) {
        String msg = "";
        switch (progressType) {
            case "4":
                msg = ResManager.loadKDString("本次执行校验已终止。", "DataCheckProgressPlugin_3",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "3":
                msg = ResManager.loadKDString("本次数据预处理已终止", "DataCheckProgressPlugin_6",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "5":
                msg = ResManager.loadKDString("本次数据写入已终止", "DataCheckProgressPlugin_8",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "6":
                msg = ResManager.loadKDString("本次数据反写入已终止", "DataCheckProgressPlugin_9",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "22":
                msg = ResManager.loadKDString("数据引入已终止", "DataCheckProgressPlugin_15",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Picks a pattern whose {0} is filled with the elapsed-time text. For an unknown code the
     * empty pattern formats to an empty string.
     */
    private String getEndOpDescription(String progressType, String timeMsg) {
        String msg = "";
        switch (progressType) {
            case "4":
                msg = ResManager.loadKDString("本次执行校验已完成，共耗时{0}。", "DataCheckProgressPlugin_2",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "3":
                msg = ResManager.loadKDString("本次数据预处理已完成，共耗时{0}。", "DataCheckProgressPlugin_7",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "5":
                msg = ResManager.loadKDString("本次数据写入已完成，共耗时{0}。", "DataCheckProgressPlugin_10",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "6":
                msg = ResManager.loadKDString("本次数据反写入已完成，共耗时{0}。", "DataCheckProgressPlugin_11",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            case "22":
                msg = ResManager.loadKDString("本次引入已完成，共耗时{0}。", "DataCheckProgressPlugin_16",
                    "swc-hsas-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        msg = MessageFormat.format(msg, timeMsg);
        return msg;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        Control control = (Control) evt.getSource();
        // Only the checkprogress bar is handled; ticks from any other control are ignored.
        String progressKey = control.getKey();
        // 数据执行校验
        if (CHECKPROGRESS.equals(progressKey)) {
            queryAndSetCheckProgress(evt);
        }

    }

    /**
     *
     * 查询并且设置校验进度
     *
     * @param evt
     */
    private void queryAndSetCheckProgress(ProgressEvent evt) {
        // Null until a stop is requested; afterDoOperation sets it to "false", which the end of
        // this method tests.
        String startProgress = (String) this.getPageCache().get("cachekey_startpropgress");
        // 获取计算进度唯一标识
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String startTime = (String) parameter.getCustomParam("startTime");
        String progressType = (String)parameter.getCustomParam("progressType");
        Integer totalCount = (Integer) parameter.getCustomParam("totalCount");
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        Long importTask = (Long) parameter.getCustomParam("importTaskId");

        // 计算时间
        Label calConsumeTimeLabel = (Label) this.getView().getControl("calconsumetime");
        Date time = null;
        try {
            // If the start time cannot be parsed, it falls back to now, so the elapsed time shown
            // is about zero.
            time = SWCDateTimeUtils.parseDate(startTime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            time = new Date();
        }

        // 获取已经消耗的时间
        String timeMsg = SWCDateTimeUtils.getConsumeTime(time);
        calConsumeTimeLabel.setText(timeMsg);
        // 获取计算进度
        Map<String, Integer> dataProgressMap = null;

        // The cache key must match the one the stop helpers write to. Stages 4, 3 and 22 key on
        // verifyId. Stages 5 and 6 key on importTaskId through MessageFormat, which applies locale
        // number grouping to the Long, so stopDataWriteIn builds its keys the same way.
        switch (progressType) {
            case "4":
                dataProgressMap = getProgressData(String.format("dataCheck_progress_%s", verifyRecord));
                break;
            case "3":
                dataProgressMap = getProgressData(String.format("datapredeal_cache_%s", verifyRecord));
                break;
            case "5":
                dataProgressMap = getProgressData(MessageFormat.format("dataWriteIn_progress_{0}", importTask));
                break;
            case "6":
                dataProgressMap = getProgressData(MessageFormat.format("dataUnWriteIn_progress_{0}", importTask));
                break;
            case "22":
                dataProgressMap = getProgressData(String.format("import_cache_%s", verifyRecord));
                break;
            default:
                // For an unknown stage the empty map leaves both counts at 0.
                dataProgressMap = new HashMap<>(0);
                break;
        }

        Integer succCount = 0;
        Integer failCount = 0;

        if (dataProgressMap != null) {
            // getProgressData never returns null and always fills both entries, so these null
            // checks only matter for the empty map of the default case.
            succCount = dataProgressMap.get("successCount") == null ? Integer.valueOf(0) : dataProgressMap.get("successCount");
            failCount = dataProgressMap.get("failCount") == null ? Integer.valueOf(0) : dataProgressMap.get("failCount");
        }
        Label checkSuccLabel = (Label) this.getView().getControl("checksucccount");
        Label checkFailLabel = (Label) this.getView().getControl("checkfailcount");
        Label checkPendingLabel = (Label) this.getView().getControl("checktodocount");
        Html calhtml = (Html) this.getView().getControl("htmlap_checkstatus");

        // 已处理数
        BigDecimal caledCount = new BigDecimal(succCount.toString()).add(
            new BigDecimal(failCount.toString()));
        // Done is success plus fail. Pending, computed next, is the total minus done: with total
        // 100, success 60 and fail 5, done is 65 and pending is 35.
        BigDecimal checkCount = new BigDecimal(totalCount.toString());

        //待执行校验数
        BigDecimal pendingCount = checkCount.subtract(caledCount);
        // 刷新记录数
        checkSuccLabel.setText(succCount.toString());
        checkFailLabel.setText(failCount.toString());
        // All three count labels are rewritten on every tick from the latest cache values.
        checkPendingLabel.setText(pendingCount.toString());

        //设置进度
        Integer progress = setProgress(evt, checkCount, caledCount, calhtml);

        // 描述文案
        Html opDescription = (Html) this.getControl("opdescription");

        // 完成后显示取消按钮
        if (progress.intValue() == 100) {
            // Completion branch, reached only when calProgress returns exactly 100. It shows the
            // close button, hides stop and minimize, and writes the green end text with the
            // elapsed time.
            this.getView().setVisible(true, new String[]{"btncancel"});
            // 隐藏终止和最小化按钮
            this.getView().setVisible(false, new String[]{"stopop", "minsize"});
            //描述颜色换成绿色完成
            StringBuilder opDesc = new StringBuilder();
            opDesc.append("<div><span style='font-size:12px;color:#5fbf00'>");
            opDesc.append(getEndOpDescription(progressType, timeMsg));
            opDesc.append("</span></div>");
            opDescription.setConent(opDesc.toString());

            // For stage 22 with at least one failure, control passes to the result form and this
            // dialog closes.
            if ("22".equals(progressType) && failCount > 0) {
                openImportingView(succCount.toString(), failCount.toString(), verifyRecord);
            }
        }
        // 数据执行已经终止
        if (SWCStringUtils.equals(startProgress, "false")) {
            // This check runs after the completion branch, so a stop flag overwrites the
            // completion texts in the same tick. Stopping the bar ends further progress updates.
            ProgressBar checkProgressBar = (ProgressBar) this.getControl(CHECKPROGRESS);
            checkProgressBar.stop();
            // 3 进度文案
            this.getView().setVisible(Boolean.FALSE, new String[]{"stopop", "minsize"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btncancel"});

            StringBuilder calText = new StringBuilder();
            // Replaces the status markup that setProgress just wrote with the grey "terminated"
            // text.
            calText.append("<div><span style='font-size:12px;color:#b2b2b2'>");
            calText.append(ResManager.loadKDString("已终止", "CalProgressPlugin_4",
                "swc-hsas-formplugin", new Object[0]));
            calText.append("</span></div>");
            calhtml.setConent(calText.toString());

            // 已经终止-描述颜色换成 1 终止原因 字体颜色 #f90d58（红色）
            StringBuilder opDesc = new StringBuilder();
            // The red stop text for the stage replaces the running or end description.
            opDesc.append("<div><span style='font-size:12px;color:#f90d58'>");
            opDesc.append(getStopOpDescription(progressType));
            opDesc.append("</span></div>");
            opDescription.setConent(opDesc.toString());
        }
    }

    /**
     * Opens the modal result form with the counts as strings, the verifyId as cacheKey and the
     * importTaskId passed through, then closes this dialog.
     */
    private void openImportingView(String successCount, String failCount, String cacheKey) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taskguideimportret");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("importTaskId", this.getView().getFormShowParameter().getCustomParam("importTaskId"));
        formShowParameter.setCustomParam("successCout", successCount);
        formShowParameter.setCustomParam("failCout", failCount);
        formShowParameter.setCustomParam("cacheKey", cacheKey);
        // The form is shown from the parent view because this view closes on the next line.
        this.getView().getParentView().showForm(formShowParameter);
        this.getView().close();
    }

    /**
     * 获取进度缓存
     *
     * @param key 缓存的key
     * @return 进度缓存
     */
    private Map<String, Integer> getProgressData(String key) {
        // Reads both counts from the app cache under the given key, turning missing values into 0.
        // It always returns a fresh two-entry map.
        ISWCAppCache appCache = SWCAppCache.get(key);
        Integer succCount = (Integer) appCache.get("successCount", Integer.class);
        if (succCount == null) {
            succCount = 0;
        }
        Integer failCount = (Integer) appCache.get("failCount", Integer.class);
        if (failCount == null) {
            failCount = 0;
        }
        Map<String, Integer> dataProgressMap = new HashMap<>(2);
        dataProgressMap.put("successCount", succCount);
        dataProgressMap.put("failCount", failCount);
        return dataProgressMap;
    }

    /**
     * 设置进度
     *
     * @param evt
     * @param calCount
     * @param caledCount
     * @param html
     * @return
     */
    private Integer setProgress(ProgressEvent evt, BigDecimal calCount,
                                BigDecimal caledCount, Html html) {
        // 3 进度文案
        StringBuilder calText = null;
        // The percentage picks the status text: 0 or less is "not started" (blue), 100 or more is
        // "completed" (green), and anything else is "in progress" (blue).
        Integer calProgressPercent = calProgress(caledCount, calCount);
        if (calProgressPercent.intValue() <= 0) {
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#007fff'>");
            calText.append(ResManager.loadKDString("未开始", "CalProgressPlugin_0",
                "swc-hsas-formplugin", new Object[0]));
        } else if (calProgressPercent.intValue() >= 100) {
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#5fbf00'>");
            calText.append(ResManager.loadKDString("已完成", "CalProgressPlugin_2",
                "swc-hsas-formplugin", new Object[0]));
        } else {
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#007fff'>");
            calText.append(ResManager.loadKDString("进行中", "CalProgressPlugin_3",
                "swc-hsas-formplugin", new Object[0]));
        }
        calText.append("</span></div>");

        // 6 设置和刷新
        evt.setProgress(calProgressPercent);
        // The bar and the status Html get the same markup, and the percentage is returned for the
        // caller's completion check.
        evt.setText(calText.toString());
        html.setConent(calText.toString());
        return calProgressPercent;
    }

    /**
     * 等比例计算进度，取整
     *
     * @param caledCount 已经计算数量
     * @param calCount   总计算数量
     * @return 百分比
     */
    private int calProgress(BigDecimal caledCount, BigDecimal calCount) {
        // 全部完成的情况
        if (caledCount.compareTo(calCount) == 0) {
            // Equal counts return 100 before any division, which also covers a total of 0 with
            // nothing done. A zero total with some work counted would reach divide and throw
            // ArithmeticException.
            return 100;
        }
        // 没有一个完成的情况
        if (BigDecimal.ZERO.compareTo(caledCount) == 0) {
            // With a nonzero total and nothing done yet, the result is 0.
            return 0;
        }
        // The ratio is rounded to two decimals, half up, then scaled. For 2 done of 3, 0.666
        // becomes 0.67, then 67.00, then 67; intValue drops the fraction.
        BigDecimal progress = caledCount.divide(calCount, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
        //完成百分比为100但和计划数不一致的话，返回99%
        if (progress.intValue() == 100 && caledCount.compareTo(calCount) != 0) {
            // Rounding can reach 100 early. For 199 of 200, 0.995 rounds to 1.00, giving 100, so
            // 99 is returned until the counts are truly equal.
            return 99;
        }
        return progress.intValue();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The page-cache flag is set first so the next tick shows the stopped state. The
        // stage-specific cancel follows, and stages 3 and 4 share stopDataCheck.
        if (DONOTHING_STOP.equals(args.getOperateKey())) {
            // 1 触发终止进度
            this.getPageCache().put("cachekey_startpropgress", "false");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String progressType = (String)parameter.getCustomParam("progressType");
            switch (progressType) {
                case "4":
                    stopDataCheck();
                    break;
                case "3"://数据预处理终止
                    stopDataCheck();
                    break;
                case "5"://数据写入终止
                    stopDataWriteIn(false);
                    break;
                case "6"://数据反写入终止
                    stopDataWriteIn(true);
                    break;
                case "22": //数据引入终止
                    stopImport();
                    break;
                default:
                    break;
            }
        } else if (DONOTHING_MINSIZE.equals(args.getOperateKey())) {
            //关闭执行校验页面，后台继续执行，开启后台任务界面
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String verifyRecord = (String) parameter.getCustomParam("verifyId");
            // The background task id is stored in a cache keyed by verifyId. The background view
            // opens only when an id is found, but the dialog closes either way.
            ISWCAppCache bgAppCache = SWCAppCache.get(String.format("bggroud_taskid_%s", verifyRecord));
            String bgTaskId = (String) bgAppCache.get("bgTaskId", String.class);
            if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            }
            this.getView().close();
        }
    }

    /**
     * Sets "isCancel_<verifyId>" inside the same import_cache_<verifyId> cache that stage 22
     * progress reads. No task or record status is changed here.
     */
    private void stopImport() {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        String msg = ResManager.loadKDString("终止成功", "DataCheckProgressPlugin_4",
            "swc-hsas-formplugin", new Object[0]);

        String key = String.format("import_cache_%s", verifyRecord);
        ISWCAppCache appCache = SWCAppCache.get(key);
        appCache.put(String.format("isCancel_%s", verifyRecord), Boolean.TRUE);
        this.getView().showSuccessNotification(msg);
    }

    /**
     * 数据写入终止
     * @param isUnWirteIn
     */
    private void stopDataWriteIn(boolean isUnWirteIn) {
        // Chooses the reverse-write or write cache by the flag, using the same MessageFormat key
        // form as queryAndSetCheckProgress. It sets a plain "isCancel" entry, then updates the
        // import task status to "1", with no transaction around these steps.
        String key;
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long importTaskId = (Long) parameter.getCustomParam("importTaskId");
        String msg = ResManager.loadKDString("终止成功", "DataCheckProgressPlugin_4",
            "swc-hsas-formplugin", new Object[0]);

        // 2 在进度缓存中设置取消标识
        if (isUnWirteIn) {
            key = MessageFormat.format("dataUnWriteIn_progress_{0}", importTaskId);
        } else {
            key = MessageFormat.format("dataWriteIn_progress_{0}", importTaskId);
        }
        ISWCAppCache appCache = SWCAppCache.get(key);
        appCache.put("isCancel", Boolean.TRUE);
        // 3 更新导入任务的状态
        ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
        // The success message appears only if the status update did not throw.
        this.getView().showSuccessNotification(msg);
    }

    /**
     * 完成校验记录和数据执行校验的进度终止，在进度缓存中设置取消标识
     * <p>
     */
    private void stopDataCheck() {
        // 1 获取计算进度唯一标识
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String verifyRecord = (String) parameter.getCustomParam("verifyId");
        // verifyId is a numeric string. A non-numeric value throws NumberFormatException before
        // the transaction is opened.
        Long verifyRecordId = Long.valueOf(verifyRecord);
        Long importTaskId = (Long) parameter.getCustomParam("importTaskId");
        String msg = ResManager.loadKDString("终止成功", "DataCheckProgressPlugin_4",
            "swc-hsas-formplugin", new Object[0]);
        // A new transaction wraps the cache flag, the import task status and the verify record
        // update. Any exception marks it for rollback and is rethrown as KDBizException, and the
        // finally block always closes the handle.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 2 在进度缓存中设置取消标识
            String key = String.format("dataCheck_progress_%s", verifyRecordId);
            ISWCAppCache appCache = SWCAppCache.get(key);
            // The flag name carries the record id as a suffix, unlike the plain "isCancel" used
            // for write-in stages.
            appCache.put(String.format("isCancel_%s", verifyRecordId), Boolean.TRUE);

            // 3 更新导入任务的状态
            ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");

            // 4 更新检验记录的状态
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
            // If the query yields no record, the resulting NullPointerException is caught like any
            // other failure and rolls the transaction back.
            DynamicObject verify = helper.queryOne(verifyRecordId);
            // Status "3" is written together with the current user and time as modifier and modify
            // time.
            verify.set("status", "3");
            verify.set("modifier", RequestContext.get().getCurrUserId());
            verify.set("modifytime", new Date());
            helper.updateOne(verify);
        } catch (Exception e) {
            logger.error("stopDataCheck error,", e);
            txHandle.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            txHandle.close();
        }
        // Reached only when the transaction closed without an exception, so a failed stop shows
        // the business error instead of this notification.
        this.getView().showSuccessNotification(msg);
    }

}
