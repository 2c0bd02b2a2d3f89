/*
 * Shows the live progress of a result-cover import and then its outcome. A progress bar polls
 * onProgress, which reads success, fail and total counts from an app cache keyed by taskId and
 * coverType. It updates the labels and panels and reports a percentage until success plus fail
 * reaches the total. At that point a finished flag is written to the page cache, and beforeClosed
 * uses it to decide whether to reopen the background task view. Closing always releases the
 * payroll task for the import operation.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 计算结果/分段结果覆盖引入进度插件
 */
public class CalResultCoverImportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static Log log = LogFactory.getLog(CalResultCoverImportingPlugin.class);
    private static final String KEY_BTN_ERRORDETAIL = "errordetail";
    private static final String KEY_BTN_VIEWLOG = "viewlog";
    private static final String LABEL_SUCCESSCOUNT = "success";
    private static final String LABEL_TOTALCOUNT = "total";
    private static final String LABEL_FAILCOUNT = "fail";
    private static final String LABEL_PROCESS = "process";
    private static final String LABEL_TITLE = "title";
    private static final String KEY_BTN_BG = "btn_bg";



    @Override
    public void initialize() {
        addClickListeners(KEY_BTN_ERRORDETAIL, KEY_BTN_VIEWLOG, KEY_BTN_BG);

        ProgressBar importProgress = this.getControl("progressbarap");
        importProgress.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        int progress = progressEvent.getProgress();
        log.info("onProgress:{}", progress);
        // A progress of 100 means an earlier poll already reached completion, so the log area and
        // background button are hidden and polling stops. Otherwise the event progress is replaced
        // by the value computed from the cache.
        if (100 == progress) {
            this.getView().setVisible(false, "logid", KEY_BTN_BG);
            bar.stop();
        } else {
            progress = updateProgressAndRetLabel(this.getView());
            progressEvent.setProgress(progress);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        ProgressBar importProgress = this.getControl("progressbarap");
        importProgress.start();
        this.getView().getParentView().getPageCache().put("invokeOperation", "true");
        // Result panels, error detail and the acknowledge button stay hidden until
        // updateProgressAndRetLabel sees the import finish.
        this.getView().setVisible(false, "flexpanelap", "flexpanelap2", KEY_BTN_ERRORDETAIL,"btn_know");
        IFormView view = this.getView();
        Label total = view.getControl(LABEL_TOTALCOUNT);
        Label title = view.getControl(LABEL_TITLE);
        title.setText(ResManager.loadKDString("引入进度", "CalResultCoverImportingPlugin_7", "swc-hsas-formplugin", new Object[0]));
        FormShowParameter params = this.getView().getFormShowParameter();
        // Shows the expected total from the custom parameter before the first poll has read any
        // counts from the cache.
        int totalCnt = (Integer)params.getCustomParam("total");
        total.setText(totalCnt + "");
    }

    @Override
    public void click(EventObject evt) {
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae")) {
            getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“引入”权限，请联系管理员。", "HSASCalTableImportLogPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String controlKey = ((Control) evt.getSource()).getKey();
        Long taskId = getTaskId();
        if (KEY_BTN_ERRORDETAIL.equals(controlKey)) {
            // The error file path is read from the app cache under calResultCover_<taskId>. Until
            // the path appears, a tip is shown instead of a download.
            final ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
            String errFilePath = (String)appCache.get("importErrorFilePath", String.class);
            if (StringUtils.isNotBlank(errFilePath)) {
                this.getView().download(errFilePath);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("失败详情文件正在生成中，请稍后再试；若长时间没有，请联系管理员。", "CalResultCoverImportingPlugin_4", "swc-hsas-formplugin", new Object[0]));
            }

        } else if (KEY_BTN_BG.equals(controlKey)) {
            // Moving the import to the background opens the background task view if an id was
            // cached. It then refreshes the counts once and closes the dialog.
            final ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", taskId));
            String bgTaskId = (String) bgAppCache.get("bgTaskId", String.class);
            if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            }
            updateProgressAndRetLabel(this.getView());
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // finished is "1" only after updateProgressAndRetLabel saw success plus fail equal the
        // total. An unfinished import is handed to the background task view.
        String finished = this.getView().getPageCache().get("finished");
        Long taskId = this.getTaskId();
        if (!SWCStringUtils.equals("1", finished)) {
            final ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", taskId));
            String bgTaskId = (String) bgAppCache.get("bgTaskId", String.class);
            if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            }
        }
        // Runs on every close, whether the import finished or not, for this payroll task and the
        // import operation key.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_IMPORT.getOperationKey());
    }

    private int updateProgressAndRetLabel(final IFormView view) {
        Label success = view.getControl(LABEL_SUCCESSCOUNT);
        Label total = view.getControl(LABEL_TOTALCOUNT);
        Label fail = view.getControl(LABEL_FAILCOUNT);
        Label process = view.getControl(LABEL_PROCESS);
        Label title = view.getControl(LABEL_TITLE);
        Long taskId = getTaskId();
        String cacheKey;
        // The cache key pattern follows coverType: "2" reads resultcoverimport_<taskId>, and any
        // other value reads prorationcoverimport_<taskId>.
        if (SWCStringUtils.equals("2", getCoverType())) {
            cacheKey = "resultcoverimport_%s";
        } else {
            cacheKey = "prorationcoverimport_%s";
        }
        Map<String, Integer> progressMap = CalResultCoverHelper.getImportProgressMap(taskId, cacheKey);

        log.info("progressMap:{}", progressMap.toString());

        Integer totalCnt = progressMap.get("totalcount");
        Integer successCnt = progressMap.get("successcount");
        Integer failCnt = progressMap.get("failcount");
        success.setText(successCnt + "");
        total.setText(totalCnt + "");
        fail.setText(failCnt + "");

        int percentage;
        // Completion means success plus fail equals the total. A total of 0 with no processed rows
        // also counts as finished.
        if (totalCnt == successCnt + failCnt) { //成功+失败=总数 ，则任务结束
            // There are three end states. If all rows failed, flexpanelap2 is shown with error
            // detail. If some rows failed, flexpanelap is shown with error detail. If none failed,
            // only flexpanelap is shown.
            if (failCnt>0) {
                if(totalCnt.equals(failCnt)) {
                    view.setVisible(false, "flexpanelap", "flexpanelap3", KEY_BTN_BG);
                    view.setVisible(true, "flexpanelap2",KEY_BTN_ERRORDETAIL);
                }else
                {
                    view.setVisible(false, "flexpanelap2", "flexpanelap3", KEY_BTN_BG);
                    view.setVisible(true, "flexpanelap",KEY_BTN_ERRORDETAIL);
                }

            } else {
                view.setVisible(true,  "flexpanelap");
                view.setVisible(false, "flexpanelap2","flexpanelap3", KEY_BTN_BG,KEY_BTN_ERRORDETAIL);
            }
            percentage = 100;
            view.setVisible(true,"btn_know");
            title.setText(ResManager.loadKDString("引入结果", "CalResultCoverImportingPlugin_8", "swc-hsas-formplugin", new Object[0]));
            // This flag makes beforeClosed skip reopening the background task view.
            view.getPageCache().put("finished", "1");
        } else {
            title.setText(ResManager.loadKDString("引入进度", "CalResultCoverImportingPlugin_7", "swc-hsas-formplugin", new Object[0]));
            view.setVisible(false,"btn_know");
            // The processed share is truncated to two decimals before scaling. For example, 3
            // successes and 4 failures of 9 gives 7/9 = 0.77, so the result is 77.
            percentage = new BigDecimal(String.valueOf(successCnt + failCnt))
                    .divide(new BigDecimal(String.valueOf(totalCnt)), 2, RoundingMode.DOWN).multiply(new BigDecimal("100")).intValue();
        }
        process.setText(percentage+"");
        // The same percentage is pushed to the floating progress for this task, so both views show
        // the same value.
        CalResultCoverHelper.updateImportFloatingProcess(percentage,taskId);
        return percentage;
    }

    private Long getTaskId() {
        FormShowParameter params = this.getView().getFormShowParameter();
        Long taskId = (Long)params.getCustomParam("taskId");
        return taskId;
    }


    private String getCoverType() {
        FormShowParameter params = this.getView().getFormShowParameter();
        String coverType = (String)params.getCustomParam("coverType");
        return coverType;
    }

}
