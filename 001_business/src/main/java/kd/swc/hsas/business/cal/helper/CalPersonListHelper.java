/*
 * Supports the calculation-person list page. It opens the progress page for adding persons, and
 * dispatches a realtime scheduled job that gathers list updates, then opens that job's progress
 * page. It also checks that the task's rule version is still in force, reports delete results and
 * elapsed time, filters ids by the user's data rules and reads selected keys. The instance methods
 * build the job description, then its form wrapper, then dispatch it; the dispatch itself happens
 * inside getProgressView, so that call comes last. The task name is read by id each time a page is
 * opened.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.task.CalGetRefreshListTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 核算名单：添加、更新、删除人员的进度页与结果
 */
public class CalPersonListHelper {

    /**
     * 打开获取可添加人员的进度页
     */
    public static void showGetAddProgress(IFormView view) {
        // The task id comes from this page's custom parameter and is passed on under the same key.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_getaddfilesprogress");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("payrolltaskdataid", calTaskId);
        // A missing task gives a null name rather than an error.
        show.setCustomParam("calTaskName", taskName(calTaskId));
        view.showForm(show);
    }

    /**
     * 以调度任务收集更新名单（选择了核算人员时只更新、删除所选人员），并打开其进度页
     */
    public static void showGetRefreshProgress(String refreshType, IFormView view) {
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = taskName(calTaskId);
        // A local instance gives access to the job-building methods.
        CalPersonListHelper helper = new CalPersonListHelper();
        JobInfo jobInfo = helper.createJobInfo(CalGetRefreshListTask.class.getName());
        Map<String, Object> params = new HashMap<>(4);
        params.put("calTaskId", calTaskId);
        params.put("refreshType", refreshType);
        // Row keys of the list control's current selection; an empty selection leaves calPersonIds
        // out of the job parameters.
        Object[] calPersonIds = ((BillList) view.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
        if (calPersonIds.length > 0) {
            params.put("calPersonIds", Arrays.asList(calPersonIds));
        }
        jobInfo.setParams(params);
        // The job name is a localised pattern with the task name as its argument.
        jobInfo.setName(ResManager.loadKDString("获取更新人员_{0}", "CalPersonListHelper_0", "swc-hsas-business", calTaskName));
        // The root page and this page become the job form's root and parent; no close callback or
        // click class is set.
        JobFormInfo jobFormInfo = helper.createJobFormInfo(jobInfo, view.getFormShowParameter().getRootPageId(),
            view.getPageId(), null, null);
        // The job is dispatched inside this call, before the progress page is shown.
        FormShowParameter show = helper.getProgressView(jobFormInfo, "hsas_calpersonrefresh");
        show.setCustomParam("calTaskId", calTaskId);
        show.setCustomParam("refreshType", refreshType);
        show.setCustomParam("calTaskName", calTaskName);
        // 更新名单的引出文件名取核算名单页面缓存中的任务名称
        view.getPageCache().put("calTaskName", calTaskName);
        view.showForm(show);
    }

    /**
     * 核算任务的计算规则版本须仍然生效
     */
    public static boolean validateRuleVersion(Long calTaskId, IFormView view, boolean isAdd) {
        // Reads only the rule version's id and data status through the task's reference.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("calrulev.id,calrulev.datastatus",
            calTaskId);
        // Passes only when the task exists, has a rule version (id not 0) and that version's data
        // status is 1; any other case shows the error and returns false.
        if (task != null && task.getLong("calrulev.id") != 0 && "1".equals(task.getString("calrulev.datastatus"))) {
            return true;
        }
        // The operation word fills the message, so one text serves both add and update.
        String opName = isAdd ? ResManager.loadKDString("添加", "CalPersonListHelper_1", "swc-hsas-business")
            : ResManager.loadKDString("更新", "CalPersonListHelper_2", "swc-hsas-business");
        view.showErrorNotification(ResManager.loadKDString("核算任务的计算规则版本已失效，不能{0}核算人员。",
            "CalPersonListHelper_3", "swc-hsas-business", opName));
        return false;
    }

