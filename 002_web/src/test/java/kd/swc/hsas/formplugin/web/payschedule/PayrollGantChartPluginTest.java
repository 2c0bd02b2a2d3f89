/*
 * Tests for the payroll schedule Gantt chart. The chart is drawn as a custom-control payload, once
 * for the first scene when the page opens and again for the scene clicked in the org, group and
 * scene tree. The tests cover grouping by period, the next actions taken from the schedule
 * template, a search that steps through the matching tree nodes, and date-range checks that
 * restore the previous value.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.FormRunner;

class PayrollGantChartPluginTest {
    /**
     * Template 900 makes action 502 follow action 501. Schedule 1003 is a draft with status "A".
     * Schedule 2001 belongs to org 2. Tree node keys join org, group and scene ids with "&".
     */
    private static final String SCRIPT = """
        {"user": 7, "form": "hsas_payrollgantt", "data": {
          "bos_org": [{"id": 1, "name": "总部"}, {"id": 2, "name": "分部"}],
          "hsas_payrollgrp": [{"id": 10, "name": "月薪组"}, {"id": 20, "name": "分部组"}],
          "hsas_payrollscene": [{"id": 100, "name": "月度发薪"}, {"id": 200, "name": "分部发薪"}],
          "hsas_paybizaction": [{"id": 501, "name": "计算"}, {"id": 502, "name": "审批"}],
          "hsas_payscheduletpl": [{"id": 900, "entryentity": [{"paybizaction": 501}, {"paybizaction": 502, "prepaybizaction": [501]}]}],
          "hsas_payschedule": [
            {"id": 1001, "name": "11月计算", "startdate": "2026-11-03", "enddate": "2026-11-05", "calperiod": 31,
             "paybizaction": 501, "payschtpl": 900, "enable": "1", "status": "C", "org": 1, "payrollgrp": 10, "payrollscene": 100},
            {"id": 1002, "name": "10月计算", "startdate": "2026-10-01", "enddate": "2026-10-02", "calperiod": 30,
             "paybizaction": 502, "payschtpl": 900, "enable": "1", "status": "C", "org": 1, "payrollgrp": 10, "payrollscene": 100},
            {"id": 1003, "name": "草稿", "startdate": "2026-09-01", "enddate": "2026-09-02", "calperiod": 29,
             "paybizaction": 501, "payschtpl": 900, "enable": "1", "status": "A", "org": 1, "payrollgrp": 10, "payrollscene": 100},
            {"id": 2001, "name": "分部计算", "startdate": "2026-11-10", "enddate": "2026-11-10", "calperiod": 31,
             "paybizaction": 501, "payschtpl": 900, "enable": "1", "status": "C", "org": 2, "payrollgrp": 20, "payrollscene": 200}]},
         "steps": %s}
        """;

    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, steps)));
    }

    /**
     * Returns the payload of the most recent chart drawn.
     */
    private static JSONObject chart(FormRunner runner) {
        return runner.journal().last("customdata").getJSONObject("data");
    }

    @Test
    void openingDrawsTheFirstSceneOfTheFirstOrgAndAClickDrawsTheScenesSchedulesByPeriod() {
        // The first chart comes from opening the page. The click on node 1&10&100 draws the latest
        // one.
        FormRunner runner = run("[{\"click\": \"treeview\", \"parent\": \"1&10\", \"node\": \"1&10&100\"}]");
        List<JSONObject> charts = runner.journal().of("customdata");
        assertEquals("月度发薪", charts.get(0).getJSONObject("data").getString("calRuleNameOne"));

        JSONObject data = chart(runner);
        assertEquals("月度发薪", data.getString("calRuleNameOne"));
        JSONObject periods = data.getJSONObject("paySchedule");
        // Only periods 30 and 31 appear; the draft schedule in period 29 is left out.
        assertEquals("[\"30\",\"31\"]", JSON.toJSONString(periods.keySet()));
        // The period-31 schedule runs action 501, and the template lists 502 as its follower.
        assertEquals(List.of("502"), periods.getJSONArray("31").getJSONObject(0).getJSONArray("nextpaybizactions"));
        assertEquals(36, data.getIntValue("containActDateNum"));
        assertEquals("2", data.getString("maxNodeNum"));
    }

    @Test
    void searchStepsThroughTheMatchesAndSaysWhenItIsDone() {
        // Both scene names contain the search text, so three searches in a row step through the
        // matches. The fourth search text matches nothing.
        FormRunner runner = run("[{\"click\": \"searchap\", \"text\": \"发薪\"}, {\"click\": \"searchap\", \"text\": \"发薪\"},"
            + " {\"click\": \"searchap\", \"text\": \"发薪\"}, {\"click\": \"searchap\", \"text\": \"无此项\"}]");
        List<JSONObject> clicks = runner.journal().of("treeNodeClick");
        // The last two tree clicks land on the two matching scenes in tree order.
        assertEquals("1&10&100", clicks.get(clicks.size() - 2).getString("node"));
        assertEquals("2&20&200", clicks.get(clicks.size() - 1).getString("node"));
        List<JSONObject> tips = runner.journal().of("tip");
        // The first tip says the search is complete once the matches run out. The second says the
        // search found nothing.
        assertEquals("已完成搜索", tips.get(0).getString("text"));
        assertEquals("已完成搜索，没有找到搜索项", tips.get(1).getString("text"));
    }

    @Test
    void dateRangeChecksRestoreTheOldValue() {
        // The first end date falls before the start, the second lies more than 24 months out, and
        // clearing the start month is refused, so each step raises its own error.
        FormRunner runner = run("[{\"set\": \"daterangefield_enddate\", \"value\": \"2020-01-01\"},"
            + " {\"set\": \"daterangefield_enddate\", \"value\": \"2040-01-15\"},"
            + " {\"set\": \"daterangefield_startdate\", \"value\": null}]");
        List<JSONObject> errors = runner.journal().of("error");
        assertEquals("截止月不能早于起始月", errors.get(0).getString("text"));
        assertEquals("最多可选择的范围是24个月", errors.get(1).getString("text"));
        assertEquals("起始月不能为空", errors.get(2).getString("text"));
        JSONObject before = runner.journal().of("customdata").get(0).getJSONObject("data");
        // After the refused changes, the end date in the model equals the date sent with the first
        // chart, showing the old value was put back.
        assertEquals(before.getDate("inputLastDate"), runner.view().getModel().getDataEntity().getDate("daterangefield_enddate"));
    }
}
