/*
 * Drives the hsas_calperson list with the CalPersonOperateList plugin, for a payroll task with two
 * persons: 101 in status "1" on file 71/711, and 102 in status "10" on file 72/721. Each test uses
 * its own offset from TASK, so locks and cache keys do not collide. Most tests release the task
 * and person locks they leave held, or remove the cache entries they wrote. A lock is probed with
 * PayrollTaskHelper.tryLock under owner "x", where null means the task was free.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

class CalPersonOperateListTest {
    static final long TASK = 9000000001L;
    /**
     * %1$d is the task id, %2$s the task status and %3$s the steps.
     * CalGetAddFilesProgressPluginTest reuses this script.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_calperson", "plugins": ["kd.swc.hsas.formplugin.web.calpersonlist.CalPersonOperateList"],
         "params": {"payrolltaskdataid": %1$d}, "data": {
          "hsas_calpayrolltask": [{"id": %1$d, "number": "T1", "name": "一月工资", "taskstatus": "%2$s", "calrulev": 31,
            "payrollgroup": 41, "period": 51, "payrollscenev": 61}],
          "hsas_calrule": [{"id": 31, "name": "规则", "datastatus": "1", "opentaxcal": "0"}],
          "hsas_calperiod": [{"id": 51, "name": "2026-01"}], "hsas_payrollscene": [{"id": 61, "name": "月薪"}],
          "hsas_salaryfile": [{"id": 71, "number": "F1", "iscurrentversion": true},
            {"id": 72, "number": "F2", "iscurrentversion": true},
            {"id": 711, "boid": 71, "number": "F1", "iscurrentversion": false, "datastatus": "1", "payrollgroup": 41},
            {"id": 721, "boid": 72, "number": "F2", "iscurrentversion": false, "datastatus": "1", "payrollgroup": 41}],
          "hsas_calperson": [{"id": 101, "name": "张三", "caltask": %1$d, "salaryfile": 71, "salaryfilev": 711, "calstatus": "1"},
            {"id": 102, "name": "李四", "caltask": %1$d, "salaryfile": 72, "salaryfilev": 721, "calstatus": "10"}]},
         "steps": %3$s}
        """;

    static FormRunner run(long task, String status, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, task, status, steps)));
    }

    @Test
    void taxSwitchPutsTheLastChoiceInTheAppCache() {
        // Tax calculation is switched on and then off, and the app cache keeps the last choice, so
        // enableTaxCal ends up false.
        run(TASK, "2", "[{\"item\": \"bar_opentax\"}, {\"item\": \"bar_closetax\"}]");
        Map<?, ?> param = SWCAppCache.get("hsbs_tax_cal_param").get("hsbs_tax_cal_param", Map.class);
        assertEquals(Boolean.FALSE, param.get("enableTaxCal"));
        SWCAppCache.get("hsbs_tax_cal_param").clear();
    }

    @Test
    void addPersonsIsRefusedOnAnApprovedTaskAndElseFetchesTheAddableFiles() {
        // Task status "5" makes bar_add fail with the already-approved error, and the task is left
        // unlocked.
        FormRunner refused = run(TASK + 1, "5", "[{\"item\": \"bar_add\"}]");
        assertEquals("核算任务已审批通过，不允许再添加核算人员。", refused.journal().last("error").getString("text"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 1), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 1), "x");

        // Clears the store so that only the second script's records are in it.
        DataStore.get().clear();
        // Both persons sit on file 71, so the fetch should find only version 721 as addable.
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA, TASK + 2, "2", "[]")
            .replace("\"salaryfile\": 72, \"salaryfilev\": 721", "\"salaryfile\": 71, \"salaryfilev\": 711")));
        runner.step(JSON.parseObject("{\"item\": \"bar_add\"}"));
        // Waits for the background fetch before its progress is read from the cache.
        kd.bos.runner.Background.await();
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_getaddfilesprogress", shown.getString("formId"));
        CalGetCouldAddPersonProgressInfo info = SWCAppCache.get("cache_getperson_key_%s")
            .get("cache_getperson_key_" + (TASK + 2), CalGetCouldAddPersonProgressInfo.class);
        assertEquals(100, info.getPercent());
        assertEquals(java.util.List.of(721L), info.getFileIds());
        // tryLock returns the current holder, which here names the add-persons operation, so the
        // lock is released under addcalperson.
        CalPayRollTaskMutex held = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 2), "x");
        assertEquals("添加核算人员", held.getCalPersonOperationEnum().getOperationName());
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 2), "addcalperson");
    }

    @Test
    void deleteAsksThenDeletesTheUncalculatedPersonsAndReleasesTheLocks() {
        // Person 101 in status "1" is deleted and 102 in status "10" is kept, giving 2 in total, 1
        // deleted and 1 failed.
        FormRunner runner = run(TASK + 3, "2", "[{\"select\": [101, 102]}, {\"item\": \"bar_del\"}, {\"answer\": \"Yes\"}]");
        assertEquals("删除选择的2条记录后将无法恢复，确定要删除该记录吗？", runner.journal().last("confirm").getString("text"));
        assertNull(DataStore.get().load("hsas_calperson", 101));
        assertEquals("李四", DataStore.get().load("hsas_calperson", 102).getString("name"));
        assertEquals("共2条，删除成功1条，失败1条。", runner.journal().last("message").getString("text"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 3), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 3), "x");
    }

    @Test
    void deleteRefusedByAnotherOperationLeavesThatOperationsPersonLock() {
        // Holds an ADD person lock and the addcalperson task lock before deleting. The delete is
        // refused with a tip, and a non-null DELETE attempt shows that the ADD lock is still in
        // place.
        kd.swc.hsbp.business.calperson.CalPersonHelper.tryLock(TASK + 10, kd.swc.hsbp.common.enums.CalPersonLockEnum.ADD);
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 10), "addcalperson");
        FormRunner runner = run(TASK + 10, "2", "[{\"select\": [101]}, {\"item\": \"bar_del\"}]");
        assertTrue(runner.journal().last("tip").getString("text").contains("正在添加核算人员中"));
        assertNotNull(kd.swc.hsbp.business.calperson.CalPersonHelper.tryLock(TASK + 10, kd.swc.hsbp.common.enums.CalPersonLockEnum.DELETE));
        kd.swc.hsbp.business.calperson.CalPersonHelper.releaseLock(TASK + 10);
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 10), "addcalperson");
    }

    @Test
    void unauditAsksFirstThenRunsAgainAndUpdatesTheTaskStatus() {
        // Auditing 102 takes it from "10" to "13". Unaudit only asks at first, so the status stays
        // "13" until the Yes answer returns it to "10". The task status stays "4".
        FormRunner runner = run(TASK + 4, "4", "[{\"select\": [102]}, {\"item\": \"bar_audit\"}]");
        assertEquals("13", DataStore.get().load("hsas_calperson", 102).getString("calstatus"));
        runner.step(JSON.parseObject("{\"item\": \"bar_unaudit\"}"));
        assertEquals("13", DataStore.get().load("hsas_calperson", 102).getString("calstatus"));
        assertEquals("donothing_unaudit", runner.journal().last("confirm").getString("callback"));
        runner.step(JSON.parseObject("{\"answer\": \"Yes\"}"));
        assertEquals("10", DataStore.get().load("hsas_calperson", 102).getString("calstatus"));
        assertEquals("4", DataStore.get().load("hsas_calpayrolltask", TASK + 4).getString("taskstatus"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 4), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 4), "x");
    }

    @Test
    void auditTakesOnlyCalculatedPersonsAndUnauditOnlyAuditedOnes() {
        // Person 101 is uncalculated, so neither audit nor unaudit moves it from "1".
        run(TASK + 9, "4", "[{\"select\": [101]}, {\"item\": \"bar_audit\"}, {\"item\": \"bar_unaudit\"}, {\"answer\": \"Yes\"}]");
        assertEquals("1", DataStore.get().load("hsas_calperson", 101).getString("calstatus"));
    }

    @Test
    void updateWithoutSelectionConfirmsThenCollectsTheRefreshList() {
        // With no selection, refresh first asks for confirmation. The Yes answer opens the refresh
        // form in updateandadd mode, and after that form closes the lock is still held under
        // refreshcalperson.
        FormRunner runner = run(TASK + 5, "2", "[{\"item\": \"bar_refresh\"}, {\"answer\": \"Yes\"}]");
        assertTrue(runner.journal().last("confirm").getString("text").startsWith("未选择核算人员"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calpersonrefresh", shown.getString("formId"));
        assertEquals("updateandadd", shown.getJSONObject("params").getString("refreshType"));
        runner.step(JSON.parseObject("{\"operate\": \"close\"}"));
        assertNotNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 5), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 5), "refreshcalperson");
    }

    @Test
    void addExceptionalPersonsOpensTheirListAndClosingWithAPendingDeleteReleasesTheLocks() {
        // The add-exceptional list holds the task under addexccalperson. It is released before the
        // second run on the same task.
        FormRunner exc = run(TASK + 6, "2", "[{\"item\": \"bar_addexc\"}]");
        JSONObject shown = exc.journal().of("show").get(0).getJSONObject("show");
        assertEquals("hsas_addpersonlist", shown.getString("formId"));
        assertEquals("hsas_addexcpersonf7", shown.getString("billFormId"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 6), "addexccalperson");
        // Here the delete prompt is never answered and the list is closed instead. Afterwards the
        // DELETE person lock can be taken and the task lock is free.
        run(TASK + 6, "2", "[{\"select\": [101]}, {\"item\": \"bar_del\"}, {\"operate\": \"close\"}]");
        assertNull(kd.swc.hsbp.business.calperson.CalPersonHelper.tryLock(TASK + 6, kd.swc.hsbp.common.enums.CalPersonLockEnum.DELETE));
        kd.swc.hsbp.business.calperson.CalPersonHelper.releaseLock(TASK + 6);
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 6), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 6), "x");
    }

    @Test
    void moreThanFiveThousandPersonsAreDeletedInTheBackgroundWithProgress() {
        FormRunner runner = run(TASK + 7, "2", "[]");
        java.util.List<Object> ids = new java.util.ArrayList<>();
        // Ids 200000 through 205000 make 5001 persons, enough for the background delete path.
        for (long id = 200000; id < 205001; id++) {
            kd.bos.dataentity.entity.DynamicObject p = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("hsas_calperson");
            p.set("id", id);
            p.set("caltask", TASK + 7);
            p.set("calstatus", "1");
            DataStore.get().save(p);
            ids.add(id);
        }
        ((kd.bos.mvc.list.AbstractListView) runner.view()).select(ids);
        runner.step(JSON.parseObject("{\"item\": \"bar_del\"}"));
        runner.step(JSON.parseObject("{\"answer\": \"Yes\"}"));
        kd.bos.runner.Background.await();
        assertEquals("hsas_delcalpersonprogress", runner.journal().last("show").getJSONObject("show").getString("formId"));
        kd.swc.hsas.business.progress.CalPersonOPProgressInfo info = SWCAppCache.get("hsas").get("CAL_PERSON_DEL_CACHE_KEY_"
            + (TASK + 7), kd.swc.hsas.business.progress.CalPersonOPProgressInfo.class);
        // Total and finish both reach 5001, and only the two seeded persons remain.
        assertEquals(5001, info.getTotal());
        assertEquals(5001, info.getFinish());
        assertEquals(2, DataStore.get().find("hsas_calperson").size());
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 7), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 7), "x");
        SWCAppCache.get("hsas").remove("CAL_PERSON_DEL_CACHE_KEY_" + (TASK + 7));
    }
}