    /**
     * 删除结果：全部成功提示成功，否则列出失败原因
     */
    public static void showDelResult(int total, List<String> errMsgList, IFormView view) {
        // Null or empty errors count as full success, reported with the total.
        if (errMsgList == null || errMsgList.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功{0}条。", "CalPersonListHelper_4",
                "swc-hsas-business", total));
            return;
        }
        // Each message counts as one failure; for example, a total of 10 with 3 messages reports
        // 10, 7 succeeded and 3 failed.
        String msg = ResManager.loadKDString("共{0}条，删除成功{1}条，失败{2}条。", "CalPersonListHelper_5",
            "swc-hsas-business", total, total - errMsgList.size(), errMsgList.size());
        // The details list one failure message per line.
        view.showMessage(msg, String.join("\n", errMsgList), MessageTypes.Default);
    }

    /**
     * 耗时：结束后按结束时间，否则按当前时间
     */
    public static void setCostTime(Date startDate, Label timeLabel, Date endDate, Boolean isFinish) {
        if (startDate == null) {
            return;
        }
        // A task that is unfinished, or finished without an end date, is timed up to now, so
        // repeated calls show a running clock.
        Date end = Boolean.TRUE.equals(isFinish) && endDate != null ? endDate : new Date();
        // A negative span, such as an end before the start, is clamped to 0 and shows 00:00:00.
        long seconds = Math.max(0, (end.getTime() - startDate.getTime()) / 1000);
        // Each part is padded to a string first, so MessageFormat adds no digit grouping; for
        // example, 3725 seconds shows 01:02:05.
        timeLabel.setText(MessageFormat.format("{0}:{1}:{2}", String.format("%02d", seconds / 3600),
            String.format("%02d", seconds % 3600 / 60), String.format("%02d", seconds % 60)));
    }

    /**
     * 按用户在实体上的数据规则筛选出的数据id；无权限时为空
     */
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entity, String permItem, Object[] ids) {
        // Sized for the case where every id passes.
        Set<Long> result = new HashSet<>(ids.length);
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId, entity, permItem);
        // A null rule list gives an empty set, so no id passes; a non-null list, even an empty
        // one, runs the query.
        if (rules == null) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", ids);
        // Every rule is joined with and, so an id must satisfy all of them and also be among the
        // given ids.
        rules.forEach(filter::and);
        for (DynamicObject obj : new SWCDataServiceHelper(entity).queryOriginalArray("id", new QFilter[] {filter})) {
            result.add(obj.getLong("id"));
        }
        return result;
    }

    public static List<Long> getSelectedPkid(BillList billList) {
        // Each key is cast to Long, so a key of another type throws ClassCastException.
        return billList.getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue())
            .collect(Collectors.toList());
    }

    public JobInfo createJobInfo(String taskClassName) {
        JobInfo jobInfo = new JobInfo();
        // A random id gives each job a new identity.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setAppId("hsas");
        // A realtime job for the hsas application; the class named here runs the work.
        jobInfo.setJobType("REALTIME");
        jobInfo.setTaskClassname(taskClassName);
        return jobInfo;
    }

    public JobFormInfo createJobFormInfo(JobInfo jobInfo, String rootPageId, String parentPageId,
        CloseCallBack closeCallBack, String clickClassName) {
        // Only stores values; nothing is dispatched until getProgressView.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setRootPageId(rootPageId);
        jobFormInfo.setParentPageId(parentPageId);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName(clickClassName);
        return jobFormInfo;
    }

    /**
     * 派发调度任务，返回其进度页的显示参数
     */
    public FormShowParameter getProgressView(JobFormInfo jobFormInfo, String formId) {
        // Dispatch happens here, so calling this method twice starts the job twice.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCloseCallBack(jobFormInfo.getCloseCallBack());
        // The scheduled task id and the serialised job form are the parameters the progress page
        // receives.
        show.setCustomParam("sch_taskid", taskId);
        show.setCustomParam("sch_clientjobinfo", SerializationUtils.toJsonString(jobFormInfo));
        return show;
    }

    private static String taskName(Long calTaskId) {
        // Null when no task has this id.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("name", calTaskId);
        return task == null ? null : task.getString("name");
    }
}
