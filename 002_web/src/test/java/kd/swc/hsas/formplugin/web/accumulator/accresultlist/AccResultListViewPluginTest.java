/*
 * Drives the accumulator-result list form through a scripted runner. Each test builds a fresh
 * scenario from the shared entity tables, replays field sets, clicks, selections and operations,
 * then reads the runner's journal of tips, list refreshes and opened forms. The checks cover four
 * areas: the required person filter; filtering by person, accumulator and dates, with values
 * formatted by precision; the filters of the accumulator lookup; and the rule that modify takes
 * exactly one row while the hyperlink opens the same detail page read-only.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.FormRunner;

class AccResultListViewPluginTest {
    /**
     * Entity tables as a bare JSON fragment without enclosing braces, so run can splice them into
     * its data object. User 1 holds a permission row for org 100 only. Accumulator 32 takes its
     * scale of 3 from precision row 5, while results in currency 1 use that currency's amount
     * precision of 2.
     */
    static final String DATA = """
        "hsas_person": [{"id": 1, "number": "P001", "name": "张三"}, {"id": 2, "number": "P002", "name": "李四"}],
        "hsas_employee": [{"id": 11, "empnumber": "E001", "person": 1}, {"id": 12, "empnumber": "E002", "person": 2}],
        "hsas_salaryfile": [{"id": 21, "number": "F001", "employee": 11}],
        "hsbs_dataprecision": [{"id": 5, "scale": 3}],
        "bd_currency": [{"id": 1, "number": "CNY", "name": "人民币", "amtprecision": 2, "enable": "1", "status": "C"}],
        "hsas_accumulator": [
          {"id": 31, "number": "ACC1", "name": "年累计", "org": 100, "status": "C", "enable": "1", "datatype": 1020},
          {"id": 32, "number": "ACC2", "name": "次数", "org": 200, "status": "C", "enable": "1", "dataprecision": 5}],
        "hsas_accresult": [
          {"id": 41, "employee": 11, "acc": 31, "instancenum": 1, "currency": 1, "resultvalue": 1234.5,
           "startdate": "2024-01-01", "enddate": "2024-12-31 23:59:59"},
          {"id": 42, "employee": 11, "acc": 32, "instancenum": 1, "resultvalue": 0.5,
           "startdate": "2024-03-01", "enddate": "2024-03-31 23:59:59"},
          {"id": 43, "employee": 12, "acc": 31, "instancenum": 1, "currency": 1, "resultvalue": 8,
           "startdate": "2023-01-01", "enddate": "2023-12-31 23:59:59"}],
        "perm_userperm": [{"user": 1, "entity": "hsas_accresult", "permitem": "47150e89000000ac", "org": 100}]
        """;

    /**
     * Every call starts a new runner on the same tables, so no state carries over between
     * scenarios; steps must be the text of a JSON array.
     */
    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject("{\"user\": 1, \"form\": \"hsas_accresultlist\", \"data\": {" + DATA
            + "}, \"steps\": " + steps + "}"));
    }

    /**
     * Reads the rows of the most recent list refresh in the journal, so the result reflects the
     * state after the last step.
     */
    private static JSONArray rows(FormRunner runner) {
        return runner.journal().last("list").getJSONArray("rows");
    }

    @Test
    void queryNeedsAPersonAndFiltersByPersonAccumulatorAndDatesWithValuesByPrecision() {
        FormRunner runner = run("[{\"click\": \"query\"}]");
        assertEquals("请选择人员", runner.journal().last("tip").getString("text"));
        assertEquals(0, rows(runner).size());

        // Of the two terms, only the name fragment matches a person (person 1). The test expects
        // just employee 11's results 41 and 42, and employee 12's result 43 is absent.
        runner = run("[{\"set\": \"personfield\", \"value\": \"E9; 张\"}, {\"click\": \"query\"}]");
        JSONArray rows = rows(runner);
        assertEquals(2, rows.size());
        // Result 41 is in currency 1, so 1234.5 is shown with 2 decimals and grouping; result 42's
        // accumulator points to precision row 5, so 0.5 becomes 0.500.
        assertEquals("1,234.50", rows.getJSONObject(0).getString("resultvalue"));
        assertEquals("0.500", rows.getJSONObject(1).getString("resultvalue"));

        // P00 matches both persons and accumulator 31 keeps results 41 and 43, but only 41's
        // period overlaps the query window, because 43's period ends before the window starts.
        runner = run("[{\"set\": \"personfield\", \"value\": \"P00\"}, {\"set\": \"queryacc\", \"value\": [31]},"
            + " {\"set\": \"querystartdate\", \"value\": \"2024-12-31\"}, {\"set\": \"queryenddate\", \"value\": \"2025-01-31\"},"
            + " {\"click\": \"query\"}]");
        rows = rows(runner);
        assertEquals(1, rows.size());
        assertEquals(41L, rows.getJSONObject(0).getLongValue("id"));

        runner = run("[{\"set\": \"personfield\", \"value\": \"P00\"}, {\"set\": \"querystartdate\", \"value\": \"2024-05-01\"},"
            + " {\"set\": \"queryenddate\", \"value\": \"2024-04-01\"}, {\"click\": \"query\"}]");
        assertEquals("开始日期不能大于结束日期", runner.journal().last("tip").getString("text"));
        // The end date that made the range invalid is cleared from the model, not kept.
        assertEquals(null, runner.view().getModel().getValue("queryenddate"));

        // Reset after a successful query must both empty the list and clear the person filter.
        runner = run("[{\"set\": \"personfield\", \"value\": \"P00\"}, {\"click\": \"query\"}, {\"click\": \"reset\"}]");
        assertEquals(0, rows(runner).size());
        assertEquals(null, runner.view().getModel().getValue("personfield"));
    }

    @Test
    void accumulatorLookupKeepsPermittedOrgsAndAuditedEnabledOnes() {
        FormRunner runner = run("[{\"click\": \"queryacc\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_accumulator", shown.getString("billFormId"));
        // The lookup carries two filters, and the first names org 100, the only org in the user's
        // permission rows.
        assertEquals(2, shown.getJSONArray("filters").size());
        assertTrue(shown.getJSONArray("filters").getString(0).contains("100"));
    }

    @Test
    void modifyTakesExactlyOneRowAndTheHyperlinkOpensTheDetailToView() {
        // With two rows selected, modify stops with a tip instead of opening the detail page.
        FormRunner runner = run("[{\"set\": \"personfield\", \"value\": \"P00\"}, {\"click\": \"query\"},"
            + " {\"select\": [41, 42]}, {\"operate\": \"donothing_modify\"}]");
        assertEquals("只能选择一条数据进行修改", runner.journal().last("tip").getString("text"));

        // With exactly one row selected, the detail form opens in modify mode for that result's
        // id.
        runner = run("[{\"set\": \"personfield\", \"value\": \"P00\"}, {\"click\": \"query\"},"
            + " {\"select\": [42]}, {\"operate\": \"donothing_modify\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_accresultdetailinfo", shown.getString("formId"));
        assertEquals(42L, shown.getJSONObject("params").getLongValue("accResultId"));
        assertEquals("modify", shown.getJSONObject("params").getString("pageType"));

        // Row 0 is result 41; clicking its employee number opens the same detail form, but in view
        // mode.
        runner = run("[{\"set\": \"personfield\", \"value\": \"P00\"}, {\"click\": \"query\"},"
            + " {\"click\": \"billlistap\", \"field\": \"employee.empnumber\", \"row\": 0}]");
        shown = runner.journal().last("show").getJSONObject("show");
        assertEquals(41L, shown.getJSONObject("params").getLongValue("accResultId"));
        assertEquals("view", shown.getJSONObject("params").getString("pageType"));
    }
}
