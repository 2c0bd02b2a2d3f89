/*
 * Runs the payroll task list plugin's create approval bill toolbar item over selected tasks, and
 * checks the dialog, the background job and what the job stores. Selecting tasks and clicking
 * bar_createapprove opens the approval bill view. Closing it under callback calapproveviewclose
 * with a template boid starts a background job, which the test waits on with Background.await
 * before reading results. In task 1301, persons 31 and 32 are in status 13 with no hold, 33 is in
 * status 1 and 34 is on hold. Task 1302 is in status 5, 1303 belongs to org 6, and 1304 holds
 * persons 41 and 42.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;

class CalPayRollTaskApproveBillListTest {
    /**
     * One %s slot for steps, which are written as double-quoted JSON and are not rewritten.
     * Template 81 carries boid 80 and is not the current version, and the dialog answers with 80.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_caltasklist", "plugins": ["kd.swc.hsas.formplugin.web.guide.CalPayRollTaskApproveBillList"],
         "data": {
          "bos_org": [{"id": 5, "name": "总部"}, {"id": 6, "name": "分部"}],
          "hsas_calpayrolltask": [{"id": 1301, "number": "T1", "name": "一月工资", "taskstatus": "4", "tasktype": "1", "org": 5},
            {"id": 1302, "number": "T2", "name": "二月工资", "taskstatus": "5", "tasktype": "1", "org": 5},
            {"id": 1303, "number": "T3", "name": "分部工资", "taskstatus": "4", "tasktype": "1", "org": 6},
            {"id": 1304, "number": "T4", "name": "三月工资", "taskstatus": "4", "tasktype": "1", "org": 5}],
          "hsas_salaryfile": [{"id": 71, "status": "C"}],
          "hsas_calperson": [{"id": 31, "caltask": 1301, "salaryfile": 71, "calstatus": "13", "calresultid": 331},
            {"id": 32, "caltask": 1301, "salaryfile": 71, "calstatus": "13", "calresultid": 332},
            {"id": 33, "caltask": 1301, "salaryfile": 71, "calstatus": "1"},
            {"id": 34, "caltask": 1301, "salaryfile": 71, "calstatus": "13", "calresultid": 334, "onholdstatus": "1"},
            {"id": 41, "caltask": 1304, "salaryfile": 71, "calstatus": "13"}, {"id": 42, "caltask": 1304, "salaryfile": 71, "calstatus": "13"}],
          "hsas_approvebilltpl": [{"id": 81, "boid": 80, "datastatus": "1", "iscurrentversion": false}],
          "perm_admin": [{"id": 1, "user": 1}]},
         "steps": %s}
        """;

    /**
     * Unlike the other test helpers, steps go in unchanged, so callers escape their own double
     * quotes.
     */
    static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    @Test
    void createApprovalBillsRunsOverTheTasksPersonsAndShowsTheResultBoard() {
        // Selecting 1301 and 1302 opens the bill view, whose calPersonCalTableMap param holds two
        // entries.
        FormRunner runner = run("[{\"select\": [1301, 1302]}, {\"item\": \"bar_createapprove\"}]");
        JSONObject dialog = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calviewapprovebill", dialog.getString("formId"));
        assertEquals(2, dialog.getJSONObject("params").getJSONObject("calPersonCalTableMap").size());

        // The close data is copied into a HashMap because Map.of returns an immutable map, which
        // the receiving code could not change.
        runner.step(new JSONObject().fluentPut("closed", "calapproveviewclose")
            .fluentPut("data", new java.util.HashMap<>(java.util.Map.of("approveBillTplId", 80L))));
        // Blocks until the background job ends; without it the board and stored bill might not
        // exist yet.
        kd.bos.runner.Background.await();
        JSONObject board = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calprocesshandler", board.getString("formId"));
        // tryLock on task 1301 is expected to return null, and release with the same arguments
        // follows at once.
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", "1301", "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", "1301", "x");

        // Closes the handler, steps back, and opens the operation result, which has one entry row
        // with a success count of 2.
        runner.step(JSON.parseObject("{\"open\": \"hsas_calprocesshandler\"}"));
        runner.step(JSON.parseObject("{\"operate\": \"close\"}"));
        runner.step(JSON.parseObject("{\"back\": true}"));
        runner.step(JSON.parseObject("{\"open\": \"hsas_caloperationresult\"}"));
        assertEquals(1, runner.view().getModel().getEntryRowCount("entryentity"));
        assertEquals(2, runner.view().getModel().getValue("successcount", 0));
        // One bill holds two entries, the first with person 31's calresultid 331. Person 31 moves
        // to status 15 while 33 stays at 1, and the result text reports task 1302 as already
        // approved.
        DynamicObject bill = DataStore.get().find("hsas_approvebill").get(0);
        assertEquals(2, bill.getDynamicObjectCollection("calentryentity").size());
        assertEquals(331L, bill.getDynamicObjectCollection("calentryentity").get(0).getLong("caltableid"));
        assertEquals("15", DataStore.get().load("hsas_calperson", 31).getString("calstatus"));
        assertEquals("1", DataStore.get().load("hsas_calperson", 33).getString("calstatus"));
        String result = runner.journal().last("text").toJSONString();
        assertTrue(result.contains("核算任务已审批通过，不能再做生成审批单操作。"), result);
    }

    @Test
    void theBillTakesOnlyThePersonsChosenInTheDialog() {
        // With isAll false and calPersons given as the string "[42]", the bill for task 1304 takes
        // only person 42.
        FormRunner runner = run("[{\"select\": [1304]}, {\"item\": \"bar_createapprove\"}]");
        runner.step(new JSONObject().fluentPut("closed", "calapproveviewclose").fluentPut("data",
            new java.util.HashMap<>(java.util.Map.of("approveBillTplId", 80L, "isAll", false, "calPersons", "[42]"))));
        kd.bos.runner.Background.await();
        DynamicObject bill = DataStore.get().find("hsas_approvebill").get(0);
        assertEquals(1, bill.getDynamicObjectCollection("calentryentity").size());
        assertEquals(42L, bill.getDynamicObjectCollection("calentryentity").get(0).getLong("calpersonid"));
    }

    @Test
    void tasksOfTwoOrgsAreRefused() {
        // Tasks of org 5 (1301) and org 6 (1303) selected together raise the single-org error.
        FormRunner runner = run("[{\"select\": [1301, 1303]}, {\"item\": \"bar_createapprove\"}]");
        assertEquals("每次只允许对一个算发薪管理组织的数据进行生成审批单操作。", runner.journal().last("error").getString("text"));
    }
}
