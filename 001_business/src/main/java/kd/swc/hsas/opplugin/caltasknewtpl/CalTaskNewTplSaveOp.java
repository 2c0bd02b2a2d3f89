/*
 * Keeps a calculation task template in step with its schedule plan. Inside the save transaction,
 * the plan sent by the page under cache_sch creates a new schedule or updates the one linked to
 * the template, and its id is written onto the template. After the transaction the template has an
 * id, so each linked plan that still lacks a job gets one that creates payroll tasks from the
 * template. Runs in that order: the plan is saved first and the job second.
 */
package kd.swc.hsas.opplugin.caltasknewtpl;

import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.task.CalTaskNewTplTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务模板保存、提交、确认变更：按页面传来的调度计划（cache_sch）新建或更新调度计划，并记在模板上；
 * 没有调度作业的调度计划挂上一个按模板新建薪资核算任务的调度作业
 */
public class CalTaskNewTplSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // With no cache_sch option there is nothing to apply, and templates keep whatever schedule
        // they already have.
        String schPlanStr = getOption().getVariableValue("cache_sch", null);
        if (schPlanStr == null) {
            return;
        }
        JSONObject schPlan = JSONObject.parseObject(schPlanStr);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        for (DynamicObject tpl : e.getDataEntities()) {
            String scheduleId = tpl.getString("schedule");
            // A blank id, or a lookup that returns null, leads to a new plan. Text that is not a
            // number makes Long.valueOf throw NumberFormatException.
            DynamicObject schedule = scheduleId == null || scheduleId.isEmpty() ? null : helper.queryOne(Long.valueOf(scheduleId));
            if (schedule == null) {
                schedule = helper.generateEmptyDynamicObject();
                // Only new plans are enabled here; an existing plan keeps its own enable value.
                schedule.set("enable", Boolean.TRUE);
            }
            // Copies the five plan fields from the page; a key missing from the JSON sets that
            // field to null.
            for (String key : new String[] {"number", "name", "txtdesc", "starttime", "endtime"}) {
                schedule.set(key, schPlan.get(key));
            }
            // The id returned by saveOne is stored as a string on the template, so it is saved
            // together with the template in the same transaction.
            tpl.set("schedule", String.valueOf(helper.saveOne(schedule)));
        }
    }

    /**
     * 保存后模板才有 id，调度作业按它新建核算任务
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        SWCDataServiceHelper jobHelper = new SWCDataServiceHelper("sch_job");
        for (DynamicObject tpl : e.getDataEntities()) {
            String scheduleId = tpl.getString("schedule");
            DynamicObject schedule = scheduleId == null || scheduleId.isEmpty() ? null : helper.queryOne(Long.valueOf(scheduleId));
            // Skips templates with no plan and plans that already have a job, so each plan gets at
            // most one job.
            if (schedule == null || schedule.getDynamicObject("job") != null) {
                continue;
            }
            DynamicObject job = jobHelper.generateEmptyDynamicObject();
            job.set("number", schedule.getString("number"));
            job.set("name", schedule.getString("name"));
            job.set("enable", Boolean.TRUE);
            job.set("appid", "hsas");
            job.set("taskclassname", CalTaskNewTplTask.class.getName());
            // The job's parameter is JSON with a single tplId key holding the template's primary
            // key, which is the value the scheduled task reads back.
            job.set("params", JSON.toJSONString(Collections.singletonMap("tplId", tpl.getPkValue())));
            // The saved job's return value is linked onto the plan, and the plan is saved again to
            // keep that link.
            schedule.set("job", jobHelper.saveOne(job));
            helper.saveOne(schedule);
        }
    }
}
