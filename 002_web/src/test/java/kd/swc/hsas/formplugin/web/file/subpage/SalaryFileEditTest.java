package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class SalaryFileEditTest {
    private static final String DATA = """
        {"user": 1, "form": "hsas_salaryfile", "plugins": ["kd.swc.hsas.formplugin.web.file.subpage.SalaryFileEdit"],
         "params": {"customStatus": "ADDNEW"}, "data": {
          "perm_admin": [{"id": 1, "user": 1}],
          "bos_org": [{"id": 100, "name": "O1"}],
          "hsas_employee": [{"id": 5, "empnumber": "E5", "person": 50}, {"id": 6, "empnumber": "E6"}],
          "hsas_depemp": [{"id": 11, "number": "D11", "employee": 5, "adminorg": 100, "startdate": "2023-01-01"}],
          "hsas_payrollgrp": [{"id": 60, "name": "G60", "org": 100}, {"id": 61, "name": "G61", "org": 100}],
          "hsas_payaccountcfg": [{"id": 70, "org": 100, "country": 7, "status": "C", "enable": "1"}],
          "hrpi_perbankcard": [{"id": 80, "person": 50, "iscurrentversion": true}],
          "hsas_salaryfile": [{"id": 90, "boid": 90, "number": "F90", "employee": 5, "org": 100, "payrollregion": 7, "payrollgroup": 61}]},
         "steps": %s}
        """;

    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps.replace('\'', '"'))));
    }

    private static List<String> hidden(FormRunner runner) {
        List<String> keys = new java.util.ArrayList<>();
        runner.journal().of("visible").stream().filter(v -> !v.getBooleanValue("value"))
            .forEach(v -> keys.addAll(v.getJSONArray("keys").toJavaList(String.class)));
        return keys;
    }

    private static final String FILL = "{'set': 'employee', 'value': 5}, {'set': 'org', 'value': 100}, {'set': 'payrollregion', 'value': 7},"
        + " {'set': 'payrollgroup', 'value': 60}, {'set': 'depemp', 'value': 11}";

    @Test
    void aNewFileHidesTheAdvancedToolbarAndTheTaxFileOption() {
        FormRunner runner = run("[]");
        assertEquals(List.of("advtoolbar", "managingscopehbss", "addtaxfilecheckbox", "addtaxfileflex", "addtaxfileflex"), hidden(runner));
    }

    @Test
    void thePayrollGroupF7NeedsTheOrgAndFiltersByOrgAndRegion() {
        FormRunner runner = run("[{'click': 'payrollgroup', 'source': 'f7'}]");
        assertEquals("请选择算发薪管理组织后再选择“薪资核算组”。", runner.journal().last("error").getString("text"));
        runner = run("[{'set': 'org', 'value': 100}, {'set': 'payrollregion', 'value': 7}, {'click': 'payrollgroup', 'source': 'f7'}]");
        assertEquals("[(country.id = 7), (org.id = 100)]",
            runner.journal().last("show").getJSONObject("show").getJSONArray("filters").toJavaList(String.class).toString());
    }

    @Test
    void anEmployeeChangeAsksAndClearsOrRestoresTheDependentFields() {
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
        FormRunner runner = run("[" + FILL + ", {'operate': 'save'}]");
        DynamicObject file = runner.view().getModel().getDataEntity();
        assertEquals(100L, file.getLong("adminorg.id"));
        assertEquals("2023-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(file.getDate("bsed")));
        DynamicObject paySetting = DataStore.get().find("hsas_paysetting").get(0);
        assertEquals(file.getLong("id"), paySetting.getLong("salaryfile.id"));
        assertEquals(70L, paySetting.getLong("payrule.id"));
        assertEquals(80L, paySetting.getLong("bankcard.id"));
        assertEquals(file.getLong("id"), runner.journal().last("return").getLongValue("data"));

        runner = run("[" + FILL + ", {'set': 'payrollgroup', 'value': 61}, {'operate': 'save'}]");
        assertEquals("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增。",
            runner.journal().last("error").getString("text"));
    }
}
