/*
 * Runs the cloud collaboration task engine on a payroll action group whose entries hold three HR
 * data assemble rules followed by the rule under test. run seeds the store through a FormRunner,
 * builds the execution context from the group id, a task center id, the effect time, the flow type
 * and fixed API data for one person, employee and dep-emp, and then executes the task. Each test
 * checks what its plug-in stored and the returned success, msg or warnMsgs. The tests cover salary
 * files, pay settings, person change records, tax files and social insurance files, including
 * failing and warning cases.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsas.business.cloudcolla.HSASCloudCollaRuleConstructHelper;
import kd.swc.hsbp.business.cloudcolla.StandardCloudCollaTaskExecuteHelper;

/** Each assemble plug-in run by the engine on a payroll action group: the HR data rules first, then the plug-in's rule. */
class CloudCollaAssemblePluginsTest {
    /**
     * Ids shared with the API data in run: the group, the dep-emp record and its employee.
     */
    static final long GROUP = 1000000000001L;
    static final long DEPEMP = 1000000000300L;
    static final long EMPLOYEE = 1000000000200L;

    /**
     * Builds one group entry with the plug-in class resolved in this test's package; when results
     * or fieldRule is null, its key is left out.
     */
    static JSONObject rule(String trigger, String plugin, String results, Map<String, String> fieldRule) {
        JSONObject rule = new JSONObject();
        rule.put("triggerobject", trigger);
        rule.put("plugin", CloudCollaAssemblePluginsTest.class.getPackageName() + "." + plugin);
        if (results != null) {
            // results is serialized twice: the resultList text becomes a JSON string value inside
            // the policy.
            rule.put("policy", "{\"isDefaultResult\": true, \"results\": " + JSON.toJSONString("{\"resultList\": " + results + "}") + "}");
        }
        if (fieldRule != null) {
            rule.put("fieldrule", JSON.toJSONString(fieldRule));
        }
        return rule;
    }

    /** Loads the data and the group (HR data rules, then the given rule), runs the task; {success, msg, warnMsgs}. */
    static Map<String, Object> run(String data, JSONObject lastRule, String flowType, String effectTime) throws Exception {
        JSONObject store = JSON.parseObject(data);
        // The HR data rules come before lastRule, and their seq values 1 to 4 follow list order.
        List<JSONObject> rules = new ArrayList<>(List.of(rule("hsas_personhr", "CloudCollaCommonUpdateDataAssemblePlugin", null, null),
            rule("hsas_employee", "CloudCollaEmployeeDataAssemblePlugin", null, null),
            rule("hsas_depemp", "CloudCollaDepEmpDataAssemblePlugin", null, null), lastRule));
        for (int i = 0; i < rules.size(); i++) {
            rules.get(i).put("seq", i + 1);
        }
        // The group is added to the parsed data, so data must be a JSON object.
        store.put("hsas_payrollactg", List.of(Map.of("id", GROUP, "entryentity", rules)));
        JSONObject script = new JSONObject();
        script.put("user", 1);
        script.put("data", store);
        // The runner only loads the store; its result is not kept.
        new FormRunner().run(JSON.parseObject(script.toJSONString()));
        Map<String, Object> param = new HashMap<>();
        param.put("payRollActGrpId", GROUP);
        param.put("taskCenterId", 1000000000900L);
        param.put("effectTime", effectTime);
        param.put("flowType", flowType);
        // The person, employee and dep-emp are linked through employee id 1000000000200; the
        // dep-emp sits in org 100.
        param.put("apiData", JSON.parseObject("""
            {"hsas_personhr": [{"id": 1000000000100, "number": "P001", "name": "张三"}],
             "hsas_employee": [{"id": 1000000000200, "empnumber": "E001"}],
             "hsas_depemp": [{"id": 1000000000300, "number": "D001", "employee": 1000000000200, "adminorg": 100,
                              "iscurrentversion": true, "startdate": "2024-01-01"}]}
            """));
        return new StandardCloudCollaTaskExecuteHelper(HSASCloudCollaRuleConstructHelper.getInstance()
            .constructCollaRuleExecuteContext(param)).executeCloudCollaTask();
    }

    static DynamicObject[] find(String entity) {
        return DataStore.get().find(entity, new QFilter[0]).toArray(new DynamicObject[0]);
    }

