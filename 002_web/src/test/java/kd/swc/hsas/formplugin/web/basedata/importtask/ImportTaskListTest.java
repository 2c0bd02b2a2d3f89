/*
 * Drives the import-task list through FormRunner scripts and checks both the runner's journal of
 * UI events and the rows left in DataStore. Each test splices its own steps into one shared
 * fixture and runs it. The fixture has two tasks of org 100. Task 1 has status "1", a write type,
 * template 7, a creator and one intermediate row (41). Task 2 has status "8" and one verify record
 * (32). A test that runs twice gets a separate runner per run, so the journal it reads is always
 * that of the latest run.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class ImportTaskListTest {
    /**
     * The steps value is a %s placeholder filled by String.format in run, so any literal percent
     * sign added to this fixture must be written as %% or formatting fails.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_importtask", "data": {
          "hsas_importtask": [{"id": 1, "number": "T1", "name": "迁移一", "org": 100, "writetasktype": "2", "migrationtpl": 7,
             "creator": 1, "taskstatus": "1"},
           {"id": 2, "number": "T2", "name": "迁移二", "org": 100, "taskstatus": "8"}],
          "hsas_verifyrecord": [{"id": 32, "importtask": 2, "status": "1"}],
          "hsas_temporarydata": [{"id": 41, "importtask": 1, "empname": "张三"}]},
         "steps": %s}
        """;

    /**
     * Each call parses a fresh JSON object from the formatted text, so no step list leaks into
     * another run's script.
     */
    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    @Test
    void deleteIgnoresTheVerifyRecords() {
        // Task 2 is the one that owns verify record 32. The test shows that delete succeeds and
        // removes the task row while that record stays loadable.
        FormRunner runner = run("[{\"select\": [2]}, {\"operate\": \"delete\"}]");
        assertTrue(runner.journal().last("operation").getBooleanValue("success"));
        assertNull(DataStore.get().load("hsas_importtask", 2));
        assertNotNull(DataStore.get().load("hsas_verifyrecord", 32));
    }

    @Test
    void closeAsksFirstThenSetsTheStatusAndRefreshes() {
        // No answer step follows the close operation, so the run stops at the confirmation and the
        // status stays "1". The dialog text states the selection count, here 1.
        FormRunner runner = run("[{\"select\": [1]}, {\"operate\": \"donothing_closetask\"}]");
        assertEquals("关闭选中的1个任务后，任务将无法进行操作，确定要关闭该任务吗？", runner.journal().last("confirm").getString("text"));
        assertEquals("1", DataStore.get().load("hsas_importtask", 1).getString("taskstatus"));

        // Answering "Yes" sets status "7" and journals a refresh, and the reloaded first row
        // already carries "7".
        runner = run("[{\"select\": [1]}, {\"operate\": \"donothing_closetask\"}, {\"answer\": \"Yes\"}]");
        assertEquals("7", DataStore.get().load("hsas_importtask", 1).getString("taskstatus"));
        assertEquals("refresh", runner.journal().last("operation").getString("key"));
        assertEquals("7", runner.journal().last("list").getJSONArray("rows").getJSONObject(0).getString("taskstatus"));
    }

    @Test
    void clearRunsOnlyAfterYesAndDropsTheIntermediateRows() {
        // Answering "Cancel" leaves task 1 at status "1" and keeps intermediate row 41. Only "Yes"
        // moves the task to "8" and removes that row.
        run("[{\"select\": [1]}, {\"operate\": \"donothing_cleartask\"}, {\"answer\": \"Cancel\"}]");
        assertEquals("1", DataStore.get().load("hsas_importtask", 1).getString("taskstatus"));
        assertNotNull(DataStore.get().load("hsas_temporarydata", 41));

        run("[{\"select\": [1]}, {\"operate\": \"donothing_cleartask\"}, {\"answer\": \"Yes\"}]");
        assertEquals("8", DataStore.get().load("hsas_importtask", 1).getString("taskstatus"));
        assertNull(DataStore.get().load("hsas_temporarydata", 41));
    }

    @Test
    void nameOpensTheGuideOfTheTaskButNotOfAClearedOne() {
        // Clicking the name cell of row 0 (task 1) opens the guide in a new main tab. Its page id
        // is the list's page id plus "_1". Task id, name, write type and template id are passed
        // typed, while org and creator are passed as strings.
        FormRunner runner = run("[{\"click\": \"billlistap\", \"field\": \"name\", \"row\": 0}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_importtaskguide", shown.getString("formId"));
        assertEquals("MainNewTabPage", shown.getString("showType"));
        assertEquals(runner.view().getPageId() + "_1", shown.getString("pageId"));
        JSONObject params = shown.getJSONObject("params");
        assertEquals(1L, params.getLongValue("importTaskId"));
        assertEquals("迁移一", params.getString("importTaskName"));
        assertEquals("2", params.getString("writetasktype"));
        assertEquals(7L, params.getLongValue("migrationtplId"));
        assertEquals("100", params.get("orgId"));
        assertEquals("1", params.get("creator"));

        // Row 1 is task 2, whose status "8" is the value that clear sets. The click journals an
        // error that the intermediate data was cleared, and no show event.
        runner = run("[{\"click\": \"billlistap\", \"field\": \"name\", \"row\": 1}]");
        assertEquals("所选任务已清除中间表数据，无法查看。", runner.journal().last("error").getString("text"));
        assertTrue(runner.journal().of("show").isEmpty());
    }
}
