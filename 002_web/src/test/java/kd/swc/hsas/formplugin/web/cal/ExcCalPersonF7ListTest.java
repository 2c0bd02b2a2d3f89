/*
 * Tests the add-person picker reached from the calc person list: bar_addexc opens
 * hsas_addexcpersonf7, which lists the payroll group's salary files not yet in the task and adds
 * the picked ones. SCRIPT takes the task id, its status, the id of a second task in the same group
 * and period, and extra steps. Adding resolves each file's version, honours hold files and task
 * membership, and writes progress to the hsas app cache under a key built from the task id. Each
 * test uses its own task id, so cached progress and task locks from one test do not meet
 * another's.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;

class ExcCalPersonF7ListTest {
    /**
     * %1$d fills the task row, its calc person 901 and the params; %3$d is the second task, which
     * holds file 103. Files 101 to 105 are in group 10 and 106 in group 11; rows 202, 212, 204 and
     * 205 are non-current versions of 102, 104 and 105.
     */
    private static final String SCRIPT = """
        {"user": 1, "form": "hsas_calperson", "plugins": ["kd.swc.hsas.formplugin.web.calpersonlist.CalPersonOperateList"],
         "params": {"payrolltaskdataid": %1$d}, "data": {
          "hsas_calrule": [{"id": 31, "name": "规则", "datastatus": "1", "opentaxcal": "0"}],
          "hsas_calperiod": [{"id": 5, "name": "2026-01"}], "hsas_payrollscene": [{"id": 61, "name": "月薪"}],
          "perm_userperm": [{"user": 1, "entity": "hsas_calperson", "permitem": "2ITLQ+70M1IZ", "org": 0},
            {"user": 1, "entity": "hsas_salaryfile", "permitem": "47150e89000000ac", "org": 0}],
          "hsas_calpayrolltask": [
            {"id": %1$d, "name": "一月", "payrollgroup": 10, "period": 5, "tasktype": "1", "taskstatus": "%2$s", "calrulev": 31, "payrollscenev": 61,
             "startdate": "2026-01-01", "enddate": "2026-01-31"},
            {"id": %3$d, "name": "一月补发", "payrollgroup": 10, "period": 5, "tasktype": "1"}],
          "hsas_calperson": [{"id": 901, "caltask": %1$d, "salaryfile": 101}, {"id": 902, "caltask": %3$d, "salaryfile": 103}],
          "hsas_salaryfile": [
            {"id": 101, "boid": 101, "number": "F1", "name": "甲", "iscurrentversion": true, "status": "C", "payrollgroup": 10},
            {"id": 102, "boid": 102, "number": "F2", "name": "乙", "iscurrentversion": true, "status": "C", "payrollgroup": 10},
            {"id": 103, "boid": 103, "number": "F3", "name": "丙", "iscurrentversion": true, "status": "C", "payrollgroup": 10},
            {"id": 104, "boid": 104, "number": "F4", "name": "丁", "iscurrentversion": true, "status": "C", "payrollgroup": 10},
            {"id": 105, "boid": 105, "number": "F5", "name": "戊", "iscurrentversion": true, "status": "C", "payrollgroup": 10},
            {"id": 106, "boid": 106, "number": "F6", "name": "己", "iscurrentversion": true, "status": "C", "payrollgroup": 11},
            {"id": 202, "boid": 102, "salaryfile": 102, "number": "F2", "name": "乙", "iscurrentversion": false, "status": "C", "datastatus": "1",
             "paystatus": "1", "bsed": "2025-01-01", "bsled": "2026-01-15"},
            {"id": 212, "boid": 102, "salaryfile": 102, "number": "F2", "name": "乙新", "iscurrentversion": false, "status": "C", "datastatus": "1",
             "paystatus": "1", "bsed": "2026-01-16"},
            {"id": 204, "boid": 104, "salaryfile": 104, "number": "F4", "name": "丁", "iscurrentversion": false, "status": "C", "datastatus": "1",
             "paystatus": "1", "bsed": "2025-01-01", "bsled": "2025-06-30"},
            {"id": 205, "boid": 105, "salaryfile": 105, "number": "F5", "name": "戊", "iscurrentversion": false, "status": "C", "datastatus": "1",
             "paystatus": "1", "bsed": "2025-01-01"}],
          "hsas_onholdfile": [{"id": 801, "salaryfile": 105, "status": "1", "startdate": "2026-01-31", "isallowcal": "0"}]},
         "steps": [{"item": "bar_addexc"}, {"open": "hsas_addexcpersonf7"}, %4$s]}
        """;

    /**
     * The second task's id is always taskId + 1.
     */
    private static FormRunner run(long taskId, String taskStatus, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, taskId, taskStatus, taskId + 1, steps)));
    }

    /**
     * Task status "2"; the list panel stays hidden until a fast filter is applied.
     */
    @Test
    void listShowsTheGroupsFilesNotInTheTaskOnlyAfterAFastFilter() {
        // String.format turns "%%" into "%", so the search is name like "%", which matches every
        // name.
        FormRunner runner = run(1000000000050L, "2", "{\"search\": [[\"name\", \"like\", \"%%\"]]}");
        // Each visible event is flattened to its keys followed by its value.
        List<String> visible = runner.journal().of("visible").stream().map(v -> String.join(",", (String[]) v.get("keys")) + v.get("value")).toList();
        // Before the search the list panel is hidden and the empty panel shown; after it the two
        // swap.
        assertEquals(List.of("billlistapfalse", "emptyaptrue", "billlistaptrue", "emptyapfalse"), visible);
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        // 101 is already in the task and 106 is in another group, so 102 to 105 remain.
        assertEquals(List.of(102L, 103L, 104L, 105L), rows.stream().map(r -> ((Map<?, ?>) r).get("id")).toList());
    }

    @Test
    void addingSendsTheLatestVersionsToTheCalculationServiceAndFailsTheOthers() {
        long taskId = 1000000000060L;
        // All four listed files are picked and added in one operation.
        FormRunner runner = run(taskId, "2", "{\"select\": [102, 103, 104, 105]}, {\"operate\": \"addcalperson\"}");
        // The picker closes once and the add progress form is shown.
        assertEquals(1, runner.journal().of("close").size());
        assertEquals("hsas_calpersonaddprogress", runner.journal().last("show").getJSONObject("show").getString("formId"));
        // File 102 is added with version 212, the later of its two versions; both overlap the task
        // period.
        assertEquals(212L, DataStore.get().find("hsas_calperson", new kd.bos.orm.query.QFilter("caltask.id", "=", taskId),
            new kd.bos.orm.query.QFilter("salaryfile.id", "=", 102L)).get(0).getLong("salaryfilev.id"));
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get("cache_addperson_key_" + taskId, CalPersonAddProgressInfo.class);
        // 103 is refused because it sits in the second task, 104 because its only version ends
        // before the task starts, and 105 because its hold file does not allow calculation.
        assertEquals(Map.of(103L, "当前任务类型不可添加此档案", 104L, "无符合添加条件的档案版本", 105L, "档案已被停缓发"), progress.getFailMap());
        // Finish counts all four files, success only 102.
        assertEquals(4, progress.getFinish());
        assertEquals(1, progress.getSuccess());
        assertEquals(2, progress.getStatus());
    }

    @Test
    void addingWhilePersonsAreLockedIsRefusedAndClosingReleasesTheTask() {
        long taskId = 1000000000070L;
        // A DELETE lock is taken on the task before the run and released right after it, so it
        // does not outlive the test.
        CalPersonHelper.tryLock(taskId, CalPersonLockEnum.DELETE);
        FormRunner runner = run(taskId, "4", "{\"select\": [102]}, {\"operate\": \"addcalperson\"}");
        CalPersonHelper.releaseLock(taskId);
        // The add is refused with the lock's tip while the lock is held.
        assertEquals("当前核算任务正在删除核算人员，请稍后再试。", runner.journal().last("error").getString("text"));
        runner.view().close();
        // After the view closes, tryLock on the task is expected to return null; release with the
        // same owner "x" then frees what this call may have taken.
        assertNull(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "x"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), "x");
    }
}
