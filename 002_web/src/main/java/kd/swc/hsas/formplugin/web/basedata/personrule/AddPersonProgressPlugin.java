/*
 * Shows and polls the progress of adding calculation persons to a payroll task. The taskId custom
 * parameter keys a CalPersonAddProgressInfo in the "hsas" app cache. afterBindData draws a first
 * snapshot and starts the progress bar. Each onProgress tick then re-reads the cache and redraws
 * counts, percentage and elapsed time. Once status is 2 or the percentage hits 100, stopProgress
 * swaps the running panels for the completion panels. On close, an unfinished run is handed to a
 * background task, while a finished one refreshes the calling lists, deletes any scheduled job and
 * releases the task's add-person operation.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class AddPersonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(AddPersonProgressPlugin.class);
    private static final String ADDPROGRESSBARAP = "addprogressbarap"; // 添加人员进度条
    private static final String KEY_BTNMIN = "btn_min";
    private static final String KEY_OK = "btn_ok";
    private static final String KEY_ONADDAP = "onaddap";
    private static final String KEY_AFTERADDAP = "afteraddap"; // 添加完成
    private static final String KEY_FAILDETAILHYPER = "faildetailhyper"; // 添加失败详情
    private static final String KEY_VIEW_CALPERSONLIST = "view_calpersonlist";

    // 添加完成前
    private static final String KEY_SHOWADDCOUNTAP = "showaddcountap";
    private static final String KEY_ADDAP = "addap";
    private static final String KEY_NOPERSONAP = "nopersonap"; // 无可添加人员

    @Override
    public void registerListener(EventObject e) {
        // Only the fail-detail hyperlink and the view-list control raise clicks; click handles
        // both by opening a list on the parent view and then closing this form.
        this.addClickListeners(KEY_FAILDETAILHYPER, KEY_VIEW_CALPERSONLIST);
    }

    @Override
    public void initialize() {
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        // The listener is attached here so each tick of this bar reaches onProgress; nothing else
        // drives the periodic refresh.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The OK button stays hidden until stopProgress shows it, and the bar starts polling from
        // this point.
        this.getView().setVisible(Boolean.FALSE, KEY_OK);
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.start();
        // AfterAp 只有添加完成后才可见
        this.getView().setVisible(Boolean.FALSE, KEY_AFTERADDAP, KEY_VIEW_CALPERSONLIST, KEY_FAILDETAILHYPER, KEY_SHOWADDCOUNTAP, KEY_NOPERSONAP);
        this.getView().setVisible(Boolean.TRUE, KEY_ONADDAP, KEY_ADDAP);
        // 自动执行进入该界面是不可见的内容
        Boolean isAuto = (Boolean) this.getView().getFormShowParameter().getCustomParam("isAuto");
        // isAuto is a nullable Boolean: only an explicit true hides the two count panels, and an
        // absent value is treated as a manual run.
        if (isAuto != null && isAuto) {
            this.getView().setVisible(Boolean.FALSE, "addcountap", "addinfoap");
        }
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        // The cache key is built from taskId, so task 42 reads "cache_addperson_key_42"; polling
        // and beforeClosed use the same key. The first draw passes a null event, so the percent is
        // written straight onto the bar.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
        this.setValueToProgressPage(null, progress);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Ticks from any other progress control are ignored.
        if (StringUtils.equals(progressKey, ADDPROGRESSBARAP)) {
            this.queryAndSetAddProgressDetails(progressEvent);
        }
    }

    /**
     * queryAndSetAddProgressDetails.
     * 
     * @param progressEvent
     */
    private void queryAndSetAddProgressDetails(ProgressEvent progressEvent) {
        // 获取taskId并获取缓存的progressinfo对象
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
        // A missing cache entry ends polling without redrawing, so the last drawn values stay on
        // screen.
        if (progress == null) {
            // 未查询到缓存
            this.stopProgress();
            return;
        }
        int status = progress.getStatus();
        this.setValueToProgressPage(progressEvent, progress);
        // Status 2 is treated as finished and stops polling even when the percentage worked out
        // from the counts is below 100.
        if (status == 2) {
            // 执行完毕
            this.stopProgress();
        }
    }

    /**
     * stopProgress.
     */
    private void stopProgress() {
        // Switches to the finished layout: the minimize button is hidden, OK is shown, the bar
        // stops, the completion panel replaces the running and remaining panels, and the time
        // label is retitled.
        this.getView().setVisible(Boolean.FALSE, KEY_BTNMIN);
        this.getView().setVisible(Boolean.TRUE, KEY_OK);
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.stop();
        this.getView().setVisible(Boolean.TRUE, KEY_AFTERADDAP);
        this.getView().setVisible(Boolean.FALSE, KEY_ONADDAP);
        this.getView().setVisible(Boolean.FALSE, "remainap");
        this.setLabelText("consumetimetitle", ResManager.loadKDString("耗时", "AddPersonProgressPlugin_3", "swc-hsas-formplugin", new Object[0]));
        Boolean isAuto = (Boolean) this.getView().getFormShowParameter().getCustomParam("isAuto");
        // Automatic runs also reveal the link to the calculation list and the count panel, both
        // hidden in afterBindData.
        if (isAuto != null && isAuto) {
            this.getView().setVisible(Boolean.TRUE, KEY_VIEW_CALPERSONLIST, KEY_SHOWADDCOUNTAP);
        }
    }

    /**
     * setValueToProgressPage.
     * 
     * @param progress
     */
    private void setValueToProgressPage(ProgressEvent progressEvent, CalPersonAddProgressInfo progress) {
        int total = progress.getTotal(); // 待添加总数
        int finishCount = progress.getFinish();
        // Worked example: finish 7 and total 9 give 7/9, cut down to two decimals as 0.77, then
        // times 100 gives 77. Because it rounds down, 100 appears only once finish reaches total.
        // With a total of 0 there is no division: the value is 100 if status is 2 and stays 0
        // otherwise.
        int percentage = 0;
        // 待添加总数大于0时，正常获取，否则执行完毕时设置为100%
        if (total > 0) {
            // 显示百分比：finish/total*100
            percentage = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
        } else if (progress.getStatus() == 2) {
            percentage = 100;
        }

        // During polling the percent is returned through the event; the initial draw has no event
        // and sets the bar directly.
        if (progressEvent != null) {
            progressEvent.setProgress(percentage);
        } else {
            ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
            progressBar.setPercent(percentage);
        }
        // 待添加人数为0时，"添加"面板不可见，显示无可添加人员标签
        if (percentage == 100 && progress.getTotal() == 0) {
            this.getView().setVisible(Boolean.FALSE, KEY_ADDAP);
            this.getView().setVisible(Boolean.TRUE, KEY_NOPERSONAP);
        }
        // Reaching 100 ends the run even before status is 2; the fail-detail link shows only when
        // at least one person failed.
        if (percentage == 100) {
            this.stopProgress();
            this.getView().setVisible(progress.getFail() > 0, KEY_FAILDETAILHYPER);
        }
        this.setLabelText("totalcount", String.valueOf(total));
        this.setLabelText("progress", String.valueOf(percentage) + "%");
        this.setLabelText("successcount", String.valueOf(progress.getSuccess()));
        this.setLabelText("successcountshow", String.valueOf(progress.getSuccess()));
        this.setLabelText("failcount", String.valueOf(progress.getFail()));
        this.setLabelText("remaincount", String.valueOf(progress.getRemain()));

        // Both elapsed-time labels measure from the cached start to now, so they keep growing on
        // each tick until polling stops.
        this.setLabelText("addconsumetime", this.getCostTime(progress.getStartDate()));
        this.setLabelText("consumetime", this.getCostTime(progress.getStartDate()));

    }

    /**
     * setLabelText.
     * 
     * @param key
     * @param value
     */
    private void setLabelText(String key, String value) {
        // Label texts are pushed to the client as the "text" property of the named control,
        // bypassing the data model.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(key, "text", value);
    }

    /**
     * Before view closed
     * 
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
        String schTaskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
        // With no cache entry, the form closes without any further action.
        if (progress != null) {
            int status = progress.getStatus();
            // An unfinished, unscheduled run is handed to a background task so it stays tracked
            // after the form closes. The return skips the refresh and release steps. An unfinished
            // run that has a sch_taskid matches no branch, so nothing happens on close.
            if (status != 2 && SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))) {
                // 非定时任务且未执行完毕时，创建后台任务
                this.openProgressBall(taskId, name);
                return;
            }
            // 清理定时任务
            if (status == 2 && !SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))) {
                // The scheduled job's info arrives as JSON in "jobFormInfo" and is rebuilt so the
                // finished job sch_taskid can be deleted.
                String str = (String) this.getView().getFormShowParameter().getCustomParam("jobFormInfo");
                JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(str, JobFormInfo.class);
                TaskClientProxy.delTask(jobFormInfo, schTaskId, null);
            }
            if (status == 2) {
                // 刷新查询结果
                IFormView parentView = this.getView().getParentView();
                // 根据父页面id获取视图
                String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
                // An explicit parentPageId takes precedence over the view's own parent.
                if (SWCStringUtils.isNotEmpty(parentPageId)) {
                    parentView = this.getView().getView(parentPageId);
                }
                // The parent is refreshed if it is a list, and so is the parent's parent. Each
                // refresh is followed by sendFormAction for that view.
                if (parentView instanceof IListView) {
                    ((IListView) parentView).refresh();
                    this.getView().sendFormAction(parentView);
                }

                if (null != parentView) {
                    IFormView grandFatherView = parentView.getParentView();
                    if (grandFatherView instanceof IListView) {
                        ((IListView) grandFatherView).refresh();
                        this.getView().sendFormAction(grandFatherView);
                    }
                }

                // This runs last and only for finished runs: it releases the payroll task for the
                // add-person operation key.
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            }
        }

    }

    private void openProgressBall(Long taskId, String name) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean isAuto = (Boolean) formShowParameter.getCustomParam("isAuto");
        Boolean isExc = (Boolean) formShowParameter.getCustomParam("isExc");
        // The title depends on the flags. isExc is checked last, so it wins over isAuto when both
        // are true.
        String ballName = String.format(ResManager.loadKDString("添加核算人员_%s", "AddPersonProgressPlugin_2", "swc-hsas-formplugin", new Object[0]), name);
        if (isAuto != null && isAuto) {
            ballName = String.format(ResManager.loadKDString("自动添加核算人员_%s", "AddPersonProgressPlugin_4", "swc-hsas-formplugin", new Object[0]), name);
        }
        if (isExc != null && isExc) {
            ballName = String.format(ResManager.loadKDString("添加例外人员_%s", "AddPersonProgressPlugin_5", "swc-hsas-formplugin", new Object[0]), name);
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("taskId", taskId);
        // 创建后台任务
        IFormView mainView = this.getView().getMainView();
        // Without a main view, no background task is created and the close proceeds silently.
        if (mainView == null) {
            return;
        }
        HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
        // The background task carries only taskId. It is created under the main view's page and
        // the parent view's page, then shown.
        String bgTaskId = instance.createBaskgroundTask("swc_hsas_addcalperson", ballName, true, mainView.getPageId(), this.getView().getParentView().getPageId(), params);
        instance.showBaskgroundTask(bgTaskId);
    }

    private String getCostTime(Date startDate) {
        Date endtime = new Date();
        // Worked example: a gap of 3,725,000 ms formats as "01:02:05". Formatting in GMT keeps the
        // local offset out of the duration. HH is the hour of day, so spans of 24 hours or more
        // show only the remainder.
        long between = endtime.getTime() - startDate.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String hms = formatter.format(between);
        return hms;

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        if (SWCStringUtils.equals(key, KEY_FAILDETAILHYPER)) {
            // Opens this task's failure list on the parent view, passing taskId and isExc, then
            // closes this form.
            ListShowParameter show = ShowFormHelper.createShowListForm("hsas_addfailcalperson", true);
            show.setFormId("hsas_calpersonaddfaillist");
            show.setCustomParam("taskId", taskId);
            Boolean isExc = (Boolean) this.getView().getFormShowParameter().getCustomParam("isExc");
            show.setCustomParam("isExc", isExc);

            this.getView().getParentView().showForm(show);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else if (SWCStringUtils.equals(key, KEY_VIEW_CALPERSONLIST)) {
            // 核算
            ListShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(this.getView().getParentView().getPageId(), taskId);
            // The calculation list for this task is built by CalPayrollTaskHelper and shown on the
            // parent page before this form closes.
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

}
