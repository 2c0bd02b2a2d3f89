/*
 * Tests for the payroll task list, driven as scripts. Each test fills a step array into a shared
 * JSON fixture and plays it through a new FormRunner. It then checks the runner's journal, whose
 * entries are keyed by kind (list, confirm, operation, error, tip, show, visible, success), or the
 * rows saved in DataStore. The seeded data decides each outcome: which tasks have persons, which
 * have a running request, and which task is a history import.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalPayrollTaskListTest {
    /**
     * Task 1 is a new task with no persons. Task 2 has tasktype "2", the history-import kind that
     * copy refuses. Task 3 has status "4", two calculation persons and one request in state
     * "doing". Template 70 points at scene 61, and perm_admin makes user 1 an administrator. The
     * only format slot is the trailing %s, so the steps string is inserted verbatim and must be a
     * JSON array.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_caltasklist", "data": {
          "hsas_calpayrolltask": [{"id": 1, "number": "T1", "name": "一月工资", "taskstatus": "1", "tasktype": "1"},
            {"id": 2, "number": "T2", "name": "历史", "taskstatus": "4", "tasktype": "2"},
            {"id": 3, "number": "T3", "name": "二月工资", "taskstatus": "4", "tasktype": "1"}],
          "hsas_calperson": [{"id": 31, "caltask": 3, "calstatus": "10"}, {"id": 32, "caltask": 3, "calstatus": "1"}],
          "hsas_calrequest": [{"id": 9, "caltask": 3, "runstatus": "doing"}],
          "hsas_caltasknewtpl": [{"id": 70, "boid": 70, "bsed": "2020-01-01", "namesample": "模板任务", "status": "C", "enable": "1",
            "payrollscene": 61}],
          "hsas_payrollscene": [{"id": 61, "name": "月薪"}],
          "perm_admin": [{"id": 1, "user": 1}]},
         "steps": %s}
        """;

    /**
     * A % inside the steps argument is not reparsed, because String.format treats arguments as
     * plain values. Only the template itself must avoid stray % signs.
     */
    static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    @Test
    void theCalculatingIconMarksTasksWithARunningRequest() {
        // With no steps, the journal holds only the list drawn when the form opens. Row 2 is task
        // 3, the only task with a request in state "doing".
        JSONArray rows = run("[]").journal().last("list").getJSONArray("rows");
        assertEquals("1", rows.getJSONObject(2).getString("calicon"));
        // Task 1 has no request, so either a missing or an empty icon value passes.
        assertTrue(rows.getJSONObject(0).getString("calicon") == null || rows.getJSONObject(0).getString("calicon").isEmpty());
    }

    @Test
    void abandonAsksFirstThenRunsConfirmedAndNeedsASelection() {
        // The confirmation text carries the selection count, here 2. The Yes answer is what lets
        // the abandon operation run.
        FormRunner runner = run("[{\"select\": [1, 3]}, {\"item\": \"bar_abandon\"}, {\"answer\": \"Yes\"}]");
        assertEquals("选中的2条记录废弃后将无法恢复，确定要废弃该记录吗？", runner.journal().last("confirm").getString("text"));
        assertEquals(true, runner.journal().last("operation").getBoolean("success"));
        // Without a select step nothing is chosen, so the list refuses the abandon before any
        // operation.
        FormRunner none = run("[{\"item\": \"bar_abandon\"}, {\"answer\": \"Yes\"}]");
        assertEquals("请至少选择一条核算任务。", none.journal().last("error").getString("text"));
    }

    @Test
    void anAbandonedTaskIsDisusedAndRefusedForModify() {
        // The abandon and the modify run in one script on the same task, so the modify sees the
        // status written by the abandon.
        FormRunner runner = run("[{\"select\": [1]}, {\"item\": \"bar_abandon\"}, {\"answer\": \"Yes\"}, {\"item\": \"bar_modify\"}]");
        assertEquals("6", DataStore.get().load("hsas_calpayrolltask", 1L).getString("taskstatus"));
        assertEquals("核算任务已废弃，无法修改。", runner.journal().last("error").getString("text"));
    }

    @Test
    void modifyOpensTheEditFormForOneNewTaskOnly() {
        // The three runs cover the three modify cases in turn: several rows, a calculated task
        // (task 3, with persons) and a single new task.
        FormRunner many = run("[{\"select\": [1, 3]}, {\"item\": \"bar_modify\"}]");
        assertEquals("不支持批量修改，请重新选择数据", many.journal().last("tip").getString("text"));
        FormRunner calculated = run("[{\"select\": [3]}, {\"item\": \"bar_modify\"}]");
        assertTrue(calculated.journal().last("error").getString("text").startsWith("只有核算任务中没有添加核算人员"));
        FormRunner one = run("[{\"select\": [1]}, {\"item\": \"bar_modify\"}]");
        JSONObject shown = one.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calpayrolltask", shown.getString("formId"));
        assertEquals("modify", shown.getJSONObject("params").getString("from"));
    }

    @Test
    void theTaskFormOpenedByTheViewLinkRunsItsEditPlugin() {
        // The open step plays the form shown by the view link, so the visible entry comes from
        // that task form and not from the list.
        FormRunner runner = run("[{\"click\": \"billlistap\", \"field\": \"viewdetailfield\", \"row\": 0},"
            + " {\"open\": \"hsas_calpayrolltask\"}]");
        JSONObject visible = runner.journal().last("visible");
        assertEquals("hsas_calpayrolltask", visible.getString("form"));
        assertEquals("[\"bar_modify\"]", visible.getJSONArray("keys").toJSONString());
    }

    @Test
    void aSecondReportHistoryChecksTheSecondTask() {
        // Task 3 has persons, so its report history opens a list filtered to it. Task 1 has none,
        // so the second request only raises a tip and the show count stays at one.
        FormRunner runner = run("[{\"select\": [3]}, {\"item\": \"bar_calreporthis\"}, {\"select\": [1]}, {\"item\": \"bar_calreporthis\"}]");
        assertEquals("[(caltask.id in [3])]", runner.journal().last("show").getJSONObject("show").getString("filters"));
        assertEquals(1, runner.journal().of("show").size());
        assertEquals("T1：核算任务未添加薪资档案，不能进行核算报告历史操作。", runner.journal().last("tip").getString("text"));
    }

    @Test
    void copyOfAHistoryTaskIsRefused() {
        // Task 2 is the history-import task, so copy is refused with a tip and the operation is
        // marked cancelled.
        FormRunner runner = run("[{\"select\": [2]}, {\"item\": \"bar_copy\"}]");
        assertEquals("历史数据引入类型的核算任务不允许复制或修改。", runner.journal().last("tip").getString("text"));
        assertEquals(true, runner.journal().last("operation").getBoolean("cancelled"));
    }

    @Test
    void aTemplateChosenInThePickerCreatesATask() {
        // The closed step answers the template picker under the callback action_add_by_tpl. The
        // new task takes its name from the template's namesample and its scene from the template's
        // payrollscene.
        FormRunner runner = run("[{\"item\": \"bar_addbytpl\"}, {\"closed\": \"action_add_by_tpl\", \"selected\": [70]}]");
        assertEquals("hsas_caltasknewtplf7", runner.journal().of("show").get(0).getJSONObject("show").getString("billFormId"));
        assertEquals("已按模板新建薪资核算任务：模板任务", runner.journal().last("success").getString("text"));
        java.util.List<kd.bos.dataentity.entity.DynamicObject> tasks =
            DataStore.get().find("hsas_calpayrolltask", new kd.bos.orm.query.QFilter("name", "=", "模板任务"));
        assertEquals(1, tasks.size());
        assertEquals(61L, tasks.get(0).getLong("payrollscene.id"));
    }

    @Test
    void theNameLinkOpensTheTasksPersonList() {
        // Row 2 is task 3, so the person list is opened with that task's id.
        FormRunner runner = run("[{\"click\": \"billlistap\", \"field\": \"name\", \"row\": 2}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calperson", shown.getString("billFormId"));
        assertEquals(3L, shown.getJSONObject("params").getLongValue("payrolltaskdataid"));
    }
}
