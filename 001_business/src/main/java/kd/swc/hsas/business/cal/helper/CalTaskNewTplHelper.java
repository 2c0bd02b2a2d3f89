/*
 * Finds the version of a calculation task template that is effective today and creates a new
 * payroll calculation task from it. manaulExcuteSch calls getTplV and shows an error on the view
 * when no version applies. Otherwise it passes the version to newTask, which saves the task and
 * returns it so its name can appear in the success notice.
 */
package kd.swc.hsas.business.cal.helper;

import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.bos.form.IFormView;
import kd.bos.dataentity.resource.ResManager;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 核算任务模板帮助类
 */
public class CalTaskNewTplHelper {
    /**
     * 核算任务模板在当前日期生效的版本，没有时返回 null
     */
    public static DynamicObject getTplV(long tplId) {
        // The current time is cut to the day, so a version whose bsed is today still passes the <=
        // comparison.
        Date today = SWCDateTimeUtils.getDayDate(new Date());
        // A version is effective when it started on or before today and either ends today or later
        // or has no end date. When several match, sorting by bsed descending puts the latest start
        // at index 0.
        QFilter filter = new QFilter("boid", "=", tplId).and("bsed", "<=", today)
            .and(new QFilter("bsled", ">=", today).or(QFilter.isNull("bsled")));
        DynamicObject[] versions = new SWCDataServiceHelper("hsas_caltasknewtpl").query("id", filter.toArray(), "bsed desc");
        return versions.length == 0 ? null : versions[0];
    }

    /**
     * 手动执行模板：按模板当前生效版本新建一个薪资核算任务
     */
    public static void manaulExcuteSch(IFormView view, Object tplId) {
        // The cast to Long and the unboxing into getTplV's long parameter throw if tplId is null
        // or not a Long.
        DynamicObject tplV = getTplV((Long) tplId);
        if (tplV == null) {
            view.showErrorNotification(ResManager.loadKDString("核算任务模板当前没有生效的版本。", "CalTaskNewTplHelper_0",
                "swc-hsas-business"));
            return;
        }
        DynamicObject task = newTask(tplV);
        view.showSuccessNotification(ResManager.loadKDString("已按模板新建薪资核算任务：{0}", "CalTaskNewTplHelper_1",
            "swc-hsas-business", task.getString("name")));
    }

    /**
     * 按模板版本新建一个薪资核算任务
     */
    public static DynamicObject newTask(DynamicObject tplV) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(tplV.getLong("id"));
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        task.set("name", tpl.getString("namesample"));
        task.set("org", tpl.get("org"));
        task.set("payrollgroup", tpl.get("payrollgrp"));
        task.set("payrollscene", tpl.get("payrollscene"));
        task.set("payrollscenev", tpl.get("payrollscene"));
        task.set("tasktype", "1");
        // Every task built here starts with task type "1" and in the created state.
        task.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        taskHelper.saveOne(task);
        return task;
    }
}
