/*
 * Tests for the payroll task edit form. They run it with the CalPayrollTaskNewEdit plugin and the
 * task list as its parent. The seeded group, scene, period, rule and salary files let the scripts
 * follow the cascade from group to scene picker to period, and through saving to adding persons. A
 * last test starts from the list instead and checks that switching a task's rule version deletes
 * cover data for items that lose their cover flag.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalPayrollTaskNewEditTest {
    /**
     * Group 40 belongs to org 5 and has version 401. Scene 61 carries period type 7 and rule 31.
     * History row 3 points at a group version 400 that is not seeded. Task 90 already uses group
     * 40, scene 61 and period 51. Salary file 81 has a current row and a non-current row under the
     * same boid.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_calpayrolltask", "plugins": ["kd.swc.hsas.formplugin.web.guide.CalPayrollTaskNewEdit"],
         "parent": {"form": "hsas_caltasklist"},
         "data": {
          "bos_user": [{"id": 1, "name": "管理员", "enable": "1"}], "bos_org": [{"id": 5, "name": "总部"}],
          "hsas_payrollgrp": [{"id": 40, "name": "核算组", "org": 5, "enable": "1"}, {"id": 401, "boid": 40, "bsed": "2020-01-01"}],
          "hsas_periodtype": [{"id": 7, "name": "月"}],
          "hsas_calrule": [{"id": 31, "boid": 31, "name": "月薪规则", "bsed": "2020-01-01", "datastatus": "1"}],
          "hsas_payrollscene": [{"id": 61, "name": "月薪", "periodtype": 7, "calrule": 31}, {"id": 62, "name": "年终奖"}],
          "hsas_payrollgrpschis": [{"id": 2, "payrollgroup": 40, "payrollgroupv": 401, "payrollscene": 61, "effectivedate": "2020-01-01"},
            {"id": 3, "payrollgroup": 40, "payrollgroupv": 400, "payrollscene": 62, "effectivedate": "2020-01-01"}],
          "hsas_calperiod": [{"id": 51, "name": "2026-01", "periodtype": 7, "startdate": "2026-01-01", "enddate": "2026-01-31",
            "perioddate": "2026-01-31"}],
          "hsas_calpayrolltask": [{"id": 90, "name": "旧任务", "payrollgroup": 40, "payrollscene": 61, "period": 51, "taskstatus": "4"}],
          "hsas_salaryfile": [{"id": 81, "boid": 81, "name": "赵一", "iscurrentversion": true, "datastatus": "1", "payrollgroup": 40},
            {"id": 811, "boid": 81, "name": "赵一", "iscurrentversion": false, "datastatus": "1", "payrollgroup": 40}]},
         "steps": %s}
        """;

    static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    @Test
    void aNewTaskCascadesFromGroupSceneAndPeriodAndIsSavedAfterTheConfirmation() {
        // The closed step answers the scene picker with history row 2, which sets scene 61. The
        // save waits for the Yes answer to the confirmation.
        FormRunner runner = run("""
            [{"set": "tasktype", "value": "0"}, {"set": "payrollgroup", "value": 40}, {"click": "payrollscene"},
             {"closed": "hsas_payrollgrpschis", "selected": [2]}, {"set": "period", "value": 51},
             {"operate": "save"}, {"answer": "Yes"}]""");
        JSONObject shown = runner.journal().of("show").get(0).getJSONObject("show");
        assertEquals("hsas_payrollgrpschis", shown.getString("billFormId"));
        assertTrue(runner.journal().last("confirm").getString("text").startsWith("薪资核算任务保存后"));
        // Excluding the seeded task 90 leaves only what this script saved.
        List<DynamicObject> saved = DataStore.get().find("hsas_calpayrolltask", new QFilter("id", "!=", 90L));
        assertEquals(1, saved.size());
        DynamicObject task = saved.get(0);
        assertEquals(5L, task.getLong("org.id"));
        assertEquals(61L, task.getLong("payrollscene.id"));
        // Task 90 already exists for the same group, scene and period, and the new task is
        // expected to be the second count. That count also appears in the generated name, which
        // joins the scene name, the period name and the count.
        assertEquals("2", task.getString("calcount"));
        assertEquals("月薪2026-01第2次", task.getString("name"));
        assertEquals(1, task.getDynamicObjectCollection("tracker").size());
        // created with the scene's rule and group version, so the group's persons are added
        assertEquals("1", task.getString("taskstatus"));
        assertEquals(401L, task.getLong("payrollgroupv.id"));
        assertEquals("hsas_calpersonaddprogress", runner.journal().last("show").getJSONObject("show").getString("formId"));
        // Only one person is expected, because salary file 81 has one current version; row 811 is
        // its non-current version.
        assertEquals(1, DataStore.get().find("hsas_calperson", new QFilter("caltask", "=", task.getPkValue())).size());
    }

    @Test
    void theScenePickerListsTheScenesOfTheGroupVersionInEffectToday() {
        // The open step plays the picker form, so the list entry comes from the scene list opened
        // for group 40.
        FormRunner runner = run("""
            [{"set": "payrollgroup", "value": 40}, {"click": "payrollscene"}, {"open": "hsas_payrollgrpschis"}]""");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_sceneinfolist", shown.getString("formId"));
        assertEquals(40L, shown.getJSONObject("params").getLongValue("payRollGrpId"));
        com.alibaba.fastjson.JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        // History row 3 names group version 400 rather than the seeded version 401, and it is left
        // out, so only row 2 is listed.
        assertEquals(1, rows.size());
        assertEquals(2L, rows.getJSONObject(0).getLongValue("id"));
    }

    @Test
    void aRuleVersionThatNoLongerAllowsCoverDeletesTheCoverDataOfThatItemAfterTheConfirmation() {
        // Rule versions 311 and 312 share boid 31. Item 22 allows cover in 311 but not in 312,
        // while item 21 allows it in both. Task 591 uses 311 and has person 5911 with cover data
        // for both items. The script opens the task from the list, switches to 312, saves and
        // confirms.
        FormRunner runner = new FormRunner().run(JSON.parseObject("""
            {"user": 1, "form": "hsas_caltasklist", "data": {
              "hsas_calrule": [{"id": 311, "boid": 31, "calruleitementry": [{"id": 1, "salaryitem": 21, "allowcover": true},
                {"id": 2, "salaryitem": 22, "allowcover": true}]}, {"id": 312, "boid": 31, "calruleitementry": [
                {"id": 3, "salaryitem": 21, "allowcover": true}, {"id": 4, "salaryitem": 22, "allowcover": false}]}],
              "hsas_calpayrolltask": [{"id": 591, "taskstatus": "2", "tasktype": "0", "calrulev": 311}],
              "hsas_calperson": [{"id": 5911, "caltask": 591, "calstatus": "1"}],
              "hsas_calresultcoverdata": [{"id": 5921, "calperson": 5911, "salaryitem": 22}, {"id": 5922, "calperson": 5911, "salaryitem": 21}]},
             "steps": [{"select": [591]}, {"item": "bar_modify"}, {"open": "hsas_calpayrolltask"}, {"set": "calrulev", "value": 312},
               {"operate": "save"}, {"answer": "Yes"}]}"""));
        assertEquals("result_cover_callback", runner.journal().last("confirm").getString("callback"));
        // Only cover row 5922, for item 21, should survive. Row 5921, for item 22, is deleted.
        assertEquals(List.of(5922L), DataStore.get().find("hsas_calresultcoverdata", new QFilter("id", ">", 0L)).stream()
            .map(d -> d.getLong("id")).collect(java.util.stream.Collectors.toList()));
    }
}
