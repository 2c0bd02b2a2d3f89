/*
 * Shows a progress dialog for a background refresh of a payroll task's person list. The background
 * job writes its progress into a shared app cache entry keyed by the task id, and this dialog
 * reads that entry. After binding, start() starts the progress bar, and the bar then keeps calling
 * onProgress, which copies the percent and elapsed time from the entry and calls finishTask once
 * it reaches 100. finishTask either shows a "no changes" panel or opens the refresh result list in
 * the parent view and closes this dialog. The page-cache flags "cancel" and "isFinish", set along
 * the way, decide in beforeClosed whether closing releases the task or moves the job to a
 * background task.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 获取刷新数据的工作量显示
 */
public class CalPersonRefreshPlugin extends SWCDataBaseEdit implements ProgresssListener {

    /**
     * the key of component for view set
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Control keys of the dialog's panels, buttons and labels.
     */
    private static final String BTN_CLOSE = "btnclose";
    private static final String PROGRESS_AP = "progressap";
    private static final String FINISH_AP = "finishap";
    private static final String IMAGE_AP = "imageap";
    private static final String IMAGE_URL = "/images/pc/emotion/jszxt_168_96.png";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";


    @Override
    public void initialize() {
        super.initialize();
        // Registering this plugin as the listener is what makes the bar call onProgress; without
        // it the cache entry would never be polled.
        ProgressBar progress = (ProgressBar)this.getControl("progressbarap");
        progress.addProgressListener(this);
    }

