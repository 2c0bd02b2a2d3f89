/*
 * Tests the form that edits the work role rows of salary file 1 (record 100 opened with personid
 * 5) by running steps through FormRunner and checking rows, journal entries, view status and the
 * store. Row 101 is the main role on depemp 11. Row 102 is role 12, paid from 2023-03-01. The
 * salary file's first effective date is 2023-01-01, and its version 2 uses depemp 11 until
 * 2023-08-31. Depemps 12 and 13 have the date ranges that the date checks are measured against.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class EmpPosOrgRelEditTest {
    private static final String DATA = """
        {"user": 1, "form": "hsas_empposorgrel", "params": {"pkId": 100, "status": "C", "personid": "5"}, "data": {
          "hsas_salaryfile": [{"id": 1, "number": "F1", "firstbsed": "2023-01-01"},
            {"id": 2, "number": "F1", "boid": 1, "datastatus": "1", "depemp": 11, "paystatus": "1", "bsed": "2023-01-01", "bsled": "2023-08-31"}],
          "hsas_depemp": [{"id": 11, "number": "D11", "startdate": "2023-01-01"},
            {"id": 12, "number": "D12", "startdate": "2023-03-01", "enddate": "2023-12-31"},
            {"id": 13, "number": "D13", "startdate": "2023-05-01", "enddate": "2023-06-30"}],
          "hsas_empposorgrel": [{"id": 100, "salaryfile": 1, "entryentity": [
            {"id": 101, "workrole": 11, "paystartdate": "2023-01-01", "ismainworkrole": "1"},
            {"id": 102, "workrole": 12, "paystartdate": "2023-03-01", "ismainworkrole": "0"}]}]},
         "steps": %s}
        """;

    /**
     * Single quotes in steps are turned into double quotes so that steps can be written inside
     * Java strings; a step value therefore cannot contain an apostrophe.
     */
    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps.replace('\'', '"'))));
    }

    /**
     * Converts the data entity to plain JSON and returns its entry rows, so row fields can be read
     * by key.
     */
    private static JSONArray rows(FormRunner runner) {
        return ((JSONObject) FormRunner.plain(runner.view().getModel().getDataEntity())).getJSONArray("entryentity");
    }

    /**
     * Returns the texts of all error journal entries in the order they were raised.
     */
    private static List<String> errors(FormRunner runner) {
        return runner.journal().of("error").stream().map(e -> e.getString("text")).collect(Collectors.toList());
    }

    @Test
    void modifyAndCancelSwitchTheViewStateAndMainRowsAreLocked() {
        // Entering modify locks row 0, the main role, on workrole and paystartdate, and switches
        // the view to EDIT. The operation journal holds refresh before the modify. The cancel step
        // then switches the view back to VIEW.
        FormRunner runner = run("[{'operate': 'donothing_modifyentry'}]");
        JSONObject lock = runner.journal().of("enable").get(0);
        assertEquals(0, lock.getIntValue("row"));
        assertEquals(List.of("workrole", "paystartdate"), lock.getJSONArray("keys"));
        assertEquals(OperationStatus.EDIT, runner.view().getFormShowParameter().getStatus());
        assertEquals(List.of("refresh", "donothing_modifyentry"),
            runner.journal().of("operation").stream().map(o -> o.getString("key")).collect(Collectors.toList()));
        runner.step(JSON.parseObject("{\"operate\": \"donothing_cancel\"}"));
        assertEquals(OperationStatus.VIEW, runner.view().getFormShowParameter().getStatus());
    }

    @Test
    void addingDepempsThroughTheF7StartsTheirPayOnTheRoleStart() {
        // The F7 on hsas_depemp excludes roles already used in the rows (11 and 12). Choosing 13
        // adds a non-main third row whose pay starts on D13's startdate, 2023-05-01.
        FormRunner runner = run("[{'operate': 'donothing_addnew'}, {'closed': 'CALLBACK_ADD_NEW_DEPEMP_ENTRY', 'selected': [13]}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_depemp", shown.getString("billFormId"));
        assertTrue(shown.getJSONArray("filters").getString(0).contains("(id not in [11, 12])"));
        JSONObject added = rows(runner).getJSONObject(2);
        assertEquals(13L, added.getLongValue("workrole"));
        assertEquals("0", added.getString("ismainworkrole"));
        assertEquals("2023-05-01", added.getString("paystartdate"));
    }

    @Test
    void aWorkRoleChangeIsConfirmedOrRestored() {
        // Changing row 1 to role 13 asks for confirmation under CALLBACK_WORK_ROLE_CHANGED, and
        // answering No puts role 12 back.
        FormRunner runner = run("[{'set': 'workrole', 'value': 13, 'row': 1}, {'answer': 'No'}]");
        assertEquals("CALLBACK_WORK_ROLE_CHANGED", runner.journal().last("confirm").getString("callback"));
        assertEquals(12L, rows(runner).getJSONObject(1).getLongValue("workrole"));

        // Answering Yes keeps role 13, resets the pay start to D13's startdate 2023-05-01 and
        // clears the pay end that was set earlier.
        runner = run("[{'set': 'payenddate', 'value': '2023-11-30', 'row': 1}, {'set': 'workrole', 'value': 13, 'row': 1},"
            + " {'answer': 'Yes'}]");
        JSONObject row = rows(runner).getJSONObject(1);
        assertEquals(13L, row.getLongValue("workrole"));
        assertEquals("2023-05-01", row.getString("paystartdate"));
        assertNull(row.get("payenddate"));
    }

    @Test
    void payDatesOutOfOrderAreRefused() {
        // The expected four errors, in order, are each prefixed with the role number. The first
        // three concern row 1 (D12). 2022-12-01 is earlier than the file's first effective date,
        // 2023-01-01. The last error concerns the main row D11, which the file's version 2 pays
        // until 2023-08-31, so it cannot end on 2023-06-30.
        FormRunner runner = run("[{'set': 'payenddate', 'value': '2023-02-01', 'row': 1},"
            + " {'set': 'paystartdate', 'value': '2022-12-01', 'row': 1}, {'set': 'payenddate', 'value': '2023-06-30', 'row': 0}]");
        assertEquals(List.of("D12:算薪开始日期不允许晚于算薪结束日期，请重新选择。", "D12:算薪结束日期不允许早于开始日期，请重新选择。",
            "D12:算薪开始日期不允许早于薪资档案的最早生效日期，请重新选择。",
            "D11:所选择的数据为薪资档案基础信息的主要岗位，在2023-08-31前为正常算薪，不允许结束。"), errors(runner));
    }

    @Test
    void saveAsksWhenAPayStartLeavesTheRoleRangeAndSavesOnYes() {
        // 2023-02-01 is before D12's startdate 2023-03-01, so save asks first. Answering Yes
        // stores the date and returns the view to VIEW.
        FormRunner runner = run("[{'set': 'paystartdate', 'value': '2023-02-01', 'row': 1}, {'operate': 'save'}, {'answer': 'Yes'}]");
        assertEquals("D12: 算薪开始日期超出所选岗位的日期范围，请确认是否继续？", runner.journal().last("confirm").getString("text"));
        assertEquals(OperationStatus.VIEW, runner.view().getFormShowParameter().getStatus());
        assertEquals("2023-02-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(DataStore.get().load("hsas_empposorgrel", 100L)
            .getDynamicObjectCollection("entryentity").get(1).getDate("paystartdate")));
    }

    @Test
    void theMainRoleRowCannotBeDeletedAndTheRoleF7IsFiltered() {
        // The delete is refused with the main-role message and both rows remain. The F7 opened
        // from row 1's workrole is filtered to employee 5, the personid param.
        FormRunner runner = run("[{'set': 'payenddate', 'row': 0}, {'operate': 'deleteentry'}, {'click': 'workrole', 'row': 1}]");
        assertEquals(List.of("该行政组织为主要岗位，不能删除；若需要删除，请修改薪资档案基础信息。"), errors(runner));
        assertEquals(2, rows(runner).size());
        assertTrue(runner.journal().last("show").getJSONObject("show").getJSONArray("filters").getString(0).contains("(employee.id = 5)"));
    }
}
