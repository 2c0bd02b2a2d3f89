/*
 * Drives the hsas_calrequest list through FormRunner scripts, then checks what the journal
 * recorded and what DataStore holds. The seeded data has one payroll task, two calculation
 * records, two calculation persons and four requests. Each test formats SCRIPT with a permission
 * table and a step list, and gets a fresh run from the seeded data. The tests cover opening the
 * list, the two hyperlinks, the stop operation with and without permission, and viewing the
 * calculation record.
 */
package kd.swc.hsas.formplugin.web.cal.calrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalRequestListTest {
    /**
     * The two %s slots take the perm_userperm array first and the steps array second. Requests 82
     * and 83 are both queuing in batch B2, and 84 is finished.
     */
    private static final String SCRIPT = """
        {"user": 1, "form": "hsas_calrequest", "data": {
          "perm_userperm": %s,
          "hsas_calpayrolltask": [{"id": 60, "name": "一月"}],
          "hsas_calrecord": [{"id": 70, "caltask": 60, "calstatus": "1", "optype": "1", "starttime": "2026-01-05"},
            {"id": 71, "caltask": 60, "calstatus": "2", "optype": "1"}],
          "hsas_calperson": [{"id": 91, "caltask": 60, "calstatus": "2"}, {"id": 92, "caltask": 60, "calstatus": "10"}],
          "hsas_calrequest": [
            {"id": 81, "number": "R1", "runstatus": "doing", "type": "cal", "count": 2, "caltask": 60, "calrecord": 70,
             "batchnum": "B1", "createtime": "2026-01-05 10:00:00"},
            {"id": 82, "number": "R2", "runstatus": "queuing", "type": "cal", "caltask": 60, "calrecord": 71,
             "batchnum": "B2", "createtime": "2026-01-05 10:01:00"},
            {"id": 83, "number": "R3", "runstatus": "queuing", "type": "cal", "caltask": 60, "calrecord": 71,
             "batchnum": "B2", "createtime": "2026-01-05 10:02:00"},
            {"id": 84, "number": "R4", "runstatus": "finished", "type": "cal", "caltask": 60, "calrecord": 71,
             "batchnum": "B3", "createtime": "2026-01-05 09:00:00"}]},
         "steps": %s}
        """;
    /**
     * One permission entry for user 1 on hsas_calrequest. The stop tests pass either this or an
     * empty array to turn the permission on or off.
     */
    private static final String PERM = "[{\"user\": 1, \"entity\": \"hsas_calrequest\", \"permitem\": \"03LUYX=W8VW7\", \"org\": 0}]";

    /**
     * String.format fills the permissions and then the steps, and the JSON result runs in a new
     * FormRunner.
     */
    private static FormRunner run(String perm, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, perm, steps)));
    }

    @Test
    void openShowsActiveRequestsWithQueuePositionsCountsAndColoursAndTicksRefresh() {
        // The one step ticks the progress bar, which refreshes the list, so the journal ends up
        // with two "list" entries.
        FormRunner runner = run("[]", "[{\"progress\": \"progressbarap\"}]");
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        // Finished request 84 is left out. The queued rows are numbered in creation order, so 82,
        // created before 83, is queue position 1 and 83 is position 2.
        assertEquals(List.of("doing", "排队中-1", "排队中-2"), rows.stream().map(r -> ((JSONObject) r).getString("runstatus")).toList());
        assertEquals(2, runner.journal().of("list").size());
        List<String> labels = runner.journal().of("text").stream().map(t -> t.getString("text")).toList();
        assertTrue(labels.containsAll(List.of("排队中的请求：2", "正在处理中：1")), labels.toString());
        // The last action carries the row styles. Only their count and the first entry's fore
        // colour are checked here.
        JSONArray styles = runner.journal().last("action").getJSONArray("param");
        assertEquals(6, styles.size());
        assertEquals("#4E8FDB", styles.getJSONObject(0).getString("foreColor"));
    }

    @Test
    void hyperlinksOpenTheRequestOrBatchProgress() {
        // The batch hyperlink reads its parameters from the app cache under cal_request_param_
        // plus the batch number. B2's entry is seeded before the run and cleared right after, so
        // later tests do not see it.
        SWCAppCache.get("cal_request_param_B2").put("cal_param", Map.of("cacheUUID", "u1", "traceId", "t1"));
        // Row 0 is request 81, clicked on its status. Row 1 is request 82, clicked on its batch
        // B2.
        FormRunner runner = run("[]", "[{\"click\": \"billlistap\", \"field\": \"runstatus\", \"row\": 0},"
            + " {\"click\": \"billlistap\", \"field\": \"batchnum\", \"row\": 1}]");
        SWCAppCache.get("cal_request_param_B2").clear();
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals("hsas_calprogress", shown.get(0).getJSONObject("show").getString("formId"));
        // Request 81 stores count 2, and both calTimes and calCount are expected to be 2.
        assertEquals(2, shown.get(0).getJSONObject("show").getJSONObject("params").getIntValue("calTimes"));
        assertEquals(2, shown.get(0).getJSONObject("show").getJSONObject("params").getIntValue("calCount"));
        assertEquals("hsas_caltaskcalprocess", shown.get(1).getJSONObject("show").getString("formId"));
        assertEquals("u1", shown.get(1).getJSONObject("show").getJSONObject("params").getString("cacheUUID"));
    }

    @Test
    void stopCancelsTheRunningRequestAndReportsTheOthers() {
        // Request 81 is running and 84 is finished, so stopping this selection gives one success
        // and one failure. The answer step confirms the prompt.
        FormRunner runner = run(PERM, "[{\"select\": [81, 84]}, {\"operate\": \"donothing_stop\"}, {\"answer\": \"Yes\"}]");
        assertEquals("stopped", DataStore.get().load("hsas_calrequest", 81L).getString("runstatus"));
        // Person 91 of the stopped task falls back from status "2" to "1".
        assertEquals("1", DataStore.get().load("hsas_calperson", 91L).getString("calstatus"));
        JSONObject result = runner.journal().last("show").getJSONObject("show");
        assertTrue(result.toJSONString().contains("本次终止计算操作成功1条，失败1条。"), result.toJSONString());
        assertTrue(result.toJSONString().contains("R4：只能对排队中、正在处理的计算类型的请求数据进行终止。"), result.toJSONString());
    }

    @Test
    void stopWithoutPermissionIsRefused() {
        // Without the permission entry the stop ends in an error, and request 81 keeps running.
        FormRunner runner = run("[]", "[{\"select\": [81]}, {\"operate\": \"donothing_stop\"}, {\"answer\": \"Yes\"}]");
        assertTrue(runner.journal().last("error").getString("text").contains("终止"));
        assertEquals("doing", DataStore.get().load("hsas_calrequest", 81L).getString("runstatus"));
    }

    @Test
    void viewCalRecordOpensTheReportOfTheFocusedRequest() {
        // Request 81 points at calrecord 70, and the report form receives that id as calReportId.
        FormRunner runner = run("[]", "[{\"select\": [81]}, {\"operate\": \"donothing_viewcalrecord\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calreport", shown.getString("formId"));
        assertEquals(70L, shown.getJSONObject("params").getLongValue("calReportId"));
    }
}
