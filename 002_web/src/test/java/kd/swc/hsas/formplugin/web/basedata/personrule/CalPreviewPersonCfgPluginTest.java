/*
 * Drives the preview config form end to end: choose a payroll group, pick a scene through its
 * history list, choose a period, then confirm. Confirm pre-runs the rule, stores the persons it
 * would add and opens a preview list of them. The rule param holds one condition, org.id = 100.
 * User 1's permission row on payroll groups covers org 100 only. Of the three salary files, only
 * F1 is in group 21 and org 100.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalPreviewPersonCfgPluginTest {
    /**
     * Doubled backslashes keep the quotes of rulecontent escaped inside the JSON string. The
     * single slot takes the steps array.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_calpreviewpersoncfg", "params": {"rulecontent": "[[\\"org.id\\", \\"=\\", 100]]"}, "data": {
          "bos_org": [{"id": 100, "name": "总部"}, {"id": 200, "name": "分部"}],
          "perm_userperm": [{"user": 1, "entity": "hsas_payrollgrp", "permitem": "47150e89000000ac", "org": 100}],
          "hsas_payrollgrp": [{"id": 21, "name": "总部月薪", "org": 100}, {"id": 22, "name": "分部月薪", "org": 200}],
          "hsas_periodtype": [{"id": 81, "name": "月"}],
          "hsas_payrollscene": [{"id": 5, "name": "月薪", "periodtype": 81, "country": 1, "sourcevid": 55,
            "entryentity": [{"salarycalcstyle": 11, "attachcondition": "1", "calbordermulbd": [901]}]}],
          "hsas_payrollgrpschis": [{"id": 61, "payrollgroup": 21, "payrollscene": 5, "effectivedate": "2020-01-01"}],
          "hsas_calperiod": [{"id": 91, "periodtype": 81, "startdate": "2024-03-01", "enddate": "2024-03-31",
            "perioddate": "2024-03-01", "periodyear": "2024-01-01"}],
          "hrpi_person": [{"id": 41, "name": "张三"}],
          "hsas_employee": [{"id": 51, "empnumber": "E1"}],
          "hsas_salaryfile": [{"id": 31, "number": "F1", "payrollgroup": 21, "datastatus": "1", "org": 100, "person": 41, "employee": 51},
            {"id": 32, "number": "F2", "payrollgroup": 21, "datastatus": "1", "org": 200},
            {"id": 33, "number": "F3", "payrollgroup": 22, "datastatus": "1", "org": 100}]},
         "steps": %s}
        """;

    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    /** The group chosen, then scene history record 61 picked in the scene list. */
    private static FormRunner withScene() {
        FormRunner runner = run("[{\"set\": \"payrollgroup\", \"value\": 21}, {\"click\": \"payrollscene\"}]");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(61L));
        ((FormView) runner.view()).closedCallBack(null, "hsas_payrollgrpschis", picked);
        return runner;
    }

    /**
     * The group list is limited to org 100, the only org in the permission row, so group 22 of org
     * 200 stays out. The first enable entry covers period and payrollscene. Setting group 21 then
     * turns payrollscene on.
     */
    @Test
    void theGroupListHasThePermittedOrgsAndAGroupChangeClearsSceneAndPeriod() {
        FormRunner runner = run("[{\"click\": \"payrollgroup\"}, {\"set\": \"payrollgroup\", \"value\": 21}]");
        assertEquals("[\"period\",\"payrollscene\"]", runner.journal().of("enable").get(0).getJSONArray("keys").toJSONString());
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_payrollgrp", shown.getString("billFormId"));
        assertEquals("[\"(org in [100])\"]", shown.getJSONArray("filters").toJSONString());
        JSONObject enable = runner.journal().last("enable");
        assertEquals("[\"payrollscene\"]", enable.getJSONArray("keys").toJSONString());
        assertTrue(enable.getBooleanValue("value"));
    }

    /**
     * The scene history list is filtered on group 21 and an upper bound on effective date. Picking
     * record 61 sets scene 5 and copies its one entry row (style 11) into the rule, leaving period
     * empty. The period list is then filtered on the scene's period type 81.
     */
    @Test
    void thePickedSceneFillsTheRulesRowsAndLimitsThePeriods() {
        FormRunner runner = withScene();
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_payrollgrpschis", shown.getString("billFormId"));
        assertEquals("hsas_payrollgrpschis", shown.getString("callback"));
        assertTrue(shown.getJSONArray("filters").getString(0).startsWith("(payrollgroup = 21) and (effectivedate <= "));
        DynamicObject rule = runner.view().getModel().getDataEntity();
        assertEquals(5L, rule.getLong("payrollscene.id"));
        assertEquals(1, rule.getDynamicObjectCollection("entryentity").size());
        assertEquals(11L, rule.getDynamicObjectCollection("entryentity").get(0).getLong("salarycalcstyle.id"));
        assertNull(rule.get("period"));

        runner.step(JSON.parseObject("{\"click\": \"period\"}"));
        assertEquals("[\"(periodtype = 81)\"]", runner.journal().last("show").getJSONObject("show").getJSONArray("filters").toJSONString());
    }

    /**
     * Salary file F2 fails the org rule and F3 is in group 22, so exactly one pre-run record is
     * stored, joining person 41, employee 51 and file F1. The preview list is then filtered to
     * that record's key and carries the showhisversion option.
     */
    @Test
    void confirmPreRunsTheRuleAndListsThePersonsItWouldAdd() {
        FormRunner runner = withScene();
        runner.step(JSON.parseObject("{\"set\": \"period\", \"value\": 91}"));
        runner.step(JSON.parseObject("{\"operate\": \"donothing_confirm\"}"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_previewpersonlist", shown.getString("formId"));
        assertEquals("hsas_calpersonprerunnew", shown.getString("billFormId"));
        assertEquals("showhisversion", shown.getJSONObject("params").getString("option"));
        List<DynamicObject> persons = DataStore.get().find("hsas_calpersonprerunnew");
        assertEquals(1, persons.size());
        assertEquals("张三|E1|F1", persons.get(0).getString("name") + "|" + persons.get(0).getString("empnumber") + "|"
            + persons.get(0).getString("filenumber"));
        assertEquals("[\"(id in [" + persons.get(0).getPkValue() + "])\"]", shown.getJSONArray("filters").toJSONString());
    }
}
