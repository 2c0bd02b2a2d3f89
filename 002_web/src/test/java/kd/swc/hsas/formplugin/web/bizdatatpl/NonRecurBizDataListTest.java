/*
 * Runs the non-recurring business data list through FormRunner with five records and a permission
 * row that grants user 1 only org 100. The tests check the rows shown, the tips and dialogs
 * raised, and the records stored after reject, abandon, view-detail, F7 and close steps. Each test
 * formats the user, the show parameters and the step script into DATA, so every test starts from
 * the same records.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class NonRecurBizDataListTest {
    private static final String DATA = """
        {"user": %d, "form": "hsas_nonrecurbizdata", "params": %s, "data": {
          "perm_userperm": [{"user": 1, "entity": "hsas_nonrecurbizdata", "permitem": "47150e89000000ac", "org": 100}],
          "hsas_employee": [{"id": 1, "empnumber": "E001"}],
          "hsas_salaryfile": [{"id": 1, "name": "张三", "number": "SF1", "employee": 1, "org": 100},
                              {"id": 2, "name": "李四", "number": "SF2", "org": 200}],
          "hsbs_bizitem": [{"id": 11, "name": "奖金"}, {"id": 12, "name": "扣款"}],
          "hsbs_bizitemgroup": [{"id": 50, "name": "模板", "createorg": 100}, {"id": 51, "name": "他组织", "createorg": 200}],
          "hsas_calpayrolltask": [{"id": 70, "name": "一月核算"}],
          "hsas_calbizdatarel": [{"id": 80, "bizdataid": 1, "caltask": 70}, {"id": 81, "bizdataid": 2, "caltask": 70}],
          "hsas_nonrecurbizdata": [
            {"id": 1, "salaryfile": 1, "bizitem": 11, "datasource": "1", "usagecount": 0, "auditstatus": "C"},
            {"id": 2, "salaryfile": 1, "bizitem": 12, "datasource": "1", "usagecount": 2, "auditstatus": "C"},
            {"id": 3, "salaryfile": 2, "bizitem": 11, "datasource": "1", "usagecount": 0, "auditstatus": "C"},
            {"id": 4, "salaryfile": 1, "bizitem": 11, "bizdatarecord": 9, "auditstatus": "C"},
            {"id": 5, "salaryfile": 1, "bizitem": 11, "datasource": "1", "usagecount": 0, "auditstatus": "A"}]},
         "steps": %s}
        """;

    /**
     * Fills DATA's three placeholders in order: user id, show params and steps.
     */
    static FormRunner run(long user, String params, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, user, params, steps)));
    }

    /**
     * Returns the ids of the rows in one list journal entry, in the order shown.
     */
    static List<Long> ids(JSONObject list) {
        return list.getJSONArray("rows").stream().map(r -> ((JSONObject) r).getLong("id")).collect(Collectors.toList());
    }

    @Test
    void listShowsPermittedOrgsWithoutRecordDataAndFreezesTheIdentityColumns() {
        FormRunner runner = run(1, "{}", "[]");
        // Record 3 belongs to org 200 and record 4 carries a bizdatarecord, so only 1, 2 and 5
        // show. User 2 has no permission row and sees nothing.
        assertEquals(List.of(1L, 2L, 5L), ids(runner.journal().last("list")));
        List<String> fixed = ((AbstractListView) runner.view()).columns().stream().filter(c -> ((ListColumn) c).isFixed())
            .map(c -> c.getKey()).collect(Collectors.toList());
        assertEquals(List.of("salaryfile.name", "salaryfile.employee.empnumber", "salaryfile.number", "bizitem.name"), fixed);
        assertEquals(List.of(), ids(run(2, "{}", "[]").journal().last("list")));
    }

    @Test
    void filterIdsApplyOnceThenTheUsageCountOption() {
        FormRunner runner = run(1, "{\"filterIdList\": [2, 3]}", "[{\"search\": [[\"usagecountoption\", \"=\", \"0\"]]}]");
        // The first list applies filterIdList [2, 3], and 3 drops out by org.
        assertEquals(List.of(2L), ids(runner.journal().of("list").get(0)));
        // After the search the id filter is gone. Usage count 0 keeps 1 and 5 and drops 2, whose
        // usage count is 2.
        assertEquals(List.of(1L, 5L), ids(runner.journal().last("list")));
    }

    @Test
    void rejectKeepsOnlyUnusedAuditedFrontEndDataAndRunsWithTheReason() {
        FormRunner runner = run(1, "{}", "[{\"select\": [2]}, {\"operate\": \"donothing_reject\"}, {\"select\": [1, 2, 5]},"
            + " {\"operate\": \"donothing_reject\"}, {\"closed\": \"donothing_reject\", \"data\": {\"operate\": \"ok\", \"opreason\": \"重复\"}}]");
        // Selecting only record 2, with usage count 2, gives this tip.
        assertEquals("请选择数据来源为“前端提报”且使用次数=0，数据状态为“已审核”的数据。", runner.journal().last("tip").getString("text"));
        JSONObject params = runner.journal().last("show").getJSONObject("show").getJSONObject("params");
        // Of 1, 2 and 5, only 1 is front-end, unused and audited (C), so 1 of 3 can be rejected.
        assertEquals(1, params.getIntValue("rejectCount"));
        assertEquals(3, params.getIntValue("totalCount"));
        assertEquals("D", DataStore.get().load("hsas_nonrecurbizdata", 1L).getString("auditstatus"));
        assertEquals("重复", DataStore.get().load("hsas_nonrecurbizdata", 1L).getString("opreason"));
        // Record 2 was selected but was not eligible, so the confirmed reject leaves it audited.
        assertEquals("C", DataStore.get().load("hsas_nonrecurbizdata", 2L).getString("auditstatus"));
        // The list is refreshed after the reject.
        assertEquals("D", runner.journal().last("list").getJSONArray("rows").getJSONObject(0).getString("auditstatus"));
    }

    @Test
    void abandonKeepsAuditedDataAndSaveIsMarkedNotImported() {
        FormRunner runner = run(1, "{}", "[{\"select\": [2, 5]}, {\"operate\": \"donothing_abandon\"},"
            + " {\"closed\": \"donothing_abandon\", \"data\": {\"operate\": \"ok\", \"opreason\": \"作废\"}}]");
        // Record 2 counts despite its usage count of 2, and 5 is left out because it is not
        // audited (A). Abandon therefore needs audited status but not zero usage.
        assertEquals(1, runner.journal().last("show").getJSONObject("show").getJSONObject("params").getIntValue("abandonCount"));
        assertEquals("E", DataStore.get().load("hsas_nonrecurbizdata", 2L).getString("auditstatus"));
        assertEquals("A", DataStore.get().load("hsas_nonrecurbizdata", 5L).getString("auditstatus"));
        OperateOption option = OperateOption.create();
        runner.view().invokeOperation("save", option);
        // A save invoked from this list is flagged as not an import.
        assertEquals("false", option.getVariableValue("isImport"));
    }

    @Test
    void abandonConfirmedOnOnePageKeepsItsOwnSelectionWhileAnotherPageAbandons() {
        FormRunner runner = run(1, "{}", "[{\"select\": [1]}, {\"operate\": \"donothing_abandon\"}]");
        FormView first = runner.view();
        // A second page of the same list opens and starts its own abandon on record 2 before the
        // first page confirms.
        runner.open("hsas_nonrecurbizdata", null, null);
        runner.step(JSON.parseObject("{\"select\": [2]}"));
        runner.step(JSON.parseObject("{\"operate\": \"donothing_abandon\"}"));
        first.closedCallBack(null, "donothing_abandon", java.util.Map.of("operate", "ok", "opreason", "作废"));
        // The first page's confirmation abandons only its own record 1 and leaves 2 untouched.
        assertEquals("E", DataStore.get().load("hsas_nonrecurbizdata", 1L).getString("auditstatus"));
        assertEquals("C", DataStore.get().load("hsas_nonrecurbizdata", 2L).getString("auditstatus"));
    }

    @Test
    void viewDetailOpensTheUsageListWhoseTaskLinkOpensTheTask() {
        FormRunner runner = run(1, "{}", "[{\"select\": [1]}, {\"operate\": \"donothing_viewdetail\"},"
            + " {\"open\": \"hsas_calbizdatarel\"}, {\"click\": \"billlistap\", \"field\": \"caltask.name\", \"row\": 0}]");
        JSONObject usage = runner.journal().of("show").get(0).getJSONObject("show");
        assertEquals("bos_listf7", usage.getString("formId"));
        // The usage detail lists hsas_calbizdatarel rows filtered by the selected record's id;
        // relation 80 is the only one for record 1.
        assertEquals("[(bizdataid = 1)]", usage.getString("filters"));
        assertEquals(List.of(80L), ids(runner.journal().last("list")));
        JSONObject task = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calpayrolltask", task.getString("formId"));
        // Clicking the task name in row 0 opens task 70 by its id.
        assertEquals(70L, task.getLongValue("pkId"));
    }

    @Test
    void templateF7KeepsTheGroupsOfPermittedOrgs() {
        FormRunner runner = run(1, "{}", "[{\"filterf7\": \"bizdataaccesstpl.name\"}]");
        // Template groups are limited to creating orgs the user is permitted for, so group 51 of
        // org 200 is filtered out.
        assertEquals("[\"(createorg in [100])\"]", runner.journal().last("f7").getJSONArray("filters").toJSONString());
    }

    @Test
    void closingAlsoClosesTheParentUnlessItIsTheSalaryFileList() {
        // Tries the same close once under a payroll task parent and once under a salary file
        // parent.
        for (String parentBill : new String[] {"hsas_calpayrolltask", "hsas_salaryfile"}) {
            FormRunner runner = run(1, "{}", "[]");
            ListShowParameter parentParam = new ListShowParameter();
            parentParam.setBillFormId(parentBill);
            FormView parent = runner.open(parentParam, List.of(), null);
            ListShowParameter p = new ListShowParameter();
            p.setFormId("hsas_nonrecurbizdata");
            p.setBillFormId("hsas_nonrecurbizdata");
            FormView list = runner.open(p, List.of(), parent);
            list.close();
            assertTrue(list.isClosed());
            // Only the payroll task parent closes along with the list.
            assertEquals(parentBill.equals("hsas_calpayrolltask"), parent.isClosed());
        }
    }
}