    @Test
    void salaryFileIsCreatedChangedGivenAnOrgTeamOrEndedByFlowType() throws Exception {
        JSONObject rule = rule("hsas_salaryfile", "CloudCollaSalaryFileDataAssemblePlugin",
            "[{\"param\": \"hsas_salaryfile.hsas_salaryfile.payrollgroup.id\", \"value\": 7001}]", null);
        // With no file present, one is created from the dep-emp, taking its number, the result's
        // payroll group, the effect time as start pay date and status C.
        assertEquals(Boolean.TRUE, run("{}", rule, "flowin", "2024-01-01").get("success"));
        DynamicObject file = find("hsas_salaryfile")[0];
        assertEquals("D001", file.getString("number"));
        assertEquals(7001L, file.getLong("payrollgroup.id"));
        assertEquals(DEPEMP, file.getLong("depemp.id"));
        assertEquals("2024-01-01", file.getString("startpaydate"));
        assertEquals("C", file.getString("status"));

        String existing = "{\"hsas_salaryfile\": [{\"id\": 9001, \"number\": \"F1\", \"depemp\": %d, \"employee\": " + EMPLOYEE
            + ", \"payrollgroup\": 7000, \"startpaydate\": \"2023-01-01\", \"status\": \"C\"}]}";
        // An existing file on the same dep-emp gets the new payroll group.
        run(existing.formatted(DEPEMP), rule, "flowin", "2024-01-01");
        assertEquals(7001L, DataStore.get().load("hsas_salaryfile", 9001L).getLong("payrollgroup.id"));

        // When the existing file sits on another dep-emp, its group stays 7000 and the current
        // dep-emp is added as an org-team row.
        run(existing.formatted(1000000000301L), rule, "flowin", "2024-01-01");
        DynamicObject teamFile = DataStore.get().load("hsas_salaryfile", 9001L);
        assertEquals(7000L, teamFile.getLong("payrollgroup.id"));
        assertEquals(DEPEMP, teamFile.getDynamicObjectCollection("orgteamentry").get(0).getLong("depemp.id"));

        // Flow out sets the end pay date to the day before the effect time.
        run(existing.formatted(DEPEMP), rule, "flowout", "2024-03-01");
        assertEquals("2024-02-29", DataStore.get().load("hsas_salaryfile", 9001L).getString("endpaydate"));

        // An empty result list gives no payroll group: creation fails with a message.
        Map<String, Object> noGroup = run("{}", rule("hsas_salaryfile", "CloudCollaSalaryFileDataAssemblePlugin", "[]", null),
            "flowin", "2024-01-01");
        assertEquals("薪资档案D001未匹配到算薪方案，无法新增。", noGroup.get("msg"));
        // No file from earlier runs remains, so this run's seeding replaced the store, and a count
        // of zero shows the failed run stored none.
        assertEquals(0, find("hsas_salaryfile").length);
    }

    @Test
    void paySettingTakesTheCurrentBankCardAndWarnsWithoutOne() throws Exception {
        // One salary file and a pay setting marked as manually modified; %s adds optional bank
        // card data.
        String files = """
            {"hsas_salaryfile": [{"id": 9001, "number": "F1", "depemp": 1000000000300, "employee": 1000000000200,
               "startpaydate": "2023-01-01", "status": "C"}],
             "hsas_paysetting": [{"id": 9101, "salaryfile": 9001, "ismanuallymodify": true}]%s}
            """;
        JSONObject rule = rule("hsas_paysetting", "CloudCollaSalaryFilePaySettingAssemblePlugin",
            "[{\"param\": \"hsas_paysetting_isupdate\", \"value\": true}]", null);
        // With a current bank card the pay setting takes card 8001 and its manual flag is cleared.
        Map<String, Object> result = run(files.formatted(", \"hrpi_perbankcard\": [{\"id\": 8001, \"employee\": 1000000000200, "
            + "\"iscurrentversion\": \"1\"}]"), rule, "flowin", "2024-01-01");
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject paySetting = DataStore.get().load("hsas_paysetting", 9101L);
        assertEquals(8001L, paySetting.getLong("bankcard.id"));
        assertEquals(false, paySetting.getBoolean("ismanuallymodify"));

        // Without a card the run still succeeds but returns a warning naming the file.
        result = run(files.formatted(""), rule, "flowin", "2024-01-01");
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(List.of("[更新发放设置]薪资档案F1的计薪人员没有银行卡。"), result.get("warnMsgs"));

        // An effect time before the file's start pay date finds no salary file, so the run fails.
        result = run(files.formatted(""), rule, "flowin", "2022-01-01");
        assertEquals("张三(E001)的岗位(D001)在2022-01-01不存在薪资档案，无法更新薪资发放设置。", result.get("msg"));
    }

