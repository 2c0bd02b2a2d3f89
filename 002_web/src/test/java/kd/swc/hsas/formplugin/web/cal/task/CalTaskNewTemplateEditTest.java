/*
 * Scripts the hsas_caltasknewtpl edit form for user 9 against seeded message channels, one
 * organisation, one payroll group and one template that has a version row. SCRIPT takes the form
 * params and the steps: empty params create a new template, and pkId 80 opens the stored one. The
 * tests check model values, journal entries and stored records for the new-template defaults, for
 * a save that needs a schedule plan and a confirmation, and for a manual run followed by disable.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalTaskNewTemplateEditTest {
    /**
     * Template 80 is the main row. Row 81 points back to it through boid and carries the name
     * sample that the tests expect to see reused.
     */
    private static final String SCRIPT = """
        {"user": 9, "form": "hsas_caltasknewtpl", "params": %s, "data": {
          "msg_channel": [{"number": "email", "name": "邮件", "enable": "1"}, {"number": "sysnotice", "name": "系统", "enable": "1"}],
          "bos_org": [{"id": 1, "name": "总部", "masterid": 1}],
          "hsas_payrollgrp": [{"id": 10, "name": "月薪组", "org": 1, "status": "C", "enable": "1", "firstbsed": "2020-01-01"}],
          "hsas_caltasknewtpl": [{"id": 80, "number": "TPL1", "name": "月度模板", "status": "C", "enable": "1"},
            {"id": 81, "boid": 80, "bsed": "2020-01-01", "number": "TPL1", "namesample": "月薪组（期间名称）"}]},
         "steps": %s}
        """;

    private static FormRunner run(String params, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, params, steps)));
    }

    @Test
    void newTemplateHasDefaultsNotifyWaysAndTheNameSample() {
        // The first payrollgrp click comes before bsed is set, which produces the effective-date
        // tip. The second click comes after bsed and the group are set, and opens a lookup
        // filtered on firstbsed. The name sample is the version's sample wrapped in the prefix and
        // suffix.
        FormRunner runner = run("{}", "[{\"set\": \"nameprefix\", \"value\": \"【\"}, {\"set\": \"namesuffix\", \"value\": \"】\"},"
            + " {\"click\": \"payrollgrp\"}, {\"set\": \"bsed\", \"value\": \"2026-01-01\"}, {\"set\": \"payrollgrp\", \"value\": 10},"
            + " {\"set\": \"namebody\", \"value\": \"C\"}, {\"click\": \"payrollgrp\"}]");
        DynamicObject tpl = runner.view().getModel().getDataEntity();
        // chargeperson defaults to the script's user, 9.
        assertEquals(9L, tpl.getLong("chargeperson"));
        assertEquals(7, tpl.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, ((ComboEdit) runner.view().getControl("notifyway")).getComboItems().size());
        assertEquals("【月薪组（期间名称）】", tpl.getString("namesample"));
        assertEquals("请先维护“生效日期”的值。", runner.journal().last("tip").getString("text"));
        assertTrue(runner.journal().last("show").getJSONObject("show").getString("filters").contains("firstbsed <="));
    }

    @Test
    void savingNeedsASchedulePlanAndAConfirmationThenStoresTheSchedule() {
        // The first save fails with the empty-schedule tip. Clicking scheduledesc opens the plan
        // form, and the closed step hands back a plan row as if that form had closed. The second
        // save then asks for confirmation, which is answered Yes.
        FormRunner runner = run("{}", "[{\"operate\": \"save\"}, {\"click\": \"scheduledesc\"},"
            + " {\"closed\": \"newshedule\", \"row\": {\"number\": \"S9\", \"name\": \"每日\", \"txtdesc\": \"每天0点\"}},"
            + " {\"operate\": \"save\"}, {\"answer\": \"Yes\"}]");
        assertEquals("任务创建调度计划不能为空", runner.journal().of("tip").get(0).getString("text"));
        assertEquals("hsas_caltasknewtplschplan", runner.journal().last("show").getJSONObject("show").getString("formId"));
        assertEquals(null, runner.journal().last("show").getJSONObject("show").getJSONObject("params"));
        assertEquals("callback_id_before_save_common", runner.journal().last("confirm").getString("callback"));
        // The template stores the schedule id as a string, so it is parsed to a long before
        // sch_schedule is loaded.
        DynamicObject saved = DataStore.get().load("hsas_caltasknewtpl", runner.view().getModel().getDataEntity().getLong("id"));
        DynamicObject schedule = DataStore.get().load("sch_schedule", Long.parseLong(saved.getString("schedule")));
        assertEquals("每天0点", schedule.getString("txtdesc"));
        assertEquals("每天0点", saved.getString("scheduledesc"));
    }

    @Test
    void manualRunOfASavedPlanCreatesATaskFromTheTemplateAndDisableStopsTheSchedule() {
        // Opens stored template 80, attaches a plan and saves it. The manual run is confirmed, and
        // then the template is disabled.
        FormRunner runner = run("{\"pkId\": 80}", "[{\"click\": \"scheduledesc\"},"
            + " {\"closed\": \"newshedule\", \"row\": {\"number\": \"S9\", \"name\": \"每日\", \"txtdesc\": \"每天0点\"}},"
            + " {\"operate\": \"save\"}, {\"operate\": \"donothing_manual\"}, {\"answer\": \"Yes\"}, {\"operate\": \"disable\"}]");
        assertEquals("调度作业已执行，请稍后查询调度任务列表", runner.journal().last("message").getString("text"));
        // The manual run leaves a completed sch_task and a payroll task named from the template's
        // name sample.
        assertEquals("COMPLETED", DataStore.get().find("sch_task").get(0).getString("status"));
        assertEquals("月薪组（期间名称）", DataStore.get().find("hsas_calpayrolltask").get(0).getString("name"));
        long schedule = Long.parseLong(DataStore.get().load("hsas_caltasknewtpl", 80).getString("schedule"));
        // After disable, the schedule stored on template 80 is no longer enabled.
        assertFalse(DataStore.get().load("sch_schedule", schedule).getBoolean("enable"));
    }
}
