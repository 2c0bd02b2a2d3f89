/*
 * Tests the progress dialog "hsas_taskguideprogress", opened over the task list. Its progress type
 * selects the SWCAppCache region it polls: "4" uses "dataCheck_progress_<verifyId>" and "22" uses
 * "import_cache_<verifyId>". Tests seed success and fail counters into that region, fire a
 * "checkprogress" tick, and read the progress event and label texts back from the journal. The
 * regions are keyed only by verify id, so each test clears what it wrote, mostly in a finally
 * block. Stop and minimise run as operations and are checked against DataStore rows, a cache flag
 * and the view's closed state.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class DataCheckProgressPluginTest {
    private static final String DATA = """
        {"user": 1, "form": "hsas_importtask", "data": {
          "hsas_importtask": [{"id": 1, "name": "迁移一", "taskstatus": "4"}],
          "hsas_verifyrecord": [{"id": 31, "importtask": 1, "status": "1"}, {"id": 32, "importtask": 1, "status": "1"}],
          "hr_bgtask": [{"id": 61, "type": "import", "status": "RUNNING"}]}}
        """;

    /** The progress dialog of that type opened from the task list. */
    private static FormRunner open(String progressType, String verifyId) {
        // The task list runs first so that the dialog is opened with it as the parent view, which
        // the import-result test relies on.
        FormRunner runner = new FormRunner().run(JSON.parseObject(DATA));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_taskguideprogress");
        // totalCount is 3 in every test, so progress is (success + fail) / 3. startTime is the
        // current time, so the elapsed time reported on completion stays under ten seconds.
        p.setCustomParams(new HashMap<>(Map.of("progressType", progressType, "totalCount", 3, "verifyId", verifyId,
            "importTaskId", 1L, "startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))));
        runner.open(p, List.of(), runner.view());
        return runner;
    }

    private static JSONObject tick(FormRunner runner) {
        runner.step(JSON.parseObject("{\"progress\": \"checkprogress\"}"));
        return runner.journal().last("progress");
    }

    /**
     * Finds the last text written to the given control by keeping only the final match in reduce,
     * so repeated ticks read the current value. Returns null when the control was never written.
     */
    private static String text(FormRunner runner, String control) {
        return runner.journal().of("text").stream().filter(e -> control.equals(e.getString("control")))
            .reduce((a, b) -> b).map(e -> e.getString("text")).orElse(null);
    }

    /**
     * Writes the two counters the dialog reads into the named region and returns the cache so the
     * caller can clear it afterwards.
     */
    private static ISWCAppCache counts(String region, int success, int fail) {
        ISWCAppCache cache = SWCAppCache.get(region);
        cache.put("successCount", success);
        cache.put("failCount", fail);
        return cache;
    }

    @Test
    void theCheckProgressIsReadFromTheCacheUntilItEnds() {
        // Opening alone writes the total label (3 records) and the "checking" description, before
        // any tick.
        FormRunner runner = open("4", "31");
        assertEquals("记录总数：3条", text(runner, "totallable"));
        assertEquals("<div><span style='font-size:12px'>数据执行校验中...</span></div>", text(runner, "opdescription"));
        ISWCAppCache cache = counts("dataCheck_progress_31", 1, 0);
        try {
            // 1 success + 0 fails of 3 gives 33 (the integer part of 33.3) with an in-progress
            // status, and 3 - 1 = 2 records still to check.
            JSONObject progress = tick(runner);
            assertEquals(33, progress.getIntValue("progress"));
            assertTrue(progress.getString("text").contains("进行中"));
            assertEquals("2", text(runner, "checktodocount"));
            // 2 + 1 = 3 reaches the total, so progress is 100, the fail label shows 1, and the
            // description reports completion with its elapsed time.
            counts("dataCheck_progress_31", 2, 1);
            assertEquals(100, tick(runner).getIntValue("progress"));
            assertEquals("1", text(runner, "checkfailcount"));
            assertTrue(text(runner, "opdescription").contains("本次执行校验已完成，共耗时00:00:0"));
        } finally {
            cache.clear();
        }
    }

    @Test
    void anImportWithFailuresOpensTheResultOnTheGuideAndCloses() {
        // Type "22" with verify id "k1" reads the "import_cache_k1" region.
        FormRunner runner = open("22", "k1");
        ISWCAppCache cache = counts("import_cache_k1", 2, 1);
        try {
            tick(runner);
        } finally {
            cache.clear();
        }
        // Once 2 + 1 reaches 3 with a failure, the result form opens on the parent list (form
        // "hsas_importtask"). The counts are passed as strings along with the cache key, and the
        // dialog closes itself.
        JSONObject shown = runner.journal().last("show");
        assertEquals("hsas_importtask", shown.getString("form"));
        assertEquals("hsas_taskguideimportret", shown.getJSONObject("show").getString("formId"));
        JSONObject params = shown.getJSONObject("show").getJSONObject("params");
        assertEquals(1L, params.getLongValue("importTaskId"));
        assertEquals("2", params.get("successCout"));
        assertEquals("1", params.get("failCout"));
        assertEquals("k1", params.get("cacheKey"));
        assertTrue(runner.view().isClosed());
    }

    @Test
    void stopFlagsTheCheckAsCancelledAndResetsTheStatuses() {
        FormRunner runner = open("4", "31");
        ISWCAppCache cache = SWCAppCache.get("dataCheck_progress_31");
        try {
            // Stop sets "isCancel_31" to true in the check's region.
            runner.step(JSON.parseObject("{\"operate\": \"donothing_stop\"}"));
            assertEquals(Boolean.TRUE, cache.get("isCancel_31", Boolean.class));
        } finally {
            cache.clear();
        }
        // Stop also reports success, returns task 1 to status "1" and verify record 31 to "3", and
        // the next tick shows the terminated state.
        assertEquals("终止成功", runner.journal().last("success").getString("text"));
        assertEquals("1", DataStore.get().load("hsas_importtask", 1).getString("taskstatus"));
        assertEquals("3", DataStore.get().load("hsas_verifyrecord", 31).getString("status"));
        tick(runner);
        assertTrue(text(runner, "htmlap_checkstatus").contains("已终止"));
        assertTrue(text(runner, "opdescription").contains("本次执行校验已终止。"));

        // Verify id "39" has no record, so stop reports an error naming the null "verify". This
        // fresh run seeded task 1 with status "4", and that status stays unchanged. The region is
        // cleared by hand here.
        FormRunner missing = open("4", "39");
        missing.step(JSON.parseObject("{\"operate\": \"donothing_stop\"}"));
        assertTrue(missing.journal().last("error").getString("text").contains("\"verify\" is null"));
        SWCAppCache.get("dataCheck_progress_39").clear();
        assertEquals("4", DataStore.get().load("hsas_importtask", 1).getString("taskstatus"));
    }

    @Test
    void minimiseShowsTheBackgroundTaskAndCloses() {
        // Minimise reads the background task id from "bggroud_taskid_32", marks hr_bgtask 61 as
        // shown, and closes the dialog.
        FormRunner runner = open("4", "32");
        ISWCAppCache cache = SWCAppCache.get("bggroud_taskid_32");
        cache.put("bgTaskId", "61");
        try {
            runner.step(JSON.parseObject("{\"operate\": \"donothing_minsize\"}"));
        } finally {
            cache.clear();
        }
        assertEquals(Boolean.TRUE, DataStore.get().load("hr_bgtask", 61).get("shown"));
        assertTrue(runner.view().isClosed());
    }
}