    @Test
    void personChangeIsRecordedForTheMatchedSalaryFile() throws Exception {
        String file = "{\"hsas_salaryfile\": [{\"id\": 9001, \"number\": \"F1\", \"depemp\": 1000000000300, \"employee\": 1000000000200,"
            + " \"startpaydate\": \"2023-01-01\", \"status\": \"C\"}]}";
        String reason = "[{\"param\": \"hsas_personchange.hsas_personchange.changereason.id\", \"value\": 6001}]";
        // The field rule maps changedate to effectTime, so the change date comes from the effect
        // time.
        JSONObject rule = rule("hsas_personchange", "CloudCollaSalaryFilePersonChangeAssemblePlugin", reason,
            Map.of("changedate", "effectTime"));
        // The change record links file 9001, reason 6001 from the result, the effect time and the
        // task center id passed in run.
        assertEquals(Boolean.TRUE, run(file, rule, "flowin", "2024-01-01").get("success"));
        DynamicObject change = find("hsas_personchange")[0];
        assertEquals(9001L, change.getLong("salaryfile.id"));
        assertEquals(6001L, change.getLong("changereason.id"));
        assertEquals("2024-01-01", change.getString("changedate"));
        assertEquals(1000000000900L, change.getLong("taskcenter.id"));

        assertEquals("张三(E001)的岗位(D001)在2022-01-01不存在薪资档案，无法生成人员变动记录。",
            run(file, rule, "flowin", "2022-01-01").get("msg"));
        // Without the field rule no change date is set, and the run fails.
        assertEquals("变动日期为空，无法生成人员变动记录。", run(file,
            rule("hsas_personchange", "CloudCollaSalaryFilePersonChangeAssemblePlugin", reason, null), "flowin", "2024-01-01").get("msg"));
    }

    @Test
    void taxFileIsSyncedAndRelatedToTheAuditedSalaryFile() throws Exception {
        // %s slots: the tax country's enable flag and optional extra entities.
        String data = """
            {"hsas_salaryfile": [{"id": 9001, "number": "F1", "depemp": 1000000000300, "employee": 1000000000200,
               "startpaydate": "2023-01-01", "status": "C"}],
             "itc_taxcalcountry": [{"id": 1, "country": 1000001, "enable": %s}]%s}
            """;
        JSONObject rule = rule("itc_taxfile", "CloudCollaTaxFileDataAssemblePlugin",
            "[{\"param\": \"itc_taxfile.itc_taxfile.taxunit.id\", \"value\": 5001}]", null);
        // With the country enabled, a tax file is created with the result's tax unit and related
        // to salary file 9001.
        assertEquals(Boolean.TRUE, run(data.formatted("true", ""), rule, "flowin", "2024-01-01").get("success"));
        DynamicObject taxFile = find("itc_taxfile")[0];
        assertEquals(5001L, taxFile.getLong("taxunit.id"));
        DynamicObject rel = find("hsas_salarytaxfilerel")[0];
        assertEquals(9001L, rel.getLong("salaryfile.id"));
        assertEquals(taxFile.getLong("id"), rel.getLong("taxfile.id"));

        // A status C relation from file 9001 to another tax file keeps the run successful but adds
        // a warning.
        Map<String, Object> result = run(data.formatted("true",
            ", \"hsas_salarytaxfilerel\": [{\"id\": 8801, \"salaryfile\": 9001, \"taxfile\": 4444, \"status\": \"C\"}]"), rule, "flowin", "2024-01-01");
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(List.of("薪资档案已关联其他个税档案，无法关联。"), result.get("warnMsgs"));

        // Failing cases: the service disabled for the country, no salary file at the effect time,
        // and an empty tax unit.
        assertEquals("未启用中国的个税云计算服务。", run(data.formatted("false", ""), rule, "flowin", "2024-01-01").get("msg"));
        assertEquals("张三(E001)的岗位(D001)不存在已审核的人员薪资档案，无法关联个税档案。",
            run(data.formatted("true", ""), rule, "flowin", "2022-01-01").get("msg"));
        assertEquals("个税档案的扣缴义务人不能为空。", run(data.formatted("true", ""),
            rule("itc_taxfile", "CloudCollaTaxFileDataAssemblePlugin", "[]", null), "flowin", "2024-01-01").get("msg"));
    }

    @Test
    void socialInsuranceFileIsSyncedWithItsWelfarePayer() throws Exception {
        JSONObject rule = rule("hcsi_sinsurfile", "CloudCollaSInsurFileDataAssemblePlugin",
            "[{\"param\": \"hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id\", \"value\": 3301}]", null);
        // The social insurance file takes its welfare payer from the result and its employee from
        // the dep-emp.
        assertEquals(Boolean.TRUE, run("{}", rule, "flowin", "2024-01-01").get("success"));
        DynamicObject file = find("hcsi_sinsurfile")[0];
        assertEquals(3301L, file.getLong("welfarepayer.id"));
        assertEquals(EMPLOYEE, file.getLong("employee.id"));

        // Empty results give no welfare payer: the run fails and stores no file.
        Map<String, Object> result = run("{}", rule("hcsi_sinsurfile", "CloudCollaSInsurFileDataAssemblePlugin", "[]", null),
            "flowin", "2024-01-01");
        assertEquals("社保档案的缴纳单位不能为空。", result.get("msg"));
        assertEquals(0, find("hcsi_sinsurfile").length);
    }
}
