/*
 * Reopens the hsas_caldorefreshprog progress form as a modal from the parent view. It passes the
 * job's own params, the job's task id, the whole job info serialized as JSON, and a flag marking
 * that the form was opened from the progress ball.
 */
package kd.swc.hsas.formplugin.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 点击更新核算人员的进度球：重新打开更新进度页
 */
public class CalDoRefreshBallClick {
    public void click(IFormView parentView, JobFormInfo jobFormInfo) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_caldorefreshprog");
        show.getOpenStyle().setShowType(ShowType.Modal);
        // The job params are set first, so the three custom params added after them are placed on
        // top.
        show.setCustomParams(jobFormInfo.getParams());
        show.setCustomParam("sch_taskid", jobFormInfo.getJobInfo().getTaskId());
        show.setCustomParam("sch_clientjobinfo", SerializationUtils.toJsonString(jobFormInfo));
        show.setCustomParam("openByProgressBall", "1");
        parentView.showForm(show);
    }
}
