/*
 * Exercises the hsas_getaddfilesprogress form, which opens after the calculation-person list's
 * "add persons" item. It reuses the data script of CalPersonOperateListTest. addPersons builds the
 * list and the progress form, and free probes the payroll-task lock. The tests cover a finished
 * fetch, a fetch with nothing to add, cancelling, and closing early. Tests that leave the task
 * locked release it under addcalperson at the end.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalGetAddFilesProgressPluginTest {
    /**
     * The tests use TASK through TASK + 3, so each one has its own lock and its own cache key.
     */
    static final long TASK = 9000000030L;

    /** The list after "add persons", with the fetched progress replaced when percent is given. */
    static FormRunner addPersons(long task, Integer percent, boolean files) {
        // Fills in the task id, task status "2" and a single step that clicks bar_add.
        String data = String.format(CalPersonOperateListTest.DATA, task, "2", "[{\"item\": \"bar_add\"}]");
        // Moving person 102 onto file 71 and version 711, where person 101 already is, leaves file
        // 72 with version 721 unused, so the fetch finds one addable person.
        if (files) {
            data = data.replace("\"salaryfile\": 72, \"salaryfilev\": 721", "\"salaryfile\": 71, \"salaryfilev\": 711");
        }
        FormRunner runner = new FormRunner().run(JSON.parseObject(data));
        // The percent is set on the progress object read from the app cache before the progress
        // form opens, so the form can see an unfinished fetch.
        if (percent != null) {
            SWCAppCache.get("cache_getperson_key_%s").get("cache_getperson_key_" + task, CalGetCouldAddPersonProgressInfo.class)
                .setPercent(percent);
        }
        runner.step(JSON.parseObject("{\"open\": \"hsas_getaddfilesprogress\"}"));
        return runner;
    }

    /**
     * Counts the task as free when tryLock under owner "x" returns null, and releases "x" straight
     * after the attempt.
     */
    static boolean free(long task) {
        boolean free = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(task), "x") == null;
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(task), "x");
        return free;
    }

    @Test
    void finishedFetchClosesAndOpensTheAddPersonListOnTheParent() {
        // With one addable file and no percent override, the fetch completes.
        FormRunner runner = addPersons(TASK, null, true);
        assertEquals("获取成功可添加1人", runner.journal().of("text").stream()
            .filter(e -> "taglabel".equals(e.getString("control"))).findFirst().get().getString("text"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_addpersontreelist", shown.getString("formId"));
        assertEquals("hsas_enableaddpersonf7new", shown.getString("billFormId"));
        assertEquals("addcalperson", shown.getString("callback"));
        // The form closes by itself but keeps the task locked for the add-person list, so the test
        // then releases the lock under addcalperson.
        assertTrue(runner.view().isClosed());
        assertTrue(!free(TASK));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK), "addcalperson");
    }

    @Test
    void nothingToAddShowsTheFinishPanelAndClosingReleasesTheTask() {
        FormRunner runner = addPersons(TASK + 1, null, false);
        // The second "visible" entry lists the finish panel and the close button.
        assertEquals(java.util.List.of("finishap", "btnclose"), java.util.List.of((String[]) runner.journal().of("visible").get(1).get("keys")));
        // Closing the form in this state frees the task lock.
        runner.step(JSON.parseObject("{\"operate\": \"close\"}"));
        assertTrue(free(TASK + 1));
    }

    @Test
    void cancelStopsAndReleasesTheTaskWhileClosingEarlyGoesToTheBackground() {
        // At 50 percent, cancelling closes the form, frees the lock and creates no hr_bgtask.
        FormRunner cancelled = addPersons(TASK + 2, 50, true);
        cancelled.step(JSON.parseObject("{\"click\": \"btncancel\"}"));
        assertTrue(cancelled.view().isClosed());
        assertTrue(free(TASK + 2));
        assertTrue(DataStore.get().find("hr_bgtask").isEmpty());

        // At 50 percent, closing instead creates a background task named after the payroll task,
        // and the lock stays held.
        FormRunner minimised = addPersons(TASK + 3, 50, true);
        minimised.step(JSON.parseObject("{\"operate\": \"close\"}"));
        var task = DataStore.get().find("hr_bgtask").get(0);
        assertEquals("swc_hsas_getcanaddperson", task.getString("type"));
        assertEquals("获取可添加核算人员_一月工资", task.getString("name"));
        assertNotNull(task.getString("params"));
        assertTrue(!free(TASK + 3));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 3), "addcalperson");
    }
}
