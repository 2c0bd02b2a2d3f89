/*
 * Runs a progress dialog for refreshing the people of a payroll calculation task. It reads a
 * CalPersonAddProgressInfo from the application cache under a key built from the calTaskId custom
 * parameter. beforeBindData fills the counters when the dialog opens and calls start; after that,
 * each tick of the progress bar calls onProgress, which recomputes the percentage and the success,
 * failure and pending counts. When the cached status is 2 or the percentage reaches 100,
 * finishTask stops the bar, swaps the buttons and records isFinish and the failed ids in the page
 * cache. On close, beforeClosed uses that flag either to clean up and refresh the parent list or
 * to move the work to a background task.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbp.formplugin.web.SWCLogServiceHelper;

/**
 * Listens both to the progress bar, for ticks, and to the fail-detail label, whose clicks are
 * handled in click.
 */
public class CalDoRefreshPlugin extends SWCDataBaseEdit implements ProgresssListener, HyperLinkClickListener {

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Keys of form controls; success, fail, total and progressnumlabel are labels whose text is
     * set from the cached counters.
     */
    private static final String PROGRESS_AP = "progressap";
    private static final String FINISH_AP = "finishap";
    private static final String TOTAL_LABEL = "totallabel";
    private static final String TOTAL_LABEL1 = "totallabel1";
    private static final String SUCCESS_LABEL = "successlabel";
    private static final String FAIL_LABEL = "faillabel";
    private static final String TOTAL = "total";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String FINISH_TIME_LABEL = "finishtimelabel";
    private static final String FAIL_DETAIL_HYPER = "faildetailhyper";
    private static final String MINI_FINISH_AP = "minifinishap";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl("progressbarap");
        // The fail-detail control is a Label with a click listener, so its clicks arrive in click
        // and not in hyperLinkClick.
        Label hyperLinkLabel = (Label)getControl(FAIL_DETAIL_HYPER);
        hyperLinkLabel.addClickListener(this);
        progress.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        addClickListeners("btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The finish panels and the fail-detail link stay hidden until finishTask shows the mini
        // finish panel and, if anything failed, setFinishNumLabel shows the link.
        this.getView().setVisible(Boolean.FALSE,
            new String[] {FINISH_AP, FAIL_DETAIL_HYPER, MINI_FINISH_AP});
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The cached progress must exist for this task; its entry is removed only in beforeClosed
        // after completion.
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam(
            "calTaskId");
        CalPersonAddProgressInfo progressInfo =
            (CalPersonAddProgressInfo)SWCAppCache
                .get("cachekey_hsas_calperson_refresh").get(
                    String.format("cache_addperson_key_%s", calTaskId),
                    CalPersonAddProgressInfo.class);
        int finishCount = progressInfo.getFinish();
        int totalCount = progressInfo.getTotal();
        int percent = 0;
        // Guarding on totalCount avoids a division by zero; with no total the percentage stays 0.
        if (totalCount > 0) {
            // Dividing to two decimals with RoundingMode.DOWN before multiplying by 100 truncates:
            // finish 2 of total 3 gives 0.66 and so 66, and only finish equal to total yields 100.
            percent = new BigDecimal(String.valueOf(finishCount))
                .divide(new BigDecimal(String.valueOf(totalCount)), 2, RoundingMode.DOWN)
                .multiply(new BigDecimal("100")).intValue();
        }
        Map<String, List<Long>> failMap = progressInfo.getFailIds();
        // Failures are summed over the add, update and delete lists, so the map must hold all
        // three keys; successes are finished minus failures, e.g. 10 finished with 2 failures
        // shows 8.
        int failTotal = failMap.get("addFailIds").size() + failMap.get("updateFailIds").size()
            + failMap.get("delFailIds").size();
        Label successLabel = (Label)getControl(SUCCESS);
        successLabel.setText(String.valueOf(finishCount - failTotal));
        // 失败人数
        Label failLabel = (Label)getControl(FAIL);
        failLabel.setText(String.valueOf(failTotal));

        // 待刷新人数
        //待处理数
        int total = (int)this.getView().getFormShowParameter().getCustomParam("refreshTotalNum");
        Label totalLabel = (Label)getControl(TOTAL);
        totalLabel.setText(String.valueOf(total - finishCount));
        Label perLabel = (Label)getControl(PROGRESS_NUM_LABEL);
        perLabel.setText(String.valueOf(percent));
        Label timeLabel = (Label)getControl("timelabel");
        // A null end date and FALSE are passed while running; the finished paths pass getEndDate
        // and TRUE instead.
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, null, Boolean.FALSE);
        progressEvent.setProgress(percent);
        // Either cached status 2 or a full percentage moves the dialog to its finished state.
        if (progressInfo.getStatus() == 2 || percent == 100) {
            finishTask();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // isFinish is written only by finishTask; a missing entry parses as false, so closing
        // before completion takes the background branch.
        boolean isFinish = Boolean.parseBoolean((String)this.getView().getPageCache().get("isFinish"));
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        String schTaskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
        if(isFinish){
            // The cached progress is removed only in the finished branch, so it stays in place
            // when the refresh moves to the background.
            SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .remove(String.format("cache_addperson_key_%s", calTaskId));

            // The parent is refreshed only when it is a list view, and sendFormAction pushes that
            // refresh to the client.
            if (this.getView().getParentView() instanceof IListView) {
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
            // The parent receives dorefreshfinish as the return data.
            this.getView().setReturnData("dorefreshfinish");
            this.getView().returnDataToParent(this.getView().getReturnData());
            //清除计划任务
            if(!SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
                String str = (String)this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
                JobFormInfo jobFormInfo = (JobFormInfo)SerializationUtils.fromJsonString(str,JobFormInfo.class);
                TaskClientProxy.delTask(jobFormInfo,schTaskId,(List)null);
            }
        }else{
            toBackground();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        // btnok only closes the dialog; beforeClosed then chooses between cleanup and moving to
        // the background.
        if (SWCStringUtils.equals(itemKey, "btnok")) {
            this.getView().close();
        } else if (SWCStringUtils.equals(itemKey, "faildetailhyper")) {
            Map<String, List<Long>> failMsgMap = null;
            // failMsg holds the JSON fail-id map that finishTask stores, and the link becomes
            // visible only after finishTask has run.
            failMsgMap = (Map<String, List<Long>>)JSON.parseObject(this.getPageCache().get("failMsg"), Map.class);
            ListShowParameter show = ShowFormHelper
                .createShowListForm("hsas_calpersonupdatefail", true);
            show.setCustomParam("failMsg", failMsgMap);
            // The failure list opens in the parent view, and the action is sent to the parent
            // before this dialog closes.
            this.getView().getParentView().showForm(show);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam(
            "calTaskId");
        CalPersonAddProgressInfo progressInfo =
            (CalPersonAddProgressInfo)SWCAppCache
                .get("cachekey_hsas_calperson_refresh").get(
                    String.format("cache_addperson_key_%s", calTaskId),
                    CalPersonAddProgressInfo.class);
        // The pending label and the overall total both start at refreshTotalNum; the pending label
        // is then overwritten below with total minus finished.
        int total = (int)this.getView().getFormShowParameter().getCustomParam("refreshTotalNum");
        //待处理数
        Label totalLabel = (Label)getControl(TOTAL);
        totalLabel.setText(String.valueOf(total));
        //共计
        Label totalLabel1 = (Label)getControl(TOTAL_LABEL1);
        totalLabel1.setText(String.valueOf(total));
        int finishCount = progressInfo.getFinish();
        int totalCount = progressInfo.getTotal();
        int percent = 0;
        if (totalCount > 0) {
            percent = new BigDecimal(String.valueOf(finishCount))
                .divide(new BigDecimal(String.valueOf(totalCount)), 2, RoundingMode.DOWN)
                .multiply(new BigDecimal("100")).intValue();
        }
        Map<String, List<Long>> failMap = progressInfo.getFailIds();
        int failTotal = failMap.get("addFailIds").size() + failMap.get("updateFailIds").size()
            + failMap.get("delFailIds").size();
        Label successLabel = (Label)getControl(SUCCESS);
        successLabel.setText(String.valueOf(finishCount - failTotal));
        // 失败人数
        Label failLabel = (Label)getControl(FAIL);
        failLabel.setText(String.valueOf(failTotal));
        //待处理数
        //待刷新人数
        Label newTotalLabel = (Label)getControl(TOTAL);
        newTotalLabel .setText(String.valueOf(total-finishCount));

        Label perLabel = (Label)getControl(PROGRESS_NUM_LABEL);
        perLabel.setText(String.valueOf(percent));
        Label timeLabel = (Label)getControl("timelabel");
        // If the refresh is already complete when the dialog opens, the final duration is shown
        // and finishTask runs at once; otherwise only btnok is offered.
        if (percent == 100) {
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(),
                Boolean.TRUE);
            finishTask();
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"btnok"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"btncancel"});
        }
        // start runs in both cases and starts the bar whose ticks drive onProgress.
        start();

    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    private void finishTask() {
        // Sets the finished state: isFinish is later read by beforeClosed, and failMsg by the
        // fail-detail click.
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"btnok", TOTAL, "labelap3", "labelap5"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"btncancel", MINI_FINISH_AP});
        this.getView().getPageCache().put("isFinish", "true");
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam(
            "calTaskId");
        CalPersonAddProgressInfo progressInfo = (CalPersonAddProgressInfo)SWCAppCache
            .get("cachekey_hsas_calperson_refresh").get(
                String.format("cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        getPageCache().put("failMsg", JSON.toJSONString(progressInfo.getFailIds()));
        this.setFinishNumLabel(progressInfo);

        // Each call updates the payroll task status and logs an OP_REFRESH success message against
        // the parent view.
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        SWCLogServiceHelper.addSuccessMsg(this.getView().getParentView(),
            CalPersonOperationEnum.OP_REFRESH.getOperationName());
    }

    private void start() {
        // Recomputes the percentage the same way as onProgress, truncating to whole percent.
        ProgressBar progressBar = this.getControl("progressbarap");
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam(
            "calTaskId");
        CalPersonAddProgressInfo progressInfo =
            (CalPersonAddProgressInfo)SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .get(String.format("cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);

        int totalCount = progressInfo.getTotal();
        int finishCount = progressInfo.getFinish();
        int percent = 0;
        if (totalCount > 0) {
            percent = new BigDecimal(String.valueOf(finishCount)).divide(
                new BigDecimal(String.valueOf(totalCount)), 2, RoundingMode.DOWN)
                .multiply(new BigDecimal("100")).intValue();
        }
        String isOpenByProgressBall = (String)this.getView().getFormShowParameter()
            .getCustomParam("openByProgressBall");
        // Only when openByProgressBall equals "1" is the bar's percent set directly, and the
        // dialog may then finish at once on status 2 or 100 percent.
        if (SWCStringUtils.equals(isOpenByProgressBall, "1")) {
            progressBar.setPercent(percent);
            Label timeLabel = (Label)getControl("timelabel");
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, null, Boolean.FALSE);
            if (progressInfo.getStatus() == 2 || percent == 100) {
                finishTask();
            }
        }
        // The bar is started on every path, after finishTask too if that ran above.
        progressBar.start();
    }

    /**
     * 切换至后台执行
     */
    private void toBackground() {
        // Runs when the dialog closes before finishing, and takes the job description from the
        // sch_clientjobinfo parameter.
        String str = (String)this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
        JobFormInfo jobFormInfo = (JobFormInfo)SerializationUtils.fromJsonString(str,JobFormInfo.class);

        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam(
            "calTaskId");
        CalPersonAddProgressInfo progressInfo = (CalPersonAddProgressInfo)SWCAppCache
            .get("cachekey_hsas_calperson_refresh").get(
                String.format("cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        // showInProgress is cleared on the cached progress object.
        progressInfo.setShowInProgress(false);
        //手动开启后台执行刷新
        if(SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
            IFormView mainView = this.getView().getMainView();
            // A background task is created only when a main view exists; it is tied to the main
            // and parent page ids, carries the job's name and params, and is then shown.
            if (mainView != null) {
                HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                String bgTaskId = instance.createBaskgroundTask("swc_hsas_dorefresh", jobFormInfo.getJobInfo().getName(),
                    true, mainView.getPageId(), this.getView().getParentView().getPageId(), jobFormInfo.getJobInfo().getParams());
                instance.showBaskgroundTask(bgTaskId);
            }
            // The job info is serialized back into the custom parameter and also put in the
            // parent's page cache under platformTaskInfo.
            String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
            this.getView().getFormShowParameter().setCustomParam("sch_clientjobinfo", jobInfoStr);
            this.getView().getParentView().getPageCache().put("platformTaskInfo", SWCBaseUtils.pojo2Json(jobFormInfo));
        }
    }

    private void setFinishNumLabel(CalPersonAddProgressInfo progressInfo) {
        // Shows the fail-detail link only when at least one add, update or delete failed, then
        // sets the final elapsed time from the start and end dates.
        Map<String, List<Long>> failMap = progressInfo.getFailIds();
        int failTotal = failMap.get("addFailIds").size() + failMap.get("updateFailIds").size()
            + failMap.get("delFailIds").size();
        if(failTotal!=0){
            this.getView().setVisible(Boolean.TRUE,new String[] {FAIL_DETAIL_HYPER});
        }
        Label timeLabel = (Label)getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(), timeLabel, progressInfo.getEndDate(), Boolean.TRUE);
    }


}
