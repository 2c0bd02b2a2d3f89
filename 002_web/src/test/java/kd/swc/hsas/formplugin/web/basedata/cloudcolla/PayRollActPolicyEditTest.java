/*
 * Tests the payroll action policy edit form. It opens with a scene, an org, a result parameter, an
 * entity object and a field number, plus a serialized policy when one is given. Static helpers
 * build the run script and a valid or malformed policy, and pull the parameters of one action type
 * out of the journal. The tests check new-policy defaults and the field's tip, how a stored policy
 * fills the fields and rule rows, the rule designer round trip and rule deletion, and how the
 * default-result toggle and rule date reach the rule control.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.FormRunner;

class PayRollActPolicyEditTest {
    /**
     * One result parameter with no value, passed as resultParamStr.
     */
    static final String RESULT_PARAM = "{\"resultList\": [{\"param\": \"hsas_salaryfile.hsas_salaryfile.payrollgroup.id\", \"paramName\": \"算薪方案\"}]}";
    /**
     * Condition and result of the policy's single rule; the rule rows render them as 'paramName
     * operator valueName' and 'paramName=valueName'.
     */
    static final String CONDITION = "{\"conditionList\": [{\"param\": \"hsas_depemp.hsas_depemp.adminorg.id\", \"paramName\": \"行政组织\","
        + " \"operators\": \"in\", \"value\": [\"100\"], \"valueName\": \"研发部\"}]}";
    static final String RESULT = "{\"resultList\": [{\"param\": \"hsas_salaryfile.hsas_salaryfile.payrollgroup.id\", \"paramName\": \"算薪方案\","
        + " \"value\": 7001, \"valueName\": \"月薪\"}]}";

    /**
     * hrPolicy is set only when non-null, so null opens a new policy.
     */
    static FormRunner open(String hrPolicy, String steps) {
        JSONObject params = new JSONObject();
        params.put("sceneId", 1000000003001L);
        params.put("createOrg", "100");
        params.put("resultParamStr", RESULT_PARAM);
        params.put("entityobject", "501");
        params.put("fieldnumber", "payrollgroup");
        if (hrPolicy != null) {
            params.put("hrPolicy", hrPolicy);
        }
        // Two tip rows share entity 501; only the payrollgroup one matches the fieldnumber param.
        JSONObject script = JSON.parseObject("""
            {"user": 1, "form": "hsas_payrollactpolicy", "data": {"bos_entityobject": [{"id": 501, "number": "hsas_salaryfile"}],
              "hsas_payrollactgtips": [{"id": 1, "entityobject": 501, "fieldnumber": "payrollgroup", "content": "按组织匹配算薪方案"},
                                       {"id": 2, "entityobject": 501, "fieldnumber": "empgroup", "content": "人员组"}]}}
            """);
        script.put("params", params);
        script.put("steps", JSON.parseArray(steps));
        return new FormRunner().run(script);
    }

    /**
     * true yields truncated JSON that cannot be parsed; false yields a policy with the default
     * result on and one rule, R1.
     */
    static String policy(boolean badJson) {
        return badJson ? "{\"name\": " : JSON.toJSONString(Map.of("name", "入职政策", "number", "ZC001", "isDefaultResult", true,
            "results", RESULT, "entryRuleList", List.of(Map.of("ruleNumber", "R1", "ruleName", "研发部", "ruleOrder", 1,
                "filterCondition", CONDITION, "filterResult", RESULT))));
    }

    /**
     * The param of each action entry with the given name, in journal order.
     */
    static List<String> actions(FormRunner runner, String action) {
        return runner.journal().of("action").stream().filter(e -> action.equals(e.getString("action")))
            .map(e -> e.getString("param")).collect(Collectors.toList());
    }

    @Test
    void newPolicyGetsANumberTheSceneAndThePromptOfTheField() {
        FormRunner runner = open(null, "[]");
        String number = (String) runner.view().getModel().getValue("number");
        // A new policy gets a generated number starting with ZCL, also used as its name.
        assertTrue(number.startsWith("ZCL"));
        assertEquals(number, runner.view().getModel().getValue("name"));
        // The scene id is passed once to the rule control as a string.
        assertEquals(List.of("1000000003001"), actions(runner, "setScene"));
        assertEquals("按组织匹配算薪方案", runner.journal().last("text").getString("text"));
        JSONObject visible = runner.journal().last("visible");
        assertEquals(true, visible.getBoolean("value"));
        assertEquals("[\"ruletips\",\"tipsflex\"]", JSON.toJSONString(visible.get("keys")));
    }

    @Test
    void editFillsThePolicyAndItsRulesAndBadJsonStopsThePage() {
        FormRunner runner = open(policy(false), "[]");
        assertEquals("入职政策", runner.view().getModel().getValue("name"));
        // The policy's isDefaultResult fills retrundefault.
        assertEquals(true, runner.view().getModel().getValue("retrundefault"));
        DynamicObjectCollection rules = runner.view().getModel().getEntryEntity("entryrulelist");
        assertEquals(1, rules.size());
        assertEquals("R1", rules.get(0).getString("rulenumber"));
        assertEquals("行政组织 in 研发部", rules.get(0).getString("filterconditionstr"));
        assertEquals("算薪方案=月薪", rules.get(0).getString("filterresultstr"));
        // the stored results get the org, enable and status filters of their parameter
        String value = actions(runner, "setValue").get(0);
        assertTrue(value.contains("\\\"org\\\"") && value.contains("\\\"enable\\\"") && value.contains("7001"), value);

        // A malformed hrPolicy produces an error message instead of filled fields.
        assertTrue(open(policy(true), "[]").journal().last("error").getString("text").startsWith("政策令数据解析失败"));
    }

    @Test
    void rulesAreAddedEditedThroughTheDesignerAndDeleted() {
        // Each closed step names this class as the type of its data.
        String dto = "kd.swc.hsas.common.dto.HRRuleDTO";
        // Opens the designer for a new rule, then three callbacks: R2 with a result is appended,
        // R1 matches the existing rule and renames it, and a rule with no number adds nothing;
        // last, clicking row 1's number reopens the designer for R2.
        FormRunner runner = open(policy(false), """
            [{"item": "baraddrule"},
             {"closed": "CALLBACK_ADD_RULE", "type": "%1$s", "data": {"ruleNumber": "R2", "ruleName": "其他", "filterResult": %2$s}},
             {"closed": "CALLBACK_ADD_RULE", "type": "%1$s", "data": {"ruleNumber": "R1", "ruleName": "研发部门"}},
             {"closed": "CALLBACK_ADD_RULE", "type": "%1$s", "data": {"ruleName": "未保存"}},
             {"click": "entryrulelist", "field": "rulenumber", "row": 1}]
            """.formatted(dto, JSON.toJSONString(RESULT)));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_ruledesignconfig", shown.getString("formId"));
        assertEquals("Modal", shown.getString("showType"));
        assertEquals("CALLBACK_ADD_RULE", shown.getString("callback"));
        assertEquals("R2", shown.getJSONObject("params").getJSONObject("hrRule").getString("ruleNumber"));
        // The first designer, opened by the add button, gets an hrRule without a number.
        assertNull(runner.journal().of("show").get(0).getJSONObject("show").getJSONObject("params").getJSONObject("hrRule")
            .getString("ruleNumber"));
        DynamicObjectCollection rules = runner.view().getModel().getEntryEntity("entryrulelist");
        assertEquals(2, rules.size());
        assertEquals("研发部门", rules.get(0).getString("rulename"));
        assertEquals("算薪方案=月薪", rules.get(1).getString("filterresultstr"));

        // Deleting selected row 0 removes R1 and leaves R2 alone.
        runner.step(JSON.parseObject("{\"selectRows\": \"entryrulelist\", \"rows\": [0]}"));
        runner.step(JSON.parseObject("{\"item\": \"btndeleterule\"}"));
        assertEquals("R2", runner.view().getModel().getEntryEntity("entryrulelist").get(0).getString("rulenumber"));
        assertEquals(1, runner.view().getModel().getEntryEntity("entryrulelist").size());
    }

    @Test
    void defaultResultToggleAndRuleDateUpdateTheRuleControl() {
        // Toggles the default result on and then off, then sets the rule date.
        FormRunner runner = open(null, """
            [{"set": "retrundefault", "value": true}, {"set": "retrundefault", "value": false}, {"set": "ruledate", "value": "2024-05-01"}]
            """);
        List<String> values = actions(runner, "setValue");
        assertEquals(2, values.size());
        // Turning the default result on sends results carrying the org 100 filter to the rule
        // control; turning it off sends null.
        assertTrue(values.get(0).contains("\\\"org\\\"") && values.get(0).contains("100"), values.get(0));
        assertNull(values.get(1));
        List<JSONObject> visible = runner.journal().of("visible");
        // The last visibility change hides the default-result panel.
        assertEquals("flexreturndefault", visible.get(visible.size() - 1).getJSONArray("keys").getString(0));
        assertEquals(false, visible.get(visible.size() - 1).getBoolean("value"));
        assertEquals(List.of("2024-05-01"), actions(runner, "setDate"));
        // The date reaches the control through setDate, while the model's ruledate ends up null.
        assertNull(runner.view().getModel().getValue("ruledate"));
    }
}
