/*
 * Tests the bank-offer actions of the pay-detail list plugin. Each test builds a JSON script, runs
 * it through FormRunner, then checks the journal of shown forms and messages and the records left
 * in DataStore. DATA holds the seed tables and has one slot for the step array. run fills that
 * slot and, before running, merges the ROW status defaults into every pay-detail row, so each row
 * carries the fields the plugin reads. Tests that need a changed seed parse DATA themselves and
 * then edit the data object.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;

class SWCPayDetailBankOfferListTest {
    /**
     * The only argument is the JSON step array. User 7 has a view-permission row for both the
     * template entity and the log entity. Template 71 writes a TXT file from two detail columns,
     * empname and payamount. Rows 101 and 102 have an account, a currency and a bank, and they are
     * the rows that get exported. Row 104 has paystate "2" and row 105 has bankofferstatus "1",
     * and the tests treat both as ineligible. Offer records 81 and 82 both point at row 105.
     */
    private static final String DATA = """
        {"user": 7, "form": "hsas_paydetail", "plugins": ["kd.swc.hsas.formplugin.web.basedata.paydetail.SWCPayDetailBankOfferList"],
         "data": {
          "perm_userperm": [{"user": 7, "entity": "hsas_bankoffertpl", "permitem": "47150e89000000ac"},
            {"user": 7, "entity": "hsas_bankreportlog", "permitem": "47150e89000000ac"}],
          "bd_currency": [{"id": 1, "name": "人民币", "amtprecision": 2}],
          "bd_bankcgsetting": [{"id": 11, "name": "招商银行", "type_code": "308"}],
          "bd_finorginfo": [{"id": 21, "name": "招行深圳分行", "bank_cate": 11}],
          "hsas_paysubject": [{"id": 31, "name": "总部发薪", "cashintergration": " "}],
          "hsas_bankoffertpl": [{"id": 71, "name": "TXT", "filetype": "2", "separateways": "1", "filename": "#totalnum#笔",
            "txthead": "", "enable": "1", "status": "C", "iscurrentversion": true,
            "detailent": [{"fieldname": "户名", "fieldsource": "2", "fieldselect": "empname"},
              {"fieldname": "金额", "fieldsource": "2", "fieldselect": "payamount"}]}],
          "hsas_bankofferrrec": [{"id": 81, "entryentity": [{"paydetail": 105}]}, {"id": 82, "entryentity": [{"paydetail": 105}]}],
          "hsas_paydetail": [
            {"id": 101, "empname": "张三", "agentpayaccount": "6225001", "payamount": 100, "paycurrency": 1, "agentpaybank": 21},
            {"id": 102, "empname": "李四", "agentpayaccount": "6225002", "payamount": 200, "paycurrency": 1, "agentpaybank": 21},
            {"id": 104, "empname": "赵六", "payamount": 400, "paystate": "2"},
            {"id": 105, "empname": "孙七", "payamount": 500, "bankofferstatus": "1"}]},
         "steps": %s}
        """;
    /**
     * Defaults for every pay-detail row. Because they are merged with putIfAbsent, a value seeded
     * in DATA wins: row 104 keeps paystate "2", while row 101 gets paystate "1" from here.
     */
    private static final String ROW = "{\"paystate\": \"1\", \"agencypaystate\": \"0\", \"bankofferstatus\": \"0\", \"abandonedstatus\": false,"
        + " \"paysubjecthis\": 31, \"onholdstatus\": \" \", \"acctmodifybill\": 0, \"ismustbankcard\": false}";

    private static FormRunner run(String steps) {
        JSONObject script = JSON.parseObject(String.format(DATA, steps));
        // Mutates the parsed script in place, so FormRunner sees the completed rows.
        for (Object row : script.getJSONObject("data").getJSONArray("hsas_paydetail")) {
            JSONObject detail = (JSONObject) row;
            JSON.parseObject(ROW).forEach(detail::putIfAbsent);
        }
        return new FormRunner().run(script);
    }

    @Test
    void templateAndLogListsOpenOnlyWithViewPermission() {
        // Both operations succeed because of the seeded permission rows, and the show entries
        // appear in call order.
        FormRunner runner = run("[{\"operate\": \"donothing_opentpl\"}, {\"operate\": \"donothing_openlog\"}]");
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals(2, shown.size());
        assertEquals("hsas_bankoffertpl", shown.get(0).getJSONObject("show").getString("billFormId"));
        assertEquals("hsas_bankreportlog", shown.get(1).getJSONObject("show").getString("billFormId"));

        // Built without run, so the ROW merge is skipped; opening the template list does not read
        // those fields. Removing the permission table has to leave no form shown.
        JSONObject script = JSON.parseObject(String.format(DATA, "[{\"operate\": \"donothing_opentpl\"}]"));
        script.getJSONObject("data").remove("perm_userperm");
        assertTrue(new FormRunner().run(script).journal().of("show").isEmpty());
    }

    @Test
    void bankOfferWithoutEligibleRowsShowsTheConditions() {
        // Row 104 is already paid and row 105 is already offered, so no row qualifies. The plugin
        // reports the failure text listing the conditions and opens nothing.
        FormRunner runner = run("[{\"select\": [104, 105]}, {\"operate\": \"donothing_bankoffer\"}]");
        assertTrue(runner.journal().last("error").getString("text").startsWith("银行报盘失败。明细需要满足以下所有条件"));
        assertTrue(runner.journal().of("show").isEmpty());
    }

    @Test
    void bankOfferConfirmsTheIneligibleRowsThenExportsTheChosenTemplate() {
        // The steps run in this order. The bank-offer operation opens the second-confirm form. The
        // closed callback with isOk true goes on to the template selection form. The template and
        // description are set, export runs, and back returns to the list.
        FormRunner runner = run("[{\"select\": [101, 102, 104]}, {\"operate\": \"donothing_bankoffer\"},"
            + " {\"closed\": \"callbackid_bankoffersecond\", \"data\": {\"isOk\": true}},"
            + " {\"open\": \"hsas_bankofferselconfim\"}, {\"set\": \"bankoffertpl\", \"value\": 71},"
            + " {\"set\": \"bankofferdesc\", \"value\": \"工资\"}, {\"operate\": \"donothing_export\"}, {\"back\": true}]");
        List<JSONObject> shown = runner.journal().of("show");
        JSONObject second = shown.get(0).getJSONObject("show");
        assertEquals("hsas_bankoffersecconfim", second.getString("formId"));
        JSONObject counts = second.getJSONObject("params").getJSONObject("customMap");
        // 3 rows selected, 2 eligible (101 and 102) and 1 not (104), joined with spaces as "3 2
        // 1".
        assertEquals("3 2 1", counts.get("totalNum") + " " + counts.get("enableNum") + " " + counts.get("unEnableNum"));
        assertEquals("hsas_bankofferselconfim", shown.get(1).getJSONObject("show").getString("formId"));
        JSONObject progress = shown.get(2).getJSONObject("show");
        assertEquals("hsas_exportbankprogress", progress.getString("formId"));
        // The progress form counts only the eligible rows, so 2 and not 3.
        assertEquals("2", progress.getJSONObject("params").getJSONObject("customMap").getString("totalNum"));

        DynamicObject task = DataStore.get().find("hr_bgtask", new QFilter[0]).get(0);
        // The background task name ends with the chosen template's name in parentheses.
        assertEquals("引出报盘(TXT)", task.getString("name"));
        List<DynamicObject> logs = DataStore.get().find("hsas_bankreportlog", new QFilter[0]);
        assertEquals(1, logs.size());
        assertEquals("工资", logs.get(0).getString("bankofferdesc"));
        // The header comes from the detail field names joined by commas, and each line ends in
        // CRLF. Amounts use the currency's amtprecision of 2, so 100 becomes 100.00.
        assertEquals("户名,金额\r\n张三,100.00\r\n李四,200.00\r\n",
            new String(Files.read(logs.get(0).getString("bankofferurl")), StandardCharsets.UTF_8));
        // Only exported rows are marked as offered; row 104 keeps the ROW default of "0".
        assertEquals("1", DataStore.get().load("hsas_paydetail", 102L).getString("bankofferstatus"));
        assertEquals("0", DataStore.get().load("hsas_paydetail", 104L).getString("bankofferstatus"));
    }

    @Test
    void invalidationConfirmsAsksTheReasonAndReportsTheFailedRows() {
        // Row 101 was never offered and row 105 was. The confirm is answered Yes and the reason
        // form returns a reason, so the result shows 2 rows, 1 invalidated and 1 failed.
        FormRunner runner = run("[{\"select\": [101, 105]}, {\"operate\": \"donothing_bankoffer_invalid\"}, {\"answer\": \"Yes\"},"
            + " {\"closed\": \"callbackid_bankofferinvalidreason\", \"data\": {\"isOk\": true, \"reason\": \"账号有误\"}}]");
        assertTrue(runner.journal().last("confirm").getString("text").startsWith("请确认明细在报盘文件中均未付款"));
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals("hsas_bankofferinvareason", shown.get(0).getJSONObject("show").getString("formId"));
        assertTrue(JSON.toJSONString(shown.get(1)).contains("共2条发放明细，1条报盘失效成功，1条失败"));
        // The invalidated row gets status "2" and stores the entered reason; the never-offered row
        // 101 is left at "0".
        DynamicObject invalid = DataStore.get().load("hsas_paydetail", 105L);
        assertEquals("2", invalid.getString("bankofferstatus"));
        assertEquals("账号有误", invalid.getString("bankofferinvalidreason"));
        assertEquals("0", DataStore.get().load("hsas_paydetail", 101L).getString("bankofferstatus"));
    }

    @Test
    void logNumberHyperlinkOpensTheLogsOfTheRowsExports() {
        // Index 3 is the fourth seeded row, 105, which offer records 81 and 82 both reference.
        // Both ids therefore reach the log list as defaultLogNumbers, and no error is raised.
        FormRunner runner = run("[{\"click\": \"billlistap\", \"field\": \"bankofferlog_number\", \"row\": 3}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_bankreportlog", shown.getString("billFormId"));
        assertEquals("[81,82]", JSON.toJSONString(shown.getJSONObject("params").getJSONArray("defaultLogNumbers")));
        assertNull(runner.journal().last("error"));
    }
}
