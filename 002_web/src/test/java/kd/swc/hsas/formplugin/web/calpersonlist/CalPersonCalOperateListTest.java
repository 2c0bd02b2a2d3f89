/*
 * Exercises the calculation person list plugin for one payroll task. Each test formats into DATA a
 * task id, the tax switch of its rule, the item its tax scheme maps as tax result, any existing
 * calculation records and a step script. Persons 101, 102 and 103 have calculation status 1, 10
 * and 13, which decide who can be calculated or rolled back. Each test uses its own task id, and
 * most end by releasing the task lock under the operation holding it.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalPersonCalOperateListTest {
    static final long TASK = 9000000020L;
    static final String DATA = """
        {"user": 1, "form": "hsas_calperson", "plugins": ["kd.swc.hsas.formplugin.web.calpersonlist.CalPersonCalOperateList"],
         "params": {"payrolltaskdataid": %1$d, "name": "一月工资"}, "data": {
          "hsas_calpayrolltask": [{"id": %1$d, "number": "T20", "name": "一月工资", "taskstatus": "2", "calrulev": 31, "tasktype": "1",
            "org": 1, "country": 7, "startdate": "2026-01-01", "enddate": "2026-01-31"}],
          "hsas_calrule": [{"id": 31, "name": "规则", "opentaxcal": "%2$s", "calruleitementry": [{"salaryitem": 201, "seq": 1},
            {"salaryitem": 202, "seq": 2}, {"salaryitem": 203, "seq": 3}, {"salaryitem": 204, "seq": 4}]}],
          "hsbs_salaryitem": [{"id": 201, "number": "S1", "name": "基本工资", "calblock": "0", "taxtag": "0"},
            {"id": 202, "number": "S2", "name": "实发", "calblock": "1", "taxtag": "0"},
            {"id": 203, "number": "S3", "name": "应税额", "calblock": "0", "taxtag": "1"},
            {"id": 204, "number": "S4", "name": "个税", "calblock": "1", "taxtag": "2"}],
          "hsbs_taxprojscheme": [{"id": 301, "name": "方案", "org": 1, "country": 7, "status": "C", "enable": "1", "iscurrentversion": true},
            {"id": 302, "name": "方案", "boid": 301, "bsed": "2025-01-01", "datastatus": "1",
             "salarymapentry": [{"presalaryitem": 203}], "taxmapentry": [{"aftersalaryitem": %3$d}]}],
          "hsas_calrecord": %4$s,
          "hsas_calperson": [{"id": 101, "name": "张三", "caltask": %1$d, "calstatus": "1"},
            {"id": 102, "name": "李四", "caltask": %1$d, "calstatus": "10"}, {"id": 103, "name": "王五", "caltask": %1$d, "calstatus": "13"}]},
         "steps": %5$s}
        """;

    /**
     * Placeholders in order: task id, rule opentaxcal, mapped tax result item, hsas_calrecord rows
     * and steps.
     */
    static FormRunner run(long task, String tax, long mapped, String records, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, task, tax, mapped, records, steps)));
    }

    static void release(long task, String op) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(task), op);
    }

    @Test
    void calculateChecksTheRunningCalculationAndTheCalculablePersons() {
        FormRunner running = run(TASK, "0", 204, "[{\"id\": 1, \"caltask\": " + TASK + ", \"optype\": \"1\", \"calstatus\": \"1\"}]",
            "[{\"select\": [101]}, {\"item\": \"bar_cal\"}]");
        // A record with optype 1 and calstatus 1 counts as a calculation still running and blocks
        // a new one.
        assertEquals("T20正在进行计算中，请在计算完成后再计算。", running.journal().last("error").getString("text"));
        FormRunner none = run(TASK, "0", 204, "[]", "[{\"select\": [103]}, {\"item\": \"bar_cal\"}]");
        // Person 103 has status 13, which is outside the calculable statuses the message lists.
        assertEquals("只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算。",
            none.journal().last("error").getString("text"));
        // A null from tryLock shows the task was free, so the refused calculation left no lock.
        // The test then releases the lock it just took as x.
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK), "x"));
        release(TASK, "x");
    }

    @Test
    void calculateWithTaxNeedsTheTaxItemSchemeToMapEveryTaxItem() {
        // Tax calculation is on, but the scheme maps 202 as tax result while the rule's tax result
        // item is 204, so S4 is reported. 203 is mapped as source and is not listed.
        FormRunner unmapped = run(TASK + 1, "1", 202, "[]", "[{\"select\": [101]}, {\"item\": \"bar_cal\"}]");
        JSONObject shown = unmapped.journal().last("show").getJSONObject("show");
        assertEquals("当前核算任务对应的个税项目映射方案[方案]未包含以下个税源项目/个税结果项目。", shown.getJSONObject("params").getString("title"));
        assertEquals("[S4：个税]", shown.getJSONObject("params").getString("failList"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 1), "x"));
        release(TASK + 1, "x");
    }

    @Test
    void confirmedCalculationOpensTheProgressOnceTheParametersAreCached() {
        // Of 101 and 103, only 101 is calculable. The mode confirm answers through callback
        // hsas_calconfirm.
        FormRunner runner = run(TASK + 2, "1", 204, "[]", "[{\"select\": [101, 103]}, {\"item\": \"bar_cal\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calmodeconfirm", shown.getString("formId"));
        assertEquals("hsas_calconfirm", shown.getString("callback"));
        // The confirm callback looks up its parameters under swc_cal_param_ plus the returned
        // cacheUUID, so they are put there before the close is replayed.
        SWCAppCache.get("swc_cal_param_u1").put("cal_param", List.of(Map.of("calRecordId", 5)));
        runner.step(JSON.parseObject("{\"closed\": \"hsas_calconfirm\", \"data\": {\"taskInfo\": {\"1\": 2}, \"cacheUUID\": \"u1\"}}"));
        JSONObject progress = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calprogress", progress.getString("formId"));
        assertEquals(5, progress.getJSONObject("params").getIntValue("calRecordId"));
        assertEquals(true, progress.getJSONObject("params").getBoolean("openTaxCal"));
        // With taskInfo 6000 and UUID u2, the check-wait page is shown instead of the progress
        // page.
        runner.step(JSON.parseObject("{\"closed\": \"hsas_calconfirm\", \"data\": {\"taskInfo\": {\"1\": 6000}, \"cacheUUID\": \"u2\"}}"));
        assertEquals("hsas_calcheckwait", runner.journal().last("show").getJSONObject("show").getString("formId"));
        // The check result is stored per task under check_cert_result_ plus the UUID; a failed
        // result turns its prompts into the error.
        SWCAppCache.get("SWC_CALCHECK_1").put("check_cert_result_u1", new java.util.HashMap<>(Map.of("success", false,
            "prompts", "证照校验未通过")));
        runner.step(JSON.parseObject("{\"closed\": \"hsas_calcheckwait\", \"data\": {\"cacheUUID\": \"u1\"}}"));
        assertEquals("证照校验未通过", runner.journal().last("error").getString("text"));
        // The app cache is shared, so it is cleared to keep these parameters out of other tests.
        SWCAppCache.get("swc_cal_param_u1").clear();
        release(TASK + 2, "donothing_cal");
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aConfirmWhoseParametersNeverArriveEndsWithAnErrorAndReleasesTheLock() {
        FormRunner runner = run(TASK + 6, "0", 204, "[]", "[{\"select\": [101]}, {\"item\": \"bar_cal\"}]");
        // The interrupt flag lets the wait for parameters under UUID none, which never arrive, end
        // at once. Thread.interrupted clears the flag after the step.
        Thread.currentThread().interrupt();
        runner.step(JSON.parseObject("{\"closed\": \"hsas_calconfirm\", \"data\": {\"taskInfo\": {\"1\": 1}, \"cacheUUID\": \"none\"}}"));
        Thread.interrupted();
        assertEquals("计算参数准备失败，请重新计算。", runner.journal().last("error").getString("text"));
        // The failed preparation must release the lock taken at bar_cal.
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 6), "x"));
        release(TASK + 6, "x");
    }

    @Test
    void theCalculateChecksNarrowThePersonsAndCountThemInTheCachedContext() {
        FormRunner runner = run(TASK + 5, "0", 204, "[]", "[{\"select\": [101, 103]}, {\"item\": \"bar_cal\"}]");
        // The checks store a CalPayRollTaskContext as JSON in the page cache; its first valid task
        // holds the persons that passed.
        CalPayRollTask task = SerializationUtils.fromJsonString(runner.view().getPageCache().get("calPayRollTaskContext"),
            CalPayRollTaskContext.class).getValidDatas().get(0);
        assertEquals(List.of(101L), task.getCalPersons());
        // calCount is the number of persons kept, as a string.
        assertEquals("1", task.getOperationParam().get("calCount"));
        release(TASK + 5, "donothing_cal");
    }

    @Test
    void rollBackConfirmsThenRecordsTheRequestAndRollsThePersonsBack() {
        FormRunner empty = run(TASK + 3, "0", 204, "[]", "[{\"item\": \"bar_cancelcal\"}]");
        // A rollback with no selection is refused with a tip before any dialog opens.
        assertEquals("请至少选择一条汇总行数据进行操作。", empty.journal().last("tip").getString("text"));
        FormRunner runner = run(TASK + 3, "0", 204, "[]", "[{\"select\": [101, 102]}, {\"item\": \"bar_cancelcal\"},"
            + " {\"closed\": \"cancelCalConfirm\", \"data\": {\"result\": \"success\"}}]");
        JSONObject confirm = runner.journal().of("show").get(0).getJSONObject("show");
        // 102 (status 10) can be rolled back and 101 (status 1) cannot, so the confirm shows 1 and
        // 1.
        assertEquals("1", confirm.getJSONObject("params").getString("cancelCalCount"));
        assertEquals("1", confirm.getJSONObject("params").getString("failCount"));
        // After the confirm returns success, 102 is back at status 1, and a record with optype 2
        // and calstatus 2 plus a finished request are stored.
        assertEquals("1", DataStore.get().load("hsas_calperson", 102).getString("calstatus"));
        var record = DataStore.get().find("hsas_calrecord").get(0);
        assertEquals("2", record.getString("optype"));
        assertEquals("2", record.getString("calstatus"));
        assertEquals("finished", DataStore.get().find("hsas_calrequest").get(0).getString("runstatus"));
        assertEquals("hsas_cancelcalprogress", runner.journal().last("show").getJSONObject("show").getString("formId"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 3), "x"));
        release(TASK + 3, "x");
    }

    @Test
    void reportHistoryAndResultDetailOpenTheirPages() {
        FormRunner runner = run(TASK + 4, "0", 204, "[]", "[{\"item\": \"bar_calreporthis\"}]");
        JSONObject his = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calrecord", his.getString("billFormId"));
        // Report history lists hsas_calrecord filtered by this task's id.
        assertEquals("[(caltask.id = " + (TASK + 4) + ")]", his.getString("filters"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(77L));
        // Closing the detail page with a selected row opens the result with that row's key as
        // calResultTplId.
        runner.view().closedCallBack(null, "closecaldetailpage", rows);
        assertEquals(77, runner.journal().last("show").getJSONObject("show").getJSONObject("params").getIntValue("calResultTplId"));
        DataStore.get().delete("hsas_calpayrolltask", TASK + 4);
        // The same close after the task is deleted gives the deleted-task error instead.
        runner.view().closedCallBack(null, "closecaldetailpage", rows);
        assertEquals("当前核算任务可能被删除,请检查。", runner.journal().last("error").getString("text"));
    }
}
