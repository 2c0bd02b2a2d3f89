/*
 * Drives the calculation person list form through a scripted FormRunner session to cover updating
 * persons. The session presses the refresh item, confirms, and watches the collection progress. It
 * then opens the refresh list and confirms, which applies the collected additions, updates and
 * deletions. Every test formats one JSON template with a task id, the payroll group of salary file
 * version 741, the user of the permission row, and extra steps appended to the step list. A test
 * that ends with the task still locked releases it with the owner the flow used. Other tests first
 * take the lock with tryLock, treat a null result as the flow having freed the task, and then
 * release that lock as owner x.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.list.BillList;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;

/** Update persons: collecting the refresh list, the refresh list form, applying it and its progress. */
class CalRefreshFlowTest {
    /**
     * Base task id for the tests, which add offsets of 1 to 9. Locks and cache keys are keyed by
     * the task id. The two tests that share the +9 offset each release its lock when they end.
     */
    static final long TASK = 9000000010L;
    /**
     * The placeholders are: %1$d the task id, %2$d the payroll group of file version 741, %3$d the
     * user given the permission row, and %4$s further steps. With task group 41 and %2$d = 42, the
     * collection finds three changes. File 73 has no calculation person, so it is added as version
     * 731. Person 102 points at version 720 rather than 721, so it is updated to 721. Person 103's
     * version 741 left the group, so file 74 is deleted. Person 101 matches version 711 and is
     * left alone.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_calperson", "plugins": ["kd.swc.hsas.formplugin.web.calpersonlist.CalPersonOperateList"],
         "params": {"payrolltaskdataid": %1$d}, "data": {
          "perm_userperm": [{"id": 1, "user": %3$d, "entity": "hsas_calperson", "permitem": "2B+P9JO85L/T"}],
          "hsas_calpayrolltask": [{"id": %1$d, "number": "T10", "name": "一月工资", "taskstatus": "2", "calrulev": 31,
            "payrollgroup": 41, "period": 51, "payrollscenev": 61}],
          "hsas_calrule": [{"id": 31, "name": "规则", "datastatus": "1"}],
          "hsas_calperiod": [{"id": 51, "name": "2026-01"}], "hsas_payrollscene": [{"id": 61, "name": "月薪"}],
          "hsas_person": [{"id": 82, "number": "P2", "name": "李四"}, {"id": 83, "number": "P3", "name": "王五"}],
          "hsas_employee": [{"id": 92, "empnumber": "E2", "person": 82}, {"id": 93, "empnumber": "E3", "person": 83}],
          "hsas_salaryfile": [{"id": 71, "number": "F1"}, {"id": 72, "number": "F2"}, {"id": 73, "number": "F3"}, {"id": 74, "number": "F4"},
            {"id": 711, "boid": 71, "number": "F1", "iscurrentversion": false, "datastatus": "1", "payrollgroup": 41},
            {"id": 721, "boid": 72, "number": "F2", "name": "李四", "employee": 92, "iscurrentversion": false, "datastatus": "1",
             "payrollgroup": 41, "status": "C", "bsed": "2026-01-01"},
            {"id": 731, "boid": 73, "number": "F3", "name": "王五", "employee": 93, "iscurrentversion": false, "datastatus": "1", "payrollgroup": 41},
            {"id": 741, "boid": 74, "number": "F4", "iscurrentversion": false, "datastatus": "1", "payrollgroup": %2$d}],
          "hsas_calperson": [{"id": 101, "caltask": %1$d, "salaryfile": 71, "salaryfilev": 711, "calstatus": "1"},
            {"id": 102, "caltask": %1$d, "salaryfile": 72, "salaryfilev": 720, "calstatus": "1"},
            {"id": 103, "caltask": %1$d, "salaryfile": 74, "salaryfilev": 741, "calstatus": "1"}]},
         "steps": [{"item": "bar_refresh"}, {"answer": "Yes"}, {"open": "hsas_calpersonrefresh"}, {"progress": "progressbarap"}%4$s]}
        """;
    /**
     * Appended after the progress step: return to the calculation person list and open the refresh
     * list form that the collection produced.
     */
    static final String TO_LIST = ", {\"back\": true}, {\"open\": \"hsas_calrefreshlist\"}";

