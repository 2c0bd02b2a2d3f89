/*
 * Drives a progress dialog that gathers the people who can be added to a payroll calculation task.
 * It polls a shared app cache entry, keyed by the payroll task id, that holds a
 * CalGetCouldAddPersonProgressInfo. Binding data starts the bar, and each progress tick reloads
 * the entry to update the percent and elapsed time. Reaching 100 switches the visible panels
 * through finishTask. On close, a cancel flag in the page cache and the cached state decide the
 * next step: open the add-person list, move the work to a background task, or release the task's
 * operation lock.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalGetAddFilesProgressPlugin extends AbstractListPlugin implements ProgresssListener {
    private static final String BTN_CLOSE = "btnclose";
    private static final String BTN_MIN = "btnok";
    /**
     * PROGRESS_AP and ONGET_AP are the panels hidden at the end, depending on whether any file ids
     * came back. FINISH_AP and AFTERGET_AP are the two matching end-state panels.
     */
    private static final String PROGRESS_AP = "progressap";
    private static final String FINISH_AP = "finishap";
    private static final String ONGET_AP = "ongetap";
    private static final String AFTERGET_AP = "aftergetap";

    /**
     * Runs before afterBindData, so the end-state panels and the close button start hidden and
     * only finishTask reveals them.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        // 默认加载时不显示完成页面
        getView().setVisible(false,FINISH_AP,AFTERGET_AP,BTN_CLOSE);
    }

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl("progressbarap");
        // Registering this plugin makes onProgress receive each tick of the bar once start calls
        // progressBar.start().
        progress.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btncancel must be registered for both beforeClick and click to fire, and beforeClosed
        // later reads the flag that beforeClick sets.
        this.addClickListeners( "btncancel", BTN_MIN);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        start();
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if (SWCStringUtils.equals(clkKey,"btncancel")) {
            // The flag has to be set before click runs. Click closes the view, and beforeClosed
            // skips all its branches when this flag is non-empty, so a cancel never opens the add
            // page or starts a background task.
            this.getView().getPageCache().put("cancel","true");
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        if (SWCStringUtils.equals(itemKey,"btncancel")) {
            ProgressBar progressBar = this.getControl("progressbarap");
            progressBar.stop();
            Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            this.getView().close();
            // Only applies when the dialog was opened for a scheduled job. The job's JobFormInfo
            // arrives as JSON in the jobFormInfo parameter and is deserialized before delTask is
            // called with sch_taskid.
            if(!SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
                String schTaskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
                String jobFormInfoJson =  (String) this.getView().getFormShowParameter().getCustomParam("jobFormInfo");
                JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobFormInfoJson,JobFormInfo.class);
                TaskClientProxy.delTask(jobFormInfo,schTaskId, null);
                // 释放锁
            }
            // Runs on every cancel, scheduled or not, keyed by the payroll task id turned into a
            // string.
            PayrollTaskHelper.release("hsas_calpayrolltask",String.valueOf(payrolltaskId),
                    CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
        }

    }

    /**
     * Gives an immediate reading before the first progress tick, so a dialog opened after the work
     * already finished goes straight to the end state.
     */
    private void start(){
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The region name and the entry key use the same pattern, so for payroll task 42 the entry
        // key is cache_getperson_key_42. A missing entry leaves the bar running with no label text
        // until onProgress finds one.
        CalGetCouldAddPersonProgressInfo progressInfo = (CalGetCouldAddPersonProgressInfo) appCache
                .get(String.format("cache_getperson_key_%s", payrolltaskId), CalGetCouldAddPersonProgressInfo.class);
        if (progressInfo != null) {
            // At 100, finishTask stops the bar before the percent is set. Both branches set the
            // same value.
            if (progressInfo.getPercent() == 100) {
                finishTask(progressInfo);
                progressBar.setPercent(progressInfo.getPercent());
            } else {
                progressBar.setPercent(progressInfo.getPercent());
            }
            Label taglabel = this.getControl("percent");
            taglabel.setText(ResManager.loadKDString("{0}%","CalGetAddFilesProgressPlugin_0",
                    "swc-hsas-business", progressInfo.getPercent()));
            Label timeLabel = this.getControl("timelabel");
            // The start and end dates are passed along with whether the percent has reached 100.
            CalPersonListHelper.setCostTime(progressInfo.getStartDate(),timeLabel,progressInfo.getEndDate(),progressInfo.getPercent() == 100);
        }
    }

    /**
     * Called on each tick while the bar runs. It repeats start's cache lookup, so the display
     * reflects whatever the worker last wrote. On a missing entry it returns without setting the
     * event's progress.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        CalGetCouldAddPersonProgressInfo progressInfo = (CalGetCouldAddPersonProgressInfo) appCache
                .get(String.format("cache_getperson_key_%s", payrolltaskId), CalGetCouldAddPersonProgressInfo.class);

        if(progressInfo==null){
            return;
        }
        // 显示消耗时间
        Label timeLabel = this.getControl("timelabel");
        CalPersonListHelper.setCostTime(progressInfo.getStartDate(),timeLabel,progressInfo.getEndDate(),progressInfo.getPercent() == 100);

        Label taglabel = this.getControl("percent");
        taglabel.setText(ResManager.loadKDString("{0}%","CalGetAddFilesProgressPlugin_0",
                "swc-hsas-business", progressInfo.getPercent()));
        // Reporting the cached value back through the event is what moves the bar. At 100,
        // finishTask then stops it.
        progressEvent.setProgress(progressInfo.getPercent());
        if(progressInfo.getPercent() == 100){
            finishTask(progressInfo);
        }
    }

    /**
     * Picks the end state by whether any file ids were found. With none, the finish panel and
     * close button replace the progress panel and the dialog stays open. With, say, 3 ids, 3 fills
     * the label's placeholder and the view closes itself, which runs beforeClosed, whose first
     * branch opens the add-person list.
     */
    private void finishTask(CalGetCouldAddPersonProgressInfo progressInfo){
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.stop();
        if(SWCListUtils.isEmpty(progressInfo.getFileIds())){
            this.getView().setVisible(true,FINISH_AP,BTN_CLOSE);
            this.getView().setVisible(false,PROGRESS_AP,"btncancel",BTN_MIN);
        }else{
            this.getView().setVisible(true,BTN_CLOSE,AFTERGET_AP);
            this.getView().setVisible(false,"btncancel",BTN_MIN,ONGET_AP,BTN_MIN);
            Label taglabel = this.getControl("taglabel");
            taglabel.setText(ResManager.loadKDString("获取成功可添加{0}人","CalGetAddFilesProgressPlugin_1",
                    "swc-hsas-business", progressInfo.getFileIds().size()));
            this.getView().close();
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The branches split on percent and file ids. 100 with ids opens the list, below 100
        // without a scheduler task hands off to the background, and 100 with no ids only releases
        // the lock. A scheduled run below 100, or a missing cache entry, does nothing here.
        String isCancel = this.getView().getPageCache().get("cancel");
        // 取消操作不用管，否则会有多次台服务调起
        if(SWCStringUtils.isEmpty(isCancel)){
            ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
            Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            CalGetCouldAddPersonProgressInfo progressInfo = (CalGetCouldAddPersonProgressInfo) appCache
                    .get(String.format("cache_getperson_key_%s", payrolltaskId), CalGetCouldAddPersonProgressInfo.class);
            // 调进度条点击确定
            if(progressInfo!= null && progressInfo.getPercent() == 100 && !SWCListUtils.isEmpty(progressInfo.getFileIds())){
                showAddPersonPage();
                // 调任务 点击确定时去停止任务
                if(!SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
                    String schTaskId = (String) this.getView().getFormShowParameter().getCustomParam("sch_taskid");
                    String jobFormInfoJson =  (String) this.getView().getFormShowParameter().getCustomParam("jobFormInfo");
                    JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobFormInfoJson,JobFormInfo.class);
                    TaskClientProxy.delTask(jobFormInfo,schTaskId, null);
                }
                // 调进度条点击最小化按钮
            }else if(progressInfo!= null && progressInfo.getPercent() < 100 && SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))){
                toBackground();
            }else if(progressInfo!= null && progressInfo.getPercent() == 100 && SWCListUtils.isEmpty(progressInfo.getFileIds())){
                // 释放锁
                PayrollTaskHelper.release("hsas_calpayrolltask",String.valueOf(payrolltaskId),
                        CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
            }
        }
    }

    /**
     * Opens the list on the parent view, since this dialog is closing. It is a modal form with id
     * hsas_addpersontreelist built from hsas_enableaddpersonf7new, and its close callback goes to
     * CalPersonOperateList with action addcalperson. sendFormAction then pushes the parent view's
     * queued actions to the client.
     */
    private void showAddPersonPage(){
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_enableaddpersonf7new",true);
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_addpersontreelist");
        form.setCustomParam("payrolltaskdataid", payrolltaskId);
        form.setCustomParam("option","showhisversion");
        form.setCloseCallBack(new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonOperateList", "addcalperson"));
        this.getView().getParentView().showForm(form);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Registers the work as an HR background task titled with calTaskName, carrying the payroll
     * task id and name as params. It also passes the main view's and parent view's page ids. When
     * there is no main view, nothing is created.
     */
    private void toBackground(){
        final Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        final String calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
        Map<String, Object> params = new HashMap<>(16);
        params.put("taskId", payrolltaskId);
        params.put("calTaskName", calTaskName);

        IFormView mainView = this.getView().getMainView();
        if (mainView != null) {
            HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
            String bgTaskId = instance.createBaskgroundTask("swc_hsas_getcanaddperson",
                    ResManager.loadKDString("获取可添加核算人员_{0}","CalGetAddFilesProgressPlugin_2",
                            "swc-hsas-formplugin", calTaskName),
                    true, mainView.getPageId(), this.getView().getParentView().getPageId(), params);
            instance.showBaskgroundTask(bgTaskId);
        }
    }
}
