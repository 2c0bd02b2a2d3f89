/*
 * Tests the template selection forms used before a bank offer export: hsas_bankofferselconfim
 * chooses one template, and hsas_bankoffermulconfim chooses one template per bank plus an optional
 * template for rows without an account. Both forms prefill from user 7's last saved record of the
 * matching kind. On export they return isOk and a BankOfferSelectTplDTO list under bankOfferData,
 * then close. run formats the form id, the status of template 72 and the steps.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;

class BankOfferSelectEditTest {
    /**
     * Bank 11 is enabled and bank 12 is not. Template 71 is generic (banktype "1"). Template 72
     * belongs to bank 11, and its status comes from the second argument. Record 91 is the
     * single-template record. Record 92 holds the multi-bank choices: bank 11 to 72, bank 12 to
     * 71, and a row with no bank flagged for export without an account.
     */
    private static final String DATA = """
        {"user": 7, "form": "%s", "data": {
          "bd_bankcgsetting": [{"id": 11, "name": "招商银行", "enable": "1", "type_code": "308"}, {"id": 12, "name": "工商银行", "enable": "0"}],
          "hsas_bankoffertpl": [{"id": 71, "name": "通用", "banktype": "1", "enable": "1", "status": "C", "iscurrentversion": true},
            {"id": 72, "name": "招行", "banktype": "2", "bankcgsettingid": 11, "enable": "1", "status": "%s", "iscurrentversion": true}],
          "hsas_bankoffertplrec": [
            {"id": 91, "creator": 7, "ismul": false, "createtime": "2026-12-01",
             "entryentity": [{"bankoffertpl": 71, "bankofferdesc": "上次", "noaccountexport": true}]},
            {"id": 92, "creator": 7, "ismul": true, "createtime": "2026-12-01",
             "entryentity": [{"bankcgsetting": 11, "bankoffertpl": 72, "bankofferdesc": "招行代发"},
               {"bankcgsetting": 12, "bankoffertpl": 71}, {"bankoffertpl": 71, "bankofferdesc": "无账户", "noaccountexport": true}]}]},
         "steps": %s}
        """;

    private static FormRunner run(String form, String status, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, form, status, steps)));
    }

    @SuppressWarnings("unchecked")
    private static List<BankOfferSelectTplDTO> returned(FormRunner runner) {
        // Fails the test unless the form returned isOk true.
        Map<String, Object> data = (Map<String, Object>) ((FormView) runner.view()).getReturnData();
        assertEquals(Boolean.TRUE, data.get("isOk"));
        return (List<BankOfferSelectTplDTO>) data.get("bankOfferData");
    }

    @Test
    void singleSelectionPrefillsTheLastChoiceAndReturnsAndSavesTheTemplate() {
        // The form is prefilled from record 91 with template 71 and the no-account flag. Only the
        // description is changed before export.
        FormRunner runner = run("hsas_bankofferselconfim", "C", "[{\"set\": \"bankofferdesc\", \"value\": \"十二月\"},"
            + " {\"operate\": \"donothing_export\"}]");
        List<BankOfferSelectTplDTO> selected = returned(runner);
        assertEquals(71L, selected.get(0).getBankOfferTplId());
        assertEquals("通用", selected.get(0).getBankOfferTplName());
        assertEquals("十二月", selected.get(0).getBankOfferDesc());
        assertEquals(Boolean.TRUE, selected.get(0).getNoAcctExport());
        assertTrue(runner.journal().last("close") != null);
        // Export saves a new single-selection record next to 91, so the second record carries the
        // new description.
        List<DynamicObject> recs = DataStore.get().find("hsas_bankoffertplrec", new QFilter("ismul", "=", false));
        assertEquals(2, recs.size());
        assertEquals("十二月", recs.get(1).getDynamicObjectCollection("entryentity").get(0).getString("bankofferdesc"));
    }

    @Test
    void singleSelectionNeedsATemplateAndAnAvailableOne() {
        // Clearing the template and exporting gives a fill-in tip and leaves the form open.
        FormRunner runner = run("hsas_bankofferselconfim", "A", "[{\"set\": \"bankoffertpl\", \"value\": null},"
            + " {\"operate\": \"donothing_export\"}]");
        assertEquals("请按要求填写“bankoffertpl”。", runner.journal().last("tip").getString("text"));
        assertNull(runner.journal().last("close"));

        // With template 71 removed, only 72 is left, and it has status A. Clicking the template
        // field reports that no template is available and opens no F7.
        JSONObject script = JSON.parseObject(String.format(DATA, "hsas_bankofferselconfim", "A", "[{\"click\": \"bankoffertpl\"}]"));
        script.getJSONObject("data").getJSONArray("hsas_bankoffertpl").remove(0);
        runner = new FormRunner().run(script);
        assertTrue(runner.journal().last("tip").getString("text").startsWith("无可选报盘模板"));
        assertTrue(runner.journal().of("show").isEmpty());
    }

    @Test
    void multiSelectionRebuildsTheBanksAndFiltersTheTemplateAndBankLists() {
        // Record 92 fills the form. The two bank rows become entry rows, and the bank-12 row is
        // kept with its bank cleared. The no-bank row sets the header's no-account flag and
        // template 71.
        FormRunner runner = run("hsas_bankoffermulconfim", "C", "[{\"click\": \"bankcgsetting\"}, {\"click\": \"bankoffertpl\"}]");
        IDataModel model = runner.view().getModel();
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals(72L, model.getEntryRowEntity("entryentity", 0).getLong("bankoffertpl.id"));
        assertNull(model.getEntryRowEntity("entryentity", 1).get("bankcgsetting"));
        assertEquals("1", model.getValue("noaccountexport"));
        assertEquals(71L, model.getDataEntity().getLong("bankoffertplnoaccount.id"));
        List<JSONObject> shown = runner.journal().of("show");
        // The bank F7 excludes banks already chosen, and the template F7 includes generic
        // templates.
        assertTrue(shown.get(0).toString().contains("id not in"));
        assertTrue(shown.get(1).toString().contains("banktype = 1"));

        // Turning the no-account flag off clears its template. Row 1 is then given bank 12 and
        // template 71, and the export returns both rows with the bank-11 row first.
        runner = run("hsas_bankoffermulconfim", "C", "[{\"set\": \"noaccountexport\", \"value\": \"0\"},"
            + " {\"set\": \"bankoffertpl\", \"value\": null, \"row\": 1}, {\"set\": \"bankcgsetting\", \"value\": 12, \"row\": 1},"
            + " {\"set\": \"bankoffertpl\", \"value\": 71, \"row\": 1}, {\"operate\": \"donothing_export\"}]");
        List<BankOfferSelectTplDTO> selected = returned(runner);
        assertEquals(2, selected.size());
        assertEquals(11L, selected.get(0).getBankCgSettingId());
        assertEquals(72L, selected.get(0).getBankOfferTplId());
        assertNull(runner.view().getModel().getValue("bankoffertplnoaccount"));
    }

    @Test
    void multiSelectionAsksForABankFirstAndForAtLeastOneBank() {
        // Row 1 has no bank, so opening its template F7 asks for a bank first.
        FormRunner runner = run("hsas_bankoffermulconfim", "C", "[{\"click\": \"bankoffertpl\", \"row\": 1}]");
        assertEquals("请先选择报盘银行。", runner.journal().last("tip").getString("text"));

        // With no saved record and the no-account flag off there are no bank rows, so export
        // requires at least one bank with a template and keeps the form open.
        JSONObject script = JSON.parseObject(String.format(DATA, "hsas_bankoffermulconfim", "C",
            "[{\"set\": \"noaccountexport\", \"value\": \"0\"}, {\"operate\": \"donothing_export\"}]"));
        script.getJSONObject("data").remove("hsas_bankoffertplrec");
        runner = new FormRunner().run(script);
        assertEquals("请至少为一个银行设置报盘模板。", runner.journal().last("tip").getString("text"));
        assertNull(runner.journal().last("close"));
    }

    @Test
    void aFirstTimeUserAddsABankRowAndExports() {
        // A user with no saved record adds one row, fills in its bank and template, and exports
        // successfully.
        JSONObject script = JSON.parseObject(String.format(DATA, "hsas_bankoffermulconfim", "C", "[{\"operate\": \"newentry\"},"
            + " {\"set\": \"bankcgsetting\", \"value\": 11, \"row\": 0}, {\"set\": \"bankoffertpl\", \"value\": 72, \"row\": 0},"
            + " {\"set\": \"noaccountexport\", \"value\": \"0\"}, {\"operate\": \"donothing_export\"}]"));
        script.getJSONObject("data").remove("hsas_bankoffertplrec");
        List<BankOfferSelectTplDTO> selected = returned(new FormRunner().run(script));
        assertEquals(72L, selected.get(0).getBankOfferTplId());
    }

    @Test
    void exportingWithoutAccountsNeedsItsTemplate() {
        // Switching the no-account flag off and back on leaves its template empty, so export asks
        // for that field and does not close.
        JSONObject script = JSON.parseObject(String.format(DATA, "hsas_bankoffermulconfim", "C",
            "[{\"set\": \"noaccountexport\", \"value\": \"0\"}, {\"set\": \"noaccountexport\", \"value\": \"1\"},"
            + " {\"operate\": \"donothing_export\"}]"));
        script.getJSONObject("data").remove("hsas_bankoffertplrec");
        FormRunner runner = new FormRunner().run(script);
        assertTrue(runner.journal().last("tip").getString("text").startsWith("请按要求填写“"));
        assertNull(runner.journal().last("close"));
    }
}
