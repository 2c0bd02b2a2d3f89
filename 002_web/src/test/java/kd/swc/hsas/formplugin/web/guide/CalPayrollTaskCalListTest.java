/*
 * Exercises the calculate, rollback and report-history buttons of the payroll task list for a user
 * with admin rights. Tasks 1401 and 1403 use a rule with one salary item and 1402 a rule with
 * none. 1404 has task type 2, and 1405 uses a rule whose second row names item 29, which is not
 * seeded. Person status 1 marks the uncalculated persons. Tests whose calculation goes through
 * release the lock under donothing_cal.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.FormRunner;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;

class CalPayrollTaskCalListTest {
    static final String DATA = """
        {"user": 1, "form": "hsas_caltasklist", "plugins": ["kd.swc.hsas.formplugin.web.guide.CalPayrollTaskCalList"],
         "data": {
          "hsbs_salaryitem": [{"id": 21, "number": "SI01", "name": "基本工资"}],
          "hsas_calrule": [{"id": 31, "name": "规则", "opentaxcal": "0", "calruleitementry": [{"id": 311, "salaryitem": 21, "seq": 1}]},
            {"id": 32, "name": "空规则", "opentaxcal": "0"}, {"id": 33, "name": "残缺规则", "opentaxcal": "0",
              "calruleitementry": [{"id": 331, "salaryitem": 21, "seq": 1}, {"id": 332, "salaryitem": 29, "seq": 2}]}],
          "hsas_calpayrolltask": [{"id": 1401, "number": "T1", "name": "一月工资", "taskstatus": "4", "tasktype": "1", "calrulev": 31},
            {"id": 1402, "number": "T2", "name": "二月工资", "taskstatus": "4", "tasktype": "1", "calrulev": 32},
            {"id": 1403, "number": "T3", "name": "三月工资", "taskstatus": "4", "tasktype": "1", "calrulev": 31},
            {"id": 1404, "number": "T4", "name": "历史工资", "taskstatus": "4", "tasktype": "2", "calrulev": 31},
            {"id": 1405, "number": "T5", "name": "五月工资", "taskstatus": "4", "tasktype": "1", "calrulev": 33}],
          "hsas_calperson": [{"id": 41, "caltask": 1401, "calstatus": "1"}, {"id": 42, "caltask": 1401, "calstatus": "10"},
            {"id": 43, "caltask": 1401, "calstatus": "13"}, {"id": 44, "caltask": 1403, "calstatus": "1"}],
          "perm_admin": [{"id": 1, "user": 1}]},
         "steps": %s}
        """;

    /**
     * Fills only the step script; every test using it shares the same seed data.
     */
    static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    @Test
    void calculatingOneTaskConfirmsItsCalculablePersonsThenOpensTheProcessPage() {
        FormRunner runner = run("[{\"select\": [1401]}, {\"item\": \"bar_cal\"}, {\"open\": \"hsas_singlecaltaskconfirm\"},"
            + " {\"set\": \"radiogroup\", \"value\": \"uncal\"}, {\"click\": \"btnok\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_caltaskcalprocess", shown.getString("formId"));
        JSONObject calParam = JSON.parseArray(shown.getJSONObject("params").getString("calParamList")).getJSONObject(0);
        assertEquals(1401L, calParam.getLongValue("calTaskId"));
        assertEquals("[41]", calParam.getString("calPersonIds"));
        // The task stays locked by the calculation after the process page opens. tryLock returns
        // the holder, whose operation is named 计算.
        assertEquals("计算", PayrollTaskHelper.tryLock("hsas_calpayrolltask", "1401", "x").getCalPersonOperationEnum()
            .getOperationName());
        PayrollTaskHelper.release("hsas_calpayrolltask", "1401", "donothing_cal");
    }

    @Test
    void calculatingTwoTasksConfirmsThemTogetherThenOpensTheProcessPage() {
        // Two selected tasks are confirmed together in hsas_caltaskconfirm, and the process page
        // gets one parameter entry for each.
        FormRunner runner = run("[{\"select\": [1401, 1403]}, {\"item\": \"bar_cal\"}, {\"open\": \"hsas_caltaskconfirm\"},"
            + " {\"click\": \"btnok\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_caltaskcalprocess", shown.getString("formId"));
        assertEquals(2, JSON.parseArray(shown.getJSONObject("params").getString("calParamList")).size());
        PayrollTaskHelper.release("hsas_calpayrolltask", "1401", "donothing_cal");
        PayrollTaskHelper.release("hsas_calpayrolltask", "1403", "donothing_cal");
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aConfirmWhoseParametersNeverArriveEndsWithAnErrorAndReleasesTheLock() {
        FormRunner runner = run("[{\"select\": [1401]}, {\"item\": \"bar_cal\"}]");
        // The interrupt flag is set so the wait for parameters under UUID none ends at once; the
        // flag is cleared right after the step.
        Thread.currentThread().interrupt();
        runner.step(JSON.parseObject("{\"closed\": \"hsas_singlecaltaskconfirm\", \"data\": {\"taskInfo\": {\"1401\": 1},"
            + " \"cacheUUID\": \"none\"}}"));
        Thread.interrupted();
        assertEquals("计算参数准备失败，请重新计算。", runner.journal().last("error").getString("text"));
        // A null from tryLock means the failure left task 1401 unlocked. The lock just taken as x
        // is then released.
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", "1401", "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", "1401", "x");
    }

    @Test
    void aRuleWithoutItemsIsRefusedAndRollBackAsksFirst() {
        FormRunner refused = run("[{\"select\": [1402]}, {\"item\": \"bar_cal\"}]");
        // Rule 32 has no item rows, so the task is refused and named by its number.
        assertEquals("编码为T2的核算任务：计算规则未添加薪酬项目，不能进行计算操作", refused.journal().last("tip").getString("text"));
        // Rollback first shows its confirm, and closing that confirm with no data must leave the
        // task unlocked.
        FormRunner rollBack = run("[{\"select\": [1401]}, {\"item\": \"bar_cancelcal\"}, {\"closed\": \"hsas_cancelcaltaskconfirm\"}]");
        assertEquals("hsas_cancelcaltaskconfirm", rollBack.journal().last("show").getJSONObject("show").getString("formId"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", "1401", "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", "1401", "x");
    }

    @Test
    void aHistoryImportTaskIsNotCalculated() {
        FormRunner runner = run("[{\"select\": [1404]}, {\"item\": \"bar_cal\"}]");
        // Task 1404 has task type 2 and is refused with this tip.
        assertEquals("历史数据引入类型的核算任务仅允许查询和发布工资条。", runner.journal().last("tip").getString("text"));
    }

    @Test
    void aTaskDeletedAfterItWasSelectedIsNamedByItsNumber() {
        FormRunner runner = run("[{\"select\": [1401]}]");
        // The task is deleted after it was selected, yet the tip still names it by its number T1.
        kd.bos.runner.DataStore.get().delete("hsas_calpayrolltask", 1401L);
        runner.step(JSON.parseObject("{\"item\": \"bar_cal\"}"));
        assertEquals("编码为T1的核算任务：核算任务已经被删除。", runner.journal().last("tip").getString("text"));
    }

    @Test
    void aTaxTaskIsCalculatedWithTheTaxItemSchemeVersion() {
        // Uses its own data: a tax rule whose source item 22 and result item 23 are both mapped by
        // scheme version 72, which belongs to the current scheme 71 of the task's org and country.
        FormRunner runner = new FormRunner().run(JSON.parseObject("""
            {"user": 1, "form": "hsas_caltasklist", "data": {"bos_org": [{"id": 11}], "bd_country": [{"id": 86}],
              "hsbs_salaryitem": [{"id": 21, "calblock": "0"}, {"id": 22, "calblock": "0", "taxtag": "1"},
                {"id": 23, "calblock": "1", "taxtag": "2"}, {"id": 24, "calblock": "1"}],
              "hsas_calrule": [{"id": 34, "opentaxcal": "1", "calruleitementry": [{"id": 1, "salaryitem": 21, "seq": 1},
                {"id": 2, "salaryitem": 22, "seq": 2}, {"id": 5, "salaryitem": 23, "seq": 3}, {"id": 6, "salaryitem": 24, "seq": 4}]}],
              "hsbs_taxprojscheme": [{"id": 71, "boid": 71, "org": 11, "country": 86, "status": "C", "enable": "1",
                "iscurrentversion": true, "bsed": "2026-01-01", "datastatus": "1"}, {"id": 72, "boid": 71, "iscurrentversion": false,
                "bsed": "2026-01-01", "datastatus": "1", "salarymapentry": [{"id": 3, "presalaryitem": 22}],
                "taxmapentry": [{"id": 4, "aftersalaryitem": 23}]}],
              "hsas_calpayrolltask": [{"id": 1701, "number": "T", "taskstatus": "4", "tasktype": "0", "calrulev": 34, "org": 11,
                "country": 86, "startdate": "2026-12-01", "enddate": "2026-12-31"}],
              "hsas_calperson": [{"id": 1711, "caltask": 1701, "calstatus": "1"}], "perm_admin": [{"id": 1, "user": 1}]},
             "steps": [{"select": [1701]}, {"item": "bar_cal"}]}"""));
        JSONObject task = JSON.parseArray(runner.journal().last("show").getJSONObject("show").getJSONObject("params")
            .getString("calPayRollTasks")).getJSONObject(0);
        // The operation parameters carry the id of the scheme version (72), not the id of the
        // current scheme record (71).
        assertEquals("72", task.getJSONObject("operationParam").getString("TAXITEMSCHEMEVID"));
        PayrollTaskHelper.release("hsas_calpayrolltask", "1701", "donothing_cal");
    }

    @Test
    void aRuleRowWhoseSalaryItemIsGoneIsNamedByItsRowNumber() {
        FormRunner runner = run("[{\"select\": [1405]}, {\"item\": \"bar_cal\"}]");
        // Row 2 of rule 33 names item 29, which is not in the data, so the tip points at that row
        // number.
        assertEquals("计算规则[残缺规则]的第2行分录的薪酬项目不存在或被删除了，请重新维护计算规则", runner.journal().last("tip").getString("text"));
    }

    @Test
    void reportHistoryListsTheTasksCalculationRecords() {
        FormRunner runner = run("[{\"select\": [1401, 1402]}, {\"item\": \"bar_calreporthis\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calrecord", shown.getString("billFormId"));
        // Both selected tasks go into one in-filter on caltask.id.
        assertEquals("(caltask.id in [1401, 1402])", shown.getJSONArray("filters").getString(0));
    }
}
