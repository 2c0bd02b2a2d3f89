/*
 * Drives the accumulation result edit form hsas_accresult through FormRunner steps over a small
 * seeded data set. Each test then checks the model, control states and journal events. The tests
 * cover four behaviours: choosing an accumulator sets required fields and the date range, a result
 * value becomes the single adjustment row, lookups are filtered, and save leaves a specific state
 * behind.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.bos.runner.Values;

class AccResultBaseEditTest {
    /**
     * A fragment without outer braces, which run splices into the data object. As the first test
     * asserts, accumulator 31 spans a year from 1 April, 32 a month from day 15, and 33 three
     * months from the chosen start date. User 1's permission covers org 100 only.
     */
    private static final String DATA = """
        "hsas_person": [{"id": 1, "number": "P001", "name": "张三"}],
        "hsas_employee": [{"id": 11, "empnumber": "E001", "person": 1}, {"id": 12, "empnumber": "E002", "person": 1}],
        "hsas_salaryfile": [{"id": 21, "number": "F001", "employee": 11}],
        "hsas_accumulator": [
          {"id": 31, "number": "ACC1", "accdimension": "2", "datatype": 1020, "periodtype": "1", "startmonth": "4", "startday": 1},
          {"id": 32, "number": "ACC2", "accdimension": "1", "datatype": 1010, "periodtype": "3", "startday": 15},
          {"id": 33, "number": "ACC3", "accdimension": "1", "datatype": 1010, "periodtype": "2", "startmonth": "1", "startday": 1}],
        "perm_userperm": [{"user": 1, "entity": "hsas_accresult", "permitem": "47150e89000000ac", "org": 100}]
        """;

    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject("{\"user\": 1, \"form\": \"hsas_accresult\", \"data\": {" + DATA
            + "}, \"steps\": " + steps + "}"));
    }

    /**
     * Turns a model value into a comparable string: null stays null, base data becomes its primary
     * key, dates go through Values.formatDate, and anything else goes through String.valueOf.
     */
    private static String value(FormRunner runner, String key) {
        Object v = runner.view().getModel().getValue(key);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
            : v instanceof java.util.Date ? Values.formatDate((java.util.Date) v) : String.valueOf(v);
    }

    @Test
    void accumulatorSetsRequiredFieldsAndDatesByPeriodType() {
        FormRunner runner = run("[]");
        // A fresh form starts at instance 1 and counts as unchanged, so opening it alone does not
        // flag unsaved edits.
        assertEquals("1", value(runner, "instancenum"));
        assertFalse(runner.view().getModel().getDataChanged());
        BillList details = runner.view().getControl("billlistap");
        // Refreshing the details list records a list query, which here carries two filters.
        details.refresh();
        assertEquals(2, runner.journal().last("list").getJSONArray("filters").size());

        // Expected dates derive from today, so they are computed from LocalDate.now rather than
        // fixed.
        int year = LocalDate.now().getYear();
        runner = run("[{\"set\": \"salaryfile\", \"value\": 21}, {\"set\": \"acc\", \"value\": 31}]");
        // With accumulator 31 chosen, both salary file and currency become mandatory.
        assertTrue(((BasedataEdit) runner.view().getControl("salaryfile")).isMustInput());
        assertTrue(((BasedataEdit) runner.view().getControl("currency")).isMustInput());
        assertEquals("21", value(runner, "salaryfile"));
        // Accumulator 31 runs from 1 April this year to 31 March next year at 23:59:59, the last
        // second of the period.
        assertEquals(year + "-04-01", value(runner, "startdate"));
        assertEquals((year + 1) + "-03-31 23:59:59", value(runner, "enddate"));

        runner = run("[{\"set\": \"salaryfile\", \"value\": 21}, {\"set\": \"currency\", \"value\": 1}, {\"set\": \"acc\", \"value\": 32}]");
        // Switching to accumulator 32 clears the salary file and currency already set, and the
        // salary file is no longer mandatory.
        assertNull(value(runner, "salaryfile"));
        assertNull(value(runner, "currency"));
        assertFalse(((BasedataEdit) runner.view().getControl("salaryfile")).isMustInput());
        // The start is day 15 of the current month whatever today's day is. For example, on 3 June
        // the range is 15 June to 14 July at 23:59:59.
        assertEquals(LocalDate.now().withDayOfMonth(15).toString(), value(runner, "startdate"));
        assertEquals(LocalDate.now().withDayOfMonth(15).plusMonths(1).minusDays(1) + " 23:59:59", value(runner, "enddate"));

        // The start date is set by hand after choosing accumulator 33, and the employee is changed
        // from 11 to 12 after a file of 11 was picked.
        runner = run("[{\"set\": \"acc\", \"value\": 33}, {\"set\": \"startdate\", \"value\": \"2024-02-10\"},"
            + " {\"set\": \"employee\", \"value\": 11}, {\"set\": \"salaryfile\", \"value\": 21}, {\"set\": \"employee\", \"value\": 12}]");
        // 2024-02-10 plus three months, minus one day, gives 2024-05-09 at 23:59:59.
        assertEquals("2024-05-09 23:59:59", value(runner, "enddate"));
        // Changing the employee clears the salary file chosen for the previous one.
        assertNull(value(runner, "salaryfile"));
    }

    @Test
    void resultValueReplacesTheAdjustRow() {
        // Setting the value twice still leaves one adjustment row: its amount follows the latest
        // value, its description is 初始化, and it is attributed to user 1.
        FormRunner runner = run("[{\"set\": \"resultvalue\", \"value\": 100}, {\"set\": \"resultvalue\", \"value\": 250.5}]");
        DynamicObjectCollection rows = runner.view().getModel().getEntryEntity("adjustentry");
        assertEquals(1, rows.size());
        // compareTo ignores scale, so a stored 250.50 still matches 250.5.
        assertEquals(0, new java.math.BigDecimal("250.5").compareTo(rows.get(0).getBigDecimal("adjustamount")));
        assertEquals("初始化", rows.get(0).getString("adjustdescript"));
        assertEquals(1L, rows.get(0).getLong("adjustperson"));
    }

    @Test
    void lookupsFilterByPermittedOrgsAndTheChosenPersonAndTheFileOpensItsForm() {
        // Clicking the file lookup before an employee is chosen shows a prompt and opens nothing.
        FormRunner runner = run("[{\"click\": \"salaryfile\"}]");
        assertEquals("请先选择计薪人员后再选择档案编号。", runner.journal().last("message").getString("text"));
        assertNull(runner.journal().last("show"));

        // This produces three show events, in order: the accumulator lookup, the file lookup and
        // the detail form of the chosen file.
        runner = run("[{\"click\": \"acc\"}, {\"set\": \"employee\", \"value\": 11}, {\"click\": \"salaryfile\"},"
            + " {\"set\": \"salaryfile\", \"value\": 21}, {\"viewdetail\": \"salaryfile\"}]");
        JSONArray shown = new JSONArray();
        runner.journal().of("show").forEach(e -> shown.add(e.getJSONObject("show")));
        // The accumulator lookup keeps rows without a dimension item entry and with the permitted
        // org 100; the file lookup keeps the chosen employee 11.
        assertEquals("[(accdimitementry is null null), (org.id in [100])]", shown.getJSONObject(0).getString("filters"));
        assertEquals("[(employee = 11)]", shown.getJSONObject(1).getString("filters"));
        JSONObject file = shown.getJSONObject(2);
        assertEquals("hsas_salaryfile", file.getString("formId"));
        assertEquals(21L, file.getLongValue("pkId"));
    }

    @Test
    void saveMarksTheResultAdjustedAndLeavesTheFormReadOnly() {
        // Saving after setting an employee and a value stores one result marked as adjusted, with
        // its one adjustment row.
        FormRunner runner = run("[{\"set\": \"employee\", \"value\": 11}, {\"set\": \"resultvalue\", \"value\": 7},"
            + " {\"operate\": \"save\"}]");
        DynamicObject saved = DataStore.get().find("hsas_accresult").get(0);
        assertEquals("1", saved.getString("isadjust"));
        assertEquals(1, saved.getDynamicObjectCollection("adjustentry").size());
        // Afterwards the last visibility change concerns only bar_save, and the view is in VIEW
        // status.
        assertEquals("[\"bar_save\"]", runner.journal().last("visible").getJSONArray("keys").toJSONString());
        assertEquals("VIEW", String.valueOf(runner.view().getStatus()));
    }
}
