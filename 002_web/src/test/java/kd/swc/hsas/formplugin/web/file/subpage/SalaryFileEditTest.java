/*
 * Exercises the salary file edit plugin on the hsas_salaryfile form through scripted field
 * changes, F7 clicks, operations and answers to confirmations. The fixture has an admin user and
 * employee 5, whose depemp 11 lies in org 100 and whose person 50 has bank card 80. It also has an
 * existing file 90, an empty file 91 and tax file 97 for employee 5. Default runs open a new file
 * with customStatus ADDNEW, and other runs pass a pkId to load an existing one. Results come from
 * journal entries (confirm callbacks, visibility and enable toggles, shows, returns, closes), from
 * the view's data entity and from DataStore.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class SalaryFileEditTest {
    /**
     * Two %s slots: the form params and the steps array. File 90 has employee 5, group 61, org 100
     * and region 7, so any new file with the same four values collides with it. Records 95 and 96
     * attach unconsumed business data and a position relation row to file 90.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_salaryfile", "plugins": ["kd.swc.hsas.formplugin.web.file.subpage.SalaryFileEdit"],
         "params": %s, "data": {
          "perm_admin": [{"id": 1, "user": 1}],
          "bos_org": [{"id": 100, "name": "O1"}, {"id": 101, "name": "O2"}],
          "hsas_employee": [{"id": 5, "empnumber": "E5", "person": 50}, {"id": 6, "empnumber": "E6"}],
          "hsas_depemp": [{"id": 11, "number": "D11", "employee": 5, "adminorg": 100, "orgteam": 100, "startdate": "2023-01-01"}],
          "hsas_managingscope": [{"id": 55, "adminorg": 100}],
          "hsas_payrollgrp": [{"id": 60, "name": "G60", "org": 100}, {"id": 61, "name": "G61", "org": 100}],
          "hsas_payaccountcfg": [{"id": 70, "org": 100, "country": 7, "status": "C", "enable": "1"}],
          "hrpi_perbankcard": [{"id": 80, "person": 50, "iscurrentversion": true}],
          "hsas_salaryfile": [{"id": 90, "boid": 90, "number": "F90", "employee": 5, "org": 100, "payrollregion": 7, "payrollgroup": 61,
             "depemp": 11, "bsed": "2022-12-01", "bsled": "2023-12-31", "paystatus": "0"},
            {"id": 9000000091, "boid": 9000000091, "number": "F91", "employee": 5}],
          "hsas_bizdata": [{"id": 95, "salaryfile": 90, "bizdate": "2023-03-01", "iscycle": false, "isconsumed": false}],
          "hsas_empposorgrel": [{"id": 96, "salaryfile": 90, "entryentity": [{"workrole": 11, "paystartdate": "2023-02-01", "payenddate": "2023-06-30"}]}],
          "itc_taxfile": [{"id": 97, "number": "T97", "employee": 5}]},
         "steps": %s}
        """;

    /**
     * Opens a blank new file.
     */
    private static FormRunner run(String steps) {
        return run("{'customStatus': 'ADDNEW'}", steps);
    }

    /**
     * Both params and steps are written with single quotes and converted to JSON before
     * formatting.
     */
    private static FormRunner run(String params, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, params.replace('\'', '"'), steps.replace('\'', '"'))));
    }

    /**
     * Joins the callback ids of all confirmations in order, e.g. "callbackOrg" for a single org
     * prompt; the prompt texts are left out.
     */
    private static String confirms(FormRunner runner) {
        return runner.journal().of("confirm").stream().map(c -> c.getString("callback")).collect(java.util.stream.Collectors.joining(","));
    }

    /**
     * Gathers the keys of every visibility entry that hides fields, ignoring entries that show
     * them. A key hidden twice appears twice, which is why addtaxfileflex is listed twice in the
     * first test.
     */
    private static List<String> hidden(FormRunner runner) {
        List<String> keys = new java.util.ArrayList<>();
        runner.journal().of("visible").stream().filter(v -> !v.getBooleanValue("value"))
            .forEach(v -> keys.addAll(v.getJSONArray("keys").toJavaList(String.class)));
        return keys;
    }

    /**
     * Fills the five fields of a complete new file. Group 60 differs from file 90's group 61, so
     * the filled file is unique until a test switches it to 61.
     */
    private static final String FILL = "{'set': 'employee', 'value': 5}, {'set': 'org', 'value': 100}, {'set': 'payrollregion', 'value': 7},"
        + " {'set': 'payrollgroup', 'value': 60}, {'set': 'depemp', 'value': 11}";

    @Test
    void aNewFileHidesTheAdvancedToolbarAndTheTaxFileOption() {
        FormRunner runner = run("[]");
        // The list is compared in order, so hiding order and repeats both count.
        assertEquals(List.of("advtoolbar", "managingscopehbss", "addtaxfilecheckbox", "addtaxfileflex", "addtaxfileflex"), hidden(runner));
    }

    @Test
    void thePayrollGroupF7NeedsTheOrgAndFiltersByOrgAndRegion() {
        // Without an org the group F7 errors; with org 100 and region 7 set, it opens with two
        // filters, country 7 then org 100, compared as their printed text.
        FormRunner runner = run("[{'click': 'payrollgroup', 'source': 'f7'}]");
        assertEquals("请选择算发薪管理组织后再选择“薪资核算组”。", runner.journal().last("error").getString("text"));
        runner = run("[{'set': 'org', 'value': 100}, {'set': 'payrollregion', 'value': 7}, {'click': 'payrollgroup', 'source': 'f7'}]");
        assertEquals("[(country.id = 7), (org.id = 100)]",
            runner.journal().last("show").getJSONObject("show").getJSONArray("filters").toJavaList(String.class).toString());
    }

    @Test
    void anEmployeeChangeAsksAndClearsOrRestoresTheDependentFields() {
        // Changing the employee from 5 to 6 after FILL asks first. Cancel restores employee 5 and
        // keeps depemp 11, while OK keeps 6 and clears depemp and bsed.
        FormRunner runner = run("[" + FILL + ", {'set': 'employee', 'value': 6}, {'answer': 'Cancel'}]");
        assertEquals("更改计薪人员，会清空“主要岗位”、“挂靠行政组织”和“生效日期”，是否继续？", runner.journal().last("confirm").getString("text"));
        DynamicObject file = runner.view().getModel().getDataEntity();
        assertEquals(5L, file.getLong("employee.id"));
        assertEquals(11L, file.getLong("depemp.id"));
        runner = run("[" + FILL + ", {'set': 'employee', 'value': 6}, {'answer': 'OK'}]");
        file = runner.view().getModel().getDataEntity();
        assertEquals(6L, file.getLong("employee.id"));
        assertNull(file.get("depemp"));
        assertNull(file.get("bsed"));
    }

    @Test
    void saveChecksUniquenessThenCreatesThePaySettingAndReturnsTheNewId() {
        // Saving FILL leaves adminorg 100 and bsed 2023-01-01, equal to depemp 11's adminorg and
        // start date. It also stores a pay setting that links the file, account config 70 (org
        // 100, country 7, status C, enabled) and person 50's current bank card 80. The new file id
        // is sent back as return data.
        FormRunner runner = run("[" + FILL + ", {'operate': 'save'}]");
        DynamicObject file = runner.view().getModel().getDataEntity();
        assertEquals(100L, file.getLong("adminorg.id"));
        assertEquals("2023-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(file.getDate("bsed")));
        DynamicObject paySetting = DataStore.get().find("hsas_paysetting").get(0);
        assertEquals(file.getLong("id"), paySetting.getLong("salaryfile.id"));
        assertEquals(70L, paySetting.getLong("payrule.id"));
        assertEquals(80L, paySetting.getLong("bankcard.id"));
        assertEquals(file.getLong("id"), runner.journal().last("return").getLongValue("data"));

        // Group 61 makes employee, group, org and region equal to file 90, so save is refused with
        // the duplicate error.
        runner = run("[" + FILL + ", {'set': 'payrollgroup', 'value': 61}, {'operate': 'save'}]");
        assertEquals("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。",
            runner.journal().last("error").getString("text"));
    }

    @Test
    void anOrgChangeAsksAndCancelPutsTheOldOrgBack() {
        // The org change prompts under callbackOrg. Cancel puts org 100 back, but payrollgroup
        // stays empty.
        FormRunner runner = run("[" + FILL + ", {'set': 'org', 'value': 101}, {'answer': 'Cancel'}]");
        assertEquals("callbackOrg", confirms(runner));
        DynamicObject file = runner.view().getModel().getDataEntity();
        assertEquals(100L, file.getLong("org.id"));
        assertNull(file.get("payrollgroup"));
    }

    @Test
    void saveAfterAuditConfirmsTheDateTheUnusedBusinessDataAndTheRunningDepempsBeforeSaving() {
        // Opens file 90 in status C and runs saveafteraudit with three Yes answers. The expected
        // callback string fixes six prompts in this exact order, and the operation then reports
        // success under key saveafteraudit.
        FormRunner runner = run("{'pkId': 90, 'status': 'C'}", "[{'operate': 'saveafteraudit'}, {'answer': 'Yes'}, {'answer': 'Yes'},"
            + " {'answer': 'Yes'}]");
        assertEquals("callback_beforeEmpStartDate_saveafteraudit,callback_HasNotUseBizData,callback_validateDepemp,"
            + "callback_HasNotUseBizData,callback_validateDepemp,callback_validateDepemp", confirms(runner));
        assertEquals(Boolean.TRUE, runner.journal().last("operation").getBoolean("success"));
        assertEquals("saveafteraudit", runner.journal().last("operation").getString("key"));
    }

    @Test
    void editLocksFieldsAndCloseAsksAboutUnsavedChanges() {
        // Exactly one disabling entry must name bsled as its first key. Changing bsled and then
        // closing asks under continue_close, and Yes leads to a single close.
        FormRunner runner = run("{'pkId': 90}", "[{'operate': 'edit'}, {'set': 'bsled', 'value': '2023-11-30'}, {'operate': 'close'},"
            + " {'answer': 'Yes'}]");
        assertEquals(List.of("bsled"), runner.journal().of("enable").stream().filter(e -> !e.getBooleanValue("value"))
            .map(e -> e.getJSONArray("keys").getString(0)).filter("bsled"::equals).collect(java.util.stream.Collectors.toList()));
        assertEquals("continue_close", runner.journal().last("confirm").getString("callback"));
        assertEquals(1, runner.journal().of("close").size());
    }

    @Test
    void saveTaxFileRelatesTheEmployeesTaxFileAndCloses() {
        // File 91's id is beyond int range, so it must survive as a long throughout. Ticking the
        // checkbox and running savetaxfile relates employee 5's tax file 97, returns its id and
        // closes once.
        FormRunner runner = run("{'pkId': 9000000091, 'salaryFileId': 9000000091}", "[{'set': 'addtaxfilecheckbox', 'value': true},"
            + " {'operate': 'savetaxfile'}]");
        DynamicObject rel = DataStore.get().find("hsas_salarytaxfilerel").get(0);
        assertEquals(9000000091L, rel.getLong("salaryfile.id"));
        assertEquals(97L, rel.getLong("taxfile.id"));
        assertEquals(97L, runner.journal().last("return").getJSONObject("data").getLongValue("id"));
        assertEquals(1, runner.journal().of("close").size());
    }

    @Test
    void aDepempFillsTheManagingScopeOfItsAdminOrg() {
        // Picking depemp 11, whose adminorg is 100, fills managingscope 55, the scope of admin org
        // 100.
        FormRunner runner = run("[{'set': 'employee', 'value': 5}, {'set': 'depemp', 'value': 11}]");
        assertEquals(55L, runner.view().getModel().getDataEntity().getLong("managingscope.id"));
    }

    @Test
    void unTickingEscrowPutsTheDepempsOrgTeamBackAsAdminOrg() {
        // After FILL, adminorg is set to 101 by hand; clearing isescrowstaff puts back depemp 11's
        // orgteam, 100.
        FormRunner runner = run("[" + FILL + ", {'set': 'adminorg', 'value': 101}, {'set': 'isescrowstaff', 'value': false}]");
        assertEquals(100L, runner.view().getModel().getDataEntity().getLong("adminorg.id"));
    }

    @Test
    void saveCreatesTheMainPositionRelationThatTheDepempF7ShowsAgain() {
        // Saving file 91 with depemp 11 writes a position relation row for workrole 11 marked main
        // ("1"). The next depemp F7 must start its first filter with the exact 12-character clause
        // for id 11; whatever follows is not compared.
        FormRunner runner = run("{'pkId': 9000000091}", "[{'set': 'depemp', 'value': 11}, {'operate': 'save'},"
            + " {'click': 'depemp', 'source': 'f7'}]");
        DynamicObject row = DataStore.get().find("hsas_empposorgrel", new QFilter("salaryfile", "=", 9000000091L)).get(0)
            .getDynamicObjectCollection("entryentity").get(0);
        assertEquals(11L, row.getLong("workrole.id"));
        assertEquals("1", row.getString("ismainworkrole"));
        assertEquals("(id in [11])", runner.journal().last("show").getJSONObject("show").getJSONArray("filters").getString(0)
            .substring(0, 12));
    }
}