    /**
     * Passing 41 as delGroup keeps file 74 in the task's group, so it is no longer collected as a
     * deletion. A permUser other than 1 leaves user 1 without the permission row.
     */
    static FormRunner run(long task, long delGroup, long permUser, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, task, delGroup, permUser, steps)));
    }

    @Test
    void collectedChangesOpenTheRefreshListWithItsGroupsAndCounts() {
        // The name search matches only the person of file 72. The update list therefore counts 1,
        // while the add list counts 0 even though file 73 was collected.
        FormRunner runner = run(TASK, 42, 1, TO_LIST + ", {\"search\": [[\"name\", \"like\", \"李\"]]}, {\"click\": \"toupdateap\"}");
        JSONObject list = runner.journal().of("show").stream().map(e -> e.getJSONObject("show"))
            .filter(s -> "hsas_calrefreshlist".equals(s.getString("billFormId"))).findFirst().get();
        assertEquals("[731]", list.getJSONObject("params").getString("addFileHisIds"));
        assertEquals("[721]", list.getJSONObject("params").getString("updateFileIds"));
        assertEquals("[74]", list.getJSONObject("params").getString("delFileIds"));
        // The deletion label counts file 74 alone, with its row ticked.
        assertEquals("共1人，已选1人", runner.journal().of("text").stream().filter(e -> "todelnum".equals(e.getString("control")))
            .findFirst().get().getString("text"));
        // The search condition is kept in the page cache under fileFilters and is also passed as a
        // filter when the update list queries.
        assertEquals("(employee.person.name like %李%)", runner.view().getPageCache().get("fileFilters"));
        assertTrue(runner.journal().of("list").stream().anyMatch(e -> "updatebill".equals(e.getString("control"))
            && e.getJSONArray("filters").contains("(employee.person.name like %李%)")));
        assertEquals(0, ((BillList) runner.view().getControl("addbill")).queryBillDataCount());
        assertEquals(1, ((BillList) runner.view().getControl("updatebill")).queryBillDataCount());
        // Clicking toupdateap switches the refresh list to the update tab.
        assertEquals("tabupdateap", runner.journal().last("action").getString("param"));
        // The refresh flow leaves the task locked under the owner refreshcalperson, so the test
        // frees it.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK), "refreshcalperson");
    }

    @Test
    void withPersonsSelectedOnlyTheirChangesAreCollected() {
        // Row 102 is selected before the refresh item, and the Yes answer step is dropped. No
        // extra steps are added, so the last shown form is the refresh list.
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA.replace("[{\"item\": \"bar_refresh\"}, {\"answer\": \"Yes\"},",
            "[{\"select\": [102]}, {\"item\": \"bar_refresh\"},"), TASK + 9, 42, 1, "")));
        JSONObject list = runner.journal().last("show").getJSONObject("show");
        // Only person 102, with file 72, is looked at. Its version change is collected, and file
        // 74's deletion is not.
        assertEquals("[721]", list.getJSONObject("params").getString("updateFileIds"));
        assertEquals("[]", list.getJSONObject("params").getString("delFileIds"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 9), "refreshcalperson");
    }

    @Test
    void untickingTheRowsOfAGroupCountsThem() {
        // Selecting an empty row set in the update list leaves its count at 1 but its selected
        // count at 0, and rewrites toupdatenum.
        FormRunner runner = run(TASK + 9, 42, 1, TO_LIST + ", {\"selectRows\": \"updatebill\", \"rows\": []}");
        assertEquals("共1人，已选0人", runner.journal().last("text").getString("text"));
        assertEquals("toupdatenum", runner.journal().last("text").getString("control"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 9), "refreshcalperson");
    }

    @Test
    void noChangesShowTheFinishPanelAndClosingReleasesTheTask() {
        // Person 102 is moved onto version 721, file 73's version gets data status 2, and file 74
        // stays in group 41. With these changes the collection finds nothing to change.
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA, TASK + 1, 41, 1, ", {\"operate\": \"close\"}")
            .replace("\"salaryfilev\": 720", "\"salaryfilev\": 721").replace("\"employee\": 93, \"iscurrentversion\": false, \"datastatus\": \"1\"",
                "\"employee\": 93, \"iscurrentversion\": false, \"datastatus\": \"2\"")));
        // The first event that makes keys visible shows only the finish panel and the close
        // button.
        assertEquals(List.of("finishap", "btnclose"), runner.journal().of("visible").stream()
            .filter(e -> e.getBooleanValue("value")).findFirst().get().getJSONArray("keys"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 1), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 1), "x");
    }

    @Test
    void exportWritesOneSheetAGroupWithTheSalaryFileColumns() throws Exception {
        // The three lists are emptied of selections, so the first export is refused with a tip.
        FormRunner runner = run(TASK + 2, 42, 1, TO_LIST);
        for (String list : new String[] {"addbill", "updatebill", "delbill"}) {
            ((BillList) runner.view().getControl(list)).clearSelection();
        }
        runner.step(JSON.parseObject("{\"click\": \"btnexport\"}"));
        assertEquals("请勾选需要引出的数据。", runner.journal().last("tip").getString("text"));
        for (String list : new String[] {"addbill", "updatebill", "delbill"}) {
            ((BillList) runner.view().getControl(list)).selectAllRows();
        }
        runner.step(JSON.parseObject("{\"click\": \"btnexport\"}"));
        // The download action's parameter is a file URI, which is why URI.create turns it into a
        // File below.
        String url = runner.journal().last("action").getString("param");
        assertTrue(url.contains("核算名单更新内容引出_一月工资_"), url);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(new java.io.File(java.net.URI.create(url))))) {
            // There is one sheet per list (add, update, delete), and the second sheet holds
            // version 721's row. Its status C is written as its display text, and its date field
            // appears in column 18.
            assertEquals(3, book.getNumberOfSheets());
            assertEquals("更新人员", book.getSheetName(1));
            assertEquals("版本号", book.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
            assertEquals("李四", book.getSheetAt(1).getRow(1).getCell(2).getStringCellValue());
            assertEquals("已审核", book.getSheetAt(1).getRow(1).getCell(4).getStringCellValue());
            assertEquals("2026-01-01", book.getSheetAt(1).getRow(1).getCell(18).getStringCellValue());
        }
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 2), "refreshcalperson");
    }

    @Test
    void confirmNeedsThePermissionThenAppliesTheChangesAndShowsTheProgress() {
        // User 2 holds no permission row, so confirming is refused. The row is then given to user
        // 1 while the person delete lock is held, so the second confirm fails on that lock
        // instead.
        FormRunner refused = run(TASK + 3, 42, 2, TO_LIST + ", {\"click\": \"btnok\"}");
        assertEquals("无“核算名单”的“更新核算人员”操作的功能权限。", refused.journal().last("error").getString("text"));
        kd.swc.hsbp.business.calperson.CalPersonHelper.tryLock(TASK + 3, kd.swc.hsbp.common.enums.CalPersonLockEnum.DELETE);
        kd.bos.dataentity.entity.DynamicObject perm = DataStore.get().load("perm_userperm", 1);
        perm.set("user", 1L);
        DataStore.get().save(perm);
        refused.step(JSON.parseObject("{\"click\": \"btnok\"}"));
        assertEquals("当前核算任务正在删除核算人员，请稍后再试。", refused.journal().last("error").getString("text"));
        kd.swc.hsbp.business.calperson.CalPersonHelper.releaseLock(TASK + 3);
        // Closing the refused list still frees the task lock.
        refused.step(JSON.parseObject("{\"operate\": \"close\"}"));
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 3), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 3), "x");

        // This run applies the changes and then confirms the progress form.
        FormRunner runner = run(TASK + 4, 42, 1, TO_LIST + ", {\"click\": \"btnok\"}, {\"back\": true},"
            + " {\"open\": \"hsas_caldorefreshprog\"}, {\"click\": \"btnok\"}");
        // Applying the changes moves person 102 to version 721, removes person 103, and creates
        // one person on version 731. The success label counts these three changes.
        assertEquals(721L, DataStore.get().load("hsas_calperson", 102).getLong("salaryfilev.id"));
        assertNull(DataStore.get().load("hsas_calperson", 103));
        assertEquals(1, DataStore.get().find("hsas_calperson", new kd.bos.orm.query.QFilter("salaryfilev.id", "=", 731L)).size());
        assertEquals("3", runner.journal().of("text").stream().filter(e -> "success".equals(e.getString("control")))
            .findFirst().get().getString("text"));
        assertEquals("dorefreshfinish", runner.journal().last("return").getString("data"));
        assertEquals("更新核算人员成功", DataStore.get().find("bos_log").get(0).getString("message"));
        // Finishing removes the scheduled task and the task lock, and writes one log entry.
        assertTrue(DataStore.get().find("sch_task").isEmpty());
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 4), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 4), "x");
    }

    @Test
    void cancellingTheCollectionDeletesItsTaskAndClosingEarlyGoesToTheBackground() {
        // Cancelling the half-done collection and then closing removes its scheduled task and
        // frees the task lock.
        FormRunner cancelled = halfCollected(TASK + 5);
        cancelled.step(JSON.parseObject("{\"click\": \"btncancel\"}"));
        cancelled.step(JSON.parseObject("{\"operate\": \"close\"}"));
        assertTrue(DataStore.get().find("sch_task").isEmpty());
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 5), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 5), "x");

        // Closing without cancelling leaves the collection running. It creates no background task
        // row, clears the progress info's showInProgress, and records a platform task entry on the
        // parent page. The lock stays held, so the test releases it.
        FormRunner minimised = halfCollected(TASK + 6);
        minimised.step(JSON.parseObject("{\"operate\": \"close\"}"));
        assertTrue(DataStore.get().find("hr_bgtask").isEmpty());
        assertTrue(!kd.swc.hsbp.common.cache.SWCAppCache.get("cachekey_hsas_calperson_refresh").get("cache_getrefreshlist_progress_"
            + (TASK + 6), kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo.class).isShowInProgress());
        assertTrue(minimised.view().getParentView().getPageCache().get("platformTaskInfo").contains("获取更新人员_一月工资"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 6), "refreshcalperson");
    }

    /** The collection dialog opened while the task's collection is half done (the scheduled task still running). */
    static FormRunner halfCollected(long task) {
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA.replace(
            ", {\"open\": \"hsas_calpersonrefresh\"}, {\"progress\": \"progressbarap\"}%4$s", "%4$s"), task, 42, 1, "")));
        kd.swc.hsbp.common.cache.SWCAppCache.get("cachekey_hsas_calperson_refresh").get("cache_getrefreshlist_progress_" + task,
            kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo.class).setProgress(50);
        runner.step(JSON.parseObject("{\"open\": \"hsas_calpersonrefresh\"}"));
        return runner;
    }

    @Test
    void updateFailuresShowTheFailDetailListOnTheParent() {
        // The update progress reads fail ids from the add-person progress cache. Adding 731 to
        // addFailIds before opening the progress form makes the fail label 1 and enables the
        // detail link.
        FormRunner runner = run(TASK + 7, 42, 1, TO_LIST + ", {\"click\": \"btnok\"}, {\"back\": true}");
        kd.swc.hsbp.common.cache.SWCAppCache.get("cachekey_hsas_calperson_refresh").get("cache_addperson_key_" + (TASK + 7),
            kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo.class).getFailIds().get("addFailIds").add(731L);
        runner.step(JSON.parseObject("{\"open\": \"hsas_caldorefreshprog\"}"));
        assertEquals("1", runner.journal().of("text").stream().filter(e -> "fail".equals(e.getString("control")))
            .findFirst().get().getString("text"));
        runner.step(JSON.parseObject("{\"click\": \"faildetailhyper\"}"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calpersonupdatefail", shown.getString("billFormId"));
        // The fail detail form gets the cached fail ids as its failMsg parameter.
        assertEquals("[731]", shown.getJSONObject("params").getJSONObject("failMsg").getString("addFailIds"));
    }

    @Test
    void closingTheUpdateProgressBeforeItEndsLeavesItToTheProgressBall() {
        // With 3 changes and finish set to 1, the progress label reads 33, that is 1 × 100 / 3 cut
        // to a whole number.
        FormRunner runner = run(TASK + 8, 42, 1, TO_LIST + ", {\"click\": \"btnok\"}, {\"back\": true}");
        var progress = kd.swc.hsbp.common.cache.SWCAppCache.get("cachekey_hsas_calperson_refresh").get("cache_addperson_key_"
            + (TASK + 8), kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo.class);
        progress.setFinish(1);
        progress.setStatus(1);
        runner.step(JSON.parseObject("{\"open\": \"hsas_caldorefreshprog\"}"));
        assertEquals("33", runner.journal().of("text").stream().filter(e -> "hsas_caldorefreshprog".equals(e.getString("form")) && "progressnumlabel".equals(e.getString("control")))
            .findFirst().get().getString("text"));
        runner.step(JSON.parseObject("{\"operate\": \"close\"}"));
        // Closing before the end hands the run to the progress ball. The scheduled task survives,
        // so the test removes the cache entry itself.
        assertTrue(!progress.isShowInProgress());
        assertEquals(1, DataStore.get().find("sch_task").size());
        kd.swc.hsbp.common.cache.SWCAppCache.get("cachekey_hsas_calperson_refresh").remove("cache_addperson_key_" + (TASK + 8));
    }
}
