/*
 * Tests the list action that fills in bank cards for pay details. Rows whose pay setting follows a
 * rule get a card matched through the account config. The remaining eligible rows go to the manual
 * form, where the chosen cards are saved and summarised. DATA is shared with
 * AssignBankCardEditTest. list fills in the list form and this plugin.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class AssignBankCardListTest {
    /**
     * The slots are user, form, plugin array, params and steps, and only user 1 has a permission
     * row. Row 1's setting 800 is not manually modified and points to rule 810. Config row 811
     * links to 810 and to account relation 700, which card 600 of person 400 carries. Row 2's
     * setting 801 is manually modified, so it needs a manual card for person 401. Row 3 already
     * has card 600.
     */
    static final String DATA = """
        {"user": %d, "form": "%s", "plugins": %s, "params": %s,
         "data": {"perm_userperm": [{"id": 1, "user": 1, "entity": "hsas_paydetail", "permitem": "2GIBYCJDRF+T", "org": 0}],
          "hrpi_person": [{"id": 400, "name": "张三"}, {"id": 401, "name": "李四"}],
          "hsas_salaryfile": [{"id": 500, "person": 400}, {"id": 501, "person": 401}],
          "hrpi_perbankcard": [{"id": 600, "person": 400, "accountrelation": 700, "sourcevid": 600, "iscurrentversion": true, "isdelete": "0"},
            {"id": 601, "person": 401, "accountrelation": 701, "sourcevid": 601, "iscurrentversion": true, "isdelete": "0"}],
          "hsas_paysetting": [{"id": 800, "ismanuallymodify": false, "payrule": 810}, {"id": 801, "ismanuallymodify": true}],
          "hsas_payaccountcfg": [{"id": 810, "boid": 811}, {"id": 811, "boid": 811, "sourcevid": 810, "status": "C", "enable": "1", "accountrelation": 700}],
          "hsas_paydetail": [
            {"id": 1, "salaryfilehis": 500, "paysettinghis": 800, "ismustbankcard": true, "onholdstatus": " ", "abandonedstatus": false},
            {"id": 2, "salaryfilehis": 501, "paysettinghis": 801, "ismustbankcard": true, "onholdstatus": " ", "abandonedstatus": false},
            {"id": 3, "salaryfilehis": 500, "paysettinghis": 800, "ismustbankcard": true, "perbankcard": 600, "onholdstatus": " ", "abandonedstatus": false}]},
         "steps": %s}
        """;

    static FormRunner list(int user, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, user, "hsas_paydetail",
            "[\"kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard.AssignBankCardList\"]", "{}", steps)));
    }

    @Test
    void rowsMatchedByRuleGetTheirCardAndTheOthersGoToTheManualFormWhichSavesTheChosenCards() {
        // Selects all three rows, runs the action, then opens the manual form and triggers its
        // card picker.
        FormRunner runner = list(1, "[{\"select\": [1, 2, 3]}, {\"operate\": \"assignbankcard\"}, {\"open\": \"hsas_assignbankcard\"},"
            + " {\"operate\": \"donothing_assignbankcard\"}]");
        // Row 3 is excluded because it already has a card. That leaves 2 eligible rows: row 1 is
        // matched by rule and row 2 is manual.
        assertEquals("共2条发放明细符合条件，1条需手工指定，1条已按规则重新匹配银行卡，其余已为您自动排除。", runner.journal().last("tip").getString("text"));
        assertEquals(600L, DataStore.get().load("hsas_paydetail", 1).getLong("perbankcard.id"));
        // Only the manual row's id is passed to the form.
        JSONObject manual = runner.journal().of("show").get(0).getJSONObject("show");
        assertEquals("[2]", manual.getJSONObject("params").getString("payDetailIds"));
        // The salary file of the form's first row comes from the row-to-salary-file map, so it is
        // 501.
        assertEquals(501L, runner.view().getModel().getEntryRowEntity("entryentity", 0).getLong("salaryfile.id"));
        JSONObject picker = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_perbankcardadd", picker.getString("billFormId"));
        // The picker is limited to the person of salary file 501, who is 401.
        assertEquals(401L, picker.getJSONObject("params").getLongValue("person.id"));

        // Simulates the picker returning source version 601 for row 0, then confirms. Card 601 is
        // then stored on pay detail 2.
        runner.view().closedCallBack(null, "hsas_perbankcardadd", Map.of("isOk", true, "perBankCardSourceVId", 601L, "currentRowIndex", 0));
        runner.step(JSON.parseObject("{\"click\": \"btnok\"}"));
        assertEquals(601L, DataStore.get().load("hsas_paydetail", 2).getLong("perbankcard.id"));
        assertEquals("共1条发放明细补充银行卡成功。", runner.journal().last("success").getString("text"));
        assertEquals(3, DataStore.get().find("bos_log").size());
    }

    @Test
    void withoutPermissionOrEligibleRowsNothingIsAssignedAndAllByRuleNeedsNoForm() {
        // User 2 is refused for lack of permission. Row 3 alone leaves nothing eligible. Row 1
        // alone is fully handled by rule, so there is a success and no form.
        assertTrue(list(2, "[{\"select\": [1]}, {\"operate\": \"assignbankcard\"}]").journal().last("error").getString("text")
            .startsWith("您没有业务对象[发放明细表]的[补充银行卡]"));
        assertTrue(list(1, "[{\"select\": [3]}, {\"operate\": \"assignbankcard\"}]").journal().last("error").getString("text")
            .startsWith("补充银行卡失败。"));
        FormRunner runner = list(1, "[{\"select\": [1]}, {\"operate\": \"assignbankcard\"}]");
        assertEquals("共1条发放明细补充银行卡成功。", runner.journal().last("success").getString("text"));
        assertTrue(runner.journal().of("show").isEmpty());
        // Row 2 alone goes to the manual form. Its close callback passes success and failure
        // counts, which the list reports as a second tip.
        runner = list(1, "[{\"select\": [2]}, {\"operate\": \"assignbankcard\"},"
            + " {\"closed\": \"hsas_assignbankcard\", \"data\": {\"successNum\": 0, \"failNum\": 1}}]");
        assertEquals(List.of("共1条发放明细符合条件，1条需手工指定，其余已为您自动排除。", "共0条发放明细补充银行卡成功，1条失败。"),
            runner.journal().of("tip").stream().map(t -> t.getString("text").split("发放明细需有权限")[0]).toList());
    }
}
