/*
 * Tests the add-person progress dialog, opened as a child of the payroll task list for task 8.
 * progress puts a progress record into the hsas app cache under KEY, and the dialog reads it to
 * fill its labels and progress bar. open builds the fixture (task 8, schedule task 71), shows the
 * task list, then opens the dialog over it with taskId, name and any extra params. After each
 * test, clear drops the cache entry and releases the task lock, so no state carries into the next
 * test.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.bos.schedule.form.JobFormInfo;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class AddPersonProgressPluginTest {
    /**
     * The suffix 8 matches the taskId that open passes to the dialog.
     */
    private static final String KEY = "cache_addperson_key_8";
    private static final String OP = "addcalperson";

    @AfterEach
    void clear() {
        SWCAppCache.get("hsas").remove(KEY);
        PayrollTaskHelper.release("hsas_calpayrolltask", "8", OP);
    }

    /**
     * Total is fixed at 4, with one failed id under "nofile". For example, finish 2 gives success
     * 2 - 1 = 1, fail 1, remaining 4 - 2 = 2 and progress 2 / 4 = 50%. The start date 65 s back
     * shows as 00:01:05. The tests pair status 1 with a running task and status 2 with finish 4 at
     * the end.
     */
    private static void progress(int finish, int status) {
        CalPersonAddProgressInfo info = new CalPersonAddProgressInfo();
        info.setTotal(4);
        info.setFinish(finish);
        info.setStatus(status);
        info.setFailIds(Map.of("nofile", List.of(301L)));
        info.setStartDate(new Date(System.currentTimeMillis() - 65_000));
        SWCAppCache.get("hsas").put(KEY, info);
    }

    /** The task list, then the progress dialog of task 8 opened from it. */
    private static FormRunner open(Map<String, Object> params) {
        FormRunner runner = new FormRunner().run(JSON.parseObject("""
            {"user": 1, "data": {"hsas_calpayrolltask": [{"id": 8, "name": "任务A", "taskstatus": "2"}],
              "sch_task": [{"id": 71, "name": "自动添加", "status": "1"}]}}
            """));
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("hsas_calpayrolltask");
        // The task list is opened with no parent. It then becomes runner.view(), the parent passed
        // for the dialog, which is what the close and refresh checks rely on.
        runner.open(list, List.of(), null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_calpersonaddprogress");
        // Wrapped in a HashMap because the Map.of result is immutable and putAll must add the
        // per-test params.
        p.setCustomParams(new HashMap<>(Map.of("taskId", 8L, "name", "任务A")));
        p.getCustomParams().putAll(params);
        runner.open(p, List.of(), runner.view());
        return runner;
    }

    /**
     * Takes the last property entry for the control, so a label set several times yields its
     * latest value. Returns null if it was never set.
     */
    private static String label(FormRunner runner, String key) {
        return runner.journal().of("property").stream().filter(e -> key.equals(e.getString("control")))
            .reduce((a, b) -> b).map(e -> e.getString("value")).orElse(null);
    }

    @Test
    void theCountsFollowTheCacheAndTheEndShowsTheFailLink() {
        progress(2, 1);
        FormRunner runner = open(Map.of());
        assertEquals("50%", label(runner, "progress"));
        assertEquals("1", label(runner, "successcount"));
        assertEquals("1", label(runner, "failcount"));
        assertEquals("2", label(runner, "remaincount"));
        assertEquals("00:01:05", label(runner, "consumetime"));
        ProgressBar bar = runner.view().getControl("addprogressbarap");
        assertTrue(bar.isStarted());

        // The cache is moved to the finished state before the bar ticks. On that tick the dialog
        // reports 100, stops the bar and makes the fail detail link visible.
        progress(4, 2);
        runner.step(JSON.parseObject("{\"progress\": \"addprogressbarap\"}"));
        assertEquals(100, runner.journal().last("progress").getIntValue("progress"));
        assertFalse(bar.isStarted());
        assertTrue(runner.journal().of("visible").stream().anyMatch(e -> e.getBooleanValue("value")
            && "[\"faildetailhyper\"]".equals(e.getJSONArray("keys").toJSONString())));
    }

    /**
     * With isExc set, the fail link opens a bos_list of failed persons that carries isExc on, and
     * then closes the dialog. With isAuto set, the person list link opens hsas_calperson scoped to
     * task 8 through payrolltaskdataid.
     */
    @Test
    void theLinksOpenTheirListsOnTheTaskListAndClose() {
        progress(4, 2);
        FormRunner runner = open(Map.of("isExc", true));
        runner.step(JSON.parseObject("{\"click\": \"faildetailhyper\"}"));
        JSONObject shown = runner.journal().last("show");
        assertEquals("bos_list", shown.getString("form"));
        assertEquals("hsas_calpersonaddfaillist", shown.getJSONObject("show").getString("formId"));
        assertEquals("hsas_addfailcalperson", shown.getJSONObject("show").getString("billFormId"));
        assertEquals(Boolean.TRUE, shown.getJSONObject("show").getJSONObject("params").getBoolean("isExc"));
        assertTrue(((FormView) runner.view()).isClosed());

        runner = open(Map.of("isAuto", true));
        runner.step(JSON.parseObject("{\"click\": \"view_calpersonlist\"}"));
        shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calperson", shown.getString("billFormId"));
        assertEquals(8L, shown.getJSONObject("params").getLongValue("payrolltaskdataid"));
    }

    /**
     * Closing at status 1 stores an hr_bgtask carrying the dialog's type and a name built from the
     * task name, and marks it shown. The test reads the non-null tryLock result as the lock still
     * being taken.
     */
    @Test
    void closingBeforeTheEndMovesTheWorkToABackgroundTaskAndKeepsTheLock() {
        progress(2, 1);
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", "8", OP);
        FormRunner runner = open(Map.of());
        runner.view().close();
        DynamicObject task = DataStore.get().find("hr_bgtask").get(0);
        assertEquals("swc_hsas_addcalperson", task.getString("type"));
        assertEquals("添加核算人员_任务A", task.getString("name"));
        assertEquals(Boolean.TRUE, task.get("shown"));
        assertNotNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", "8", OP));
    }

    /**
     * Lists are counted before closing, so the plus one is the refresh that close itself asks for.
     * After the end, close deletes schedule record 71 and stores no background task. The null
     * tryLock result is read as the lock being released.
     */
    @Test
    void closingAfterTheEndDropsTheScheduleRefreshesTheTaskListAndReleasesTheLock() {
        progress(4, 2);
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", "8", OP);
        FormRunner runner = open(Map.of("sch_taskid", "71", "jobFormInfo", SerializationUtils.toJsonString(new JobFormInfo())));
        int lists = runner.journal().of("list").size();
        runner.view().close();
        assertNull(DataStore.get().load("sch_task", 71));
        assertEquals(lists + 1, runner.journal().of("list").size());
        assertTrue(DataStore.get().find("hr_bgtask").isEmpty());
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", "8", OP));
    }
}