    /**
     * 注册监听事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cancel button gets click handling here, so beforeClick can set the "cancel" page
        // flag before click runs.
        Button button = (Button)this.getView().getControl("btncancel");
        button.addClickListener(this);
        this.addClickListeners("btncancel","btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The finish panel and close button stay hidden until finishTask shows them for a refresh
        // that produced no changes.
        this.getView().setVisible(Boolean.FALSE, "finishap","btnclose");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //进度条图片
        Image image = (Image)this.getControl(IMAGE_AP);
        ProgressBar progressBar = this.getControl("progressbarap");
        //从缓存中获取进度信息，没有则不处理
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId=(Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo =appCache.get(String.format("cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        // With no progress entry yet, the labels and bar keep their form defaults.
        if (progressInfo == null) {
            return;
        }
        // 设置初始进度为0
        ((Label)this.getControl(PROGRESS_NUM_LABEL)).setText("0");
        progressBar.setPercent(0);
        if (progressInfo.getProgress() == 100) {
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Polling starts only after binding, so the reset values above are in place first.
        this.start();
    }

    /**
     * 监听按钮事件
     *
     * @param evt EventObject事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        //如果点击的是操作区按钮
        if (SWCStringUtils.equals(itemKey, "btnok")) {
            // OK only closes the dialog; with neither flag set, beforeClosed then moves the
            // running job to the background.
            this.getView().close();
        } else if (SWCStringUtils.equals(itemKey, "btncancel")) {
            //停止进度条
            ProgressBar progressBar = this.getControl("progressbarap");
            // Stops polling so onProgress can no longer reach finishTask after a cancel.
            progressBar.stop();
            Long calTaskId =(Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
            //将调度任务中的后台轮询任务删除
            String jobInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
            // The scheduler job info arrives as JSON in a custom parameter, and its task id is
            // used to delete the polling task.
            JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobInfoStr,JobFormInfo.class);
            TaskClientProxy.delTask(jobFormInfo,jobFormInfo.getJobInfo().getTaskId(),null);
            //清空进度信息
            ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
            // Removes the progress entry so a later dialog for this task does not pick up stale
            // progress; the "cancel" flag set in beforeClick makes the eventual close release the
            // task.
            appCache.remove(String.format("cache_getrefreshlist_progress_%s", calTaskId));
        }
    }



    /**
     * 开始运行
     */
    private void start() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId=(Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo =appCache.get(String.format("cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        Label progressNumLabel = (Label) this.getControl(PROGRESS_NUM_LABEL);
        if (progressInfo != null) {
            // A value of 100 is not written to the bar here; the label still shows it, and
            // onProgress applies the completion and finishes.
            if (progressInfo.getProgress() != 100) {
                progressBar.setPercent(progressInfo.getProgress());
            }
            progressNumLabel.setText(String.valueOf(progressInfo.getProgress()));
            //将耗时显示出来
            Label timeLabel = this.getControl("timelabel");
            // Elapsed time is derived from the entry's start and end dates.
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(),timeLabel,progressInfo.getEndDate(),Boolean.FALSE);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        Long payrolltaskId=(Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo =
                appCache.get(String.format("cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        if (progressInfo == null) {
            return;
        }
        //将耗时显示出来
        Label timeLabel = (Label) this.getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(),timeLabel,progressInfo.getEndDate(),Boolean.FALSE);
        ((Label)this.getControl(PROGRESS_NUM_LABEL)).setText(String.valueOf(progressInfo.getProgress()));
        // The value set on the event is what the progress bar displays.
        progressEvent.setProgress(progressInfo.getProgress());
        // Marking the page finished keeps beforeClosed from sending the job to the background when
        // this dialog closes.
        if (progressInfo.getProgress() == 100) {
            this.getView().getPageCache().put("isFinish","true");
            this.finishTask(payrolltaskId, progressInfo);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clkKey = ((Control) evt.getSource()).getKey();
        if(SWCStringUtils.equals(clkKey,"btncancel")) {
            this.getView().getPageCache().put("cancel", "true");
        }
    }
    /**
     * 完成任务后的操作
     * @param payrolltaskId
     * @param progressInfo
     */
    private void finishTask(Long payrolltaskId, CalPersonRefreshProgressInfo progressInfo) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        this.getView().getPageCache().put("isFinish","1");
        // Counts added, updated and deleted ids; for example, 0 + 0 + 0 takes the "no changes"
        // branch, while 3 + 0 + 2 = 5 opens the result list.
        int addTotal = progressInfo.getAddIds().size();
        int updateTotal = progressInfo.getUpdateIds().size();
        int delTotal = progressInfo.getDelIds().size();
        if (addTotal + updateTotal + delTotal == 0) {
            // Setting "cancel" here makes a later close through the close button release the task
            // occupancy and clear the cache entry.
            this.getView().getPageCache().put("cancel","true");
            this.getView().setVisible(Boolean.TRUE,"finishap","btnclose");
            // Swaps the progress panel and its buttons for the finish panel and close button.
            this.getView().setVisible(Boolean.FALSE, "progressap","btncancel","btnok");
        } else {
            String refreshType=(String)this.getView().getFormShowParameter().getCustomParam("refreshType");
            // The result list opens in the parent view with the id lists and the scheduler
            // parameters, so it can carry on from this refresh.
            ListShowParameter show = ShowFormHelper.createShowListForm("hsas_calrefreshlist", true);
            show.setCustomParam("calTaskId",payrolltaskId);
            show.setCustomParam("addFileHisIds",progressInfo.getAddIds());
            show.setCustomParam("updateFileIds",progressInfo.getUpdateIds());
            show.setCustomParam("delFileIds",progressInfo.getDelIds());
            show.setCustomParam("refreshType",refreshType);
            show.setCustomParam("calTaskName",this.getView().getFormShowParameter().getCustomParam("calTaskName"));
            show.setCustomParam("sch_taskid",this.getView().getFormShowParameter().getCustomParam("sch_taskid"));
            show.setCustomParam("sch_clientjobinfo",this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo"));
            this.getView().getParentView().showForm(show);
            // The parent's pending actions are sent because this view closes at once; "isFinish"
            // is set and "cancel" is not, so beforeClosed does nothing.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object isCancel = this.getView().getPageCache().get("cancel");
        Object isFinish = this.getView().getPageCache().get("isFinish");
        Long payrolltaskId=(Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .get(String.format("cache_getrefreshlist_progress_%s", payrolltaskId), CalPersonRefreshProgressInfo.class);
        // Cancel path: the cache entry is removed only when no scheduler task id was passed, while
        // the refresh occupancy of the payroll task is released in every case.
        if(isCancel != null) {
            Long calTaskId =(Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
            if(SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
                ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
                appCache.remove(String.format("cache_getrefreshlist_progress_%s", calTaskId));
            }
            // 释放算薪任务占用
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_REFRESH.getOperationKey());
        }else if(isFinish == null ){
            this.toBackground();
        }
    }
    /**
     * 将页面转换为后台
     */
    private void toBackground() {
        String jobInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
        JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobInfoStr,JobFormInfo.class);
        //修改该工作任务信息里参数的进度显示属性
        Long calTaskId =(Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        CalPersonRefreshProgressInfo progressInfo = SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .get(String.format("cache_getrefreshlist_progress_%s", calTaskId), CalPersonRefreshProgressInfo.class);

        if (progressInfo != null) {
            // Turns off the in-progress display flag on the cached progress object.
            progressInfo.setShowInProgress(false);
        }
        // A background task entry is created and shown only when no scheduler task id was passed
        // and a main view exists; the returned id is used to display it straight away.
        if(SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
            IFormView mainView = this.getView().getMainView();
            if(mainView != null){
                HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                String bgTaskId = instance.createBaskgroundTask("swc_hsas_getrefreshlist", jobFormInfo.getJobInfo().getName(), true, mainView.getPageId(), this.getView().getParentView().getPageId(), jobFormInfo.getJobInfo().getParams());
                instance.showBaskgroundTask(bgTaskId);
            }
        }
        // Stores the job info as JSON in the parent's page cache under "platformTaskInfo", where
        // the parent can read it.
        this.getView().getParentView().getPageCache().put("platformTaskInfo", SWCBaseUtils.pojo2Json(jobFormInfo));
    }
}
