/*
 * Tests the account-modification bill form plugin, opened on bill 1000 at a workflow node. run
 * formats the user and the steps into DATA. rows wraps one id in a selection collection, which is
 * passed to closedCallBack as if an F7 had returned it. The form's model is read after the steps
 * to check the entry rows.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankaccountmodifybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormRunner;
import kd.bos.runner.Values;

class BankAccountModifyPluginTest {
    /**
     * Only user 1 has a view-permission row for pay details. Bill 1000 has status A and two entry
     * rows: pay detail 1, which also names pay detail 5, and pay detail 2. Card 602 is a version
     * whose sourcevid is 601.
     */
    private static final String DATA = """
        {"user": %d, "form": "hsas_acctmodifybill", "params": {"pkId": 1000, "CURNODE": "AuditTask5"},
         "data": {"perm_userperm": [{"id": 1, "user": 1, "entity": "hsas_paydetail", "permitem": "47150e89000000ac", "org": 0}],
          "hrpi_person": [{"id": 400, "name": "张三"}], "hsas_salaryfile": [{"id": 500, "person": 400}],
          "hrpi_perbankcard": [{"id": 600, "person": 400, "username": "张三", "bankcardnum": "6222", "accountrelation": 700},
            {"id": 602, "person": 400, "sourcevid": 601, "bankcardnum": "6333"}],
          "hsas_paydetail": [{"id": 1, "salaryfilehis": 500, "perbankcard": 600, "payrolldate": "2024-03-01"},
            {"id": 2, "salaryfilehis": 500, "payrolldate": "2024-01-01"}, {"id": 5, "salaryfilehis": 500, "caltask": 50, "perbankcard": 600}],
          "hsas_acctmodifybill": [{"id": 1000, "billno": "BG-1", "billstatus": "A", "acctmodifyway": 1, "entryentity": [
            {"paydetail": 1, "salaryfilehis": 500, "perbankcard": 600, "modifypaydetail": 5},
            {"paydetail": 2, "salaryfilehis": 500, "perbankcard": 600}]}]},
         "steps": %s}
        """;

    private static FormRunner run(int user, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, user, steps)));
    }

    private static ListSelectedRowCollection rows(long id) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(id));
        return rows;
    }

    @Test
    void openingNamesTheTabShowsTheWorkflowColumnAndLabelsTheRows() {
        FormRunner runner = run(1, "[]");
        // Opening sets the tab caption to the bill number.
        assertEquals("BG-1", runner.journal().last("action").getString("param"));
        assertEquals("[\"operationcolumnap\"]", JSON.toJSONString(runner.journal().of("visible").get(0).get("keys")));
        // Each entry row gets the before and after labels.
        assertEquals("更正前", runner.view().getModel().getValue("beforemodify", 1));
        assertEquals("更正后", runner.view().getModel().getValue("aftermodify", 1));
    }

    @Test
    void unsubmitIsRefusedInStatusGAndSubmitEnablesUnsubmitPay() {
        // In status G, unsubmit is cancelled. After resetting to A, submit enables unsubmitpay.
        FormRunner runner = run(1, "[{\"set\": \"billstatus\", \"value\": \"G\"}, {\"operate\": \"unsubmit\"},"
            + " {\"set\": \"billstatus\", \"value\": \"A\"}, {\"operate\": \"submit\"}]");
        // The first operation entry is the unsubmit, so its cancelled flag is the one checked.
        assertTrue(runner.journal().of("operation").get(0).getBooleanValue("cancelled"));
        assertEquals("[\"unsubmitpay\"]", JSON.toJSONString(runner.journal().last("enable").get("keys")));
    }

    @Test
    void addPayDetailsThroughTheF7AndChooseTheNewCard() {
        FormRunner runner = run(1, "[{\"operate\": \"addpaydetail\"}]");
        JSONObject f7 = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_paydetail", f7.getString("billFormId"));
        // The F7 leaves out pay details already on the bill (1 and 2) and asks for rows that need
        // a bank card and are pending payment.
        assertTrue(f7.getString("filters").startsWith("[(id not in [1, 2]) and (ismustbankcard = true) and (paystate = 1)"));
        ((FormView) runner.view()).closedCallBack(null, "hsas_paydetail", rows(5));
        IDataModel model = runner.view().getModel();
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals(50L, model.getEntryRowEntity("entryentity", 2).getLong("caltask.id"));

        // The first row's card number 6222 is passed to the card form inside a JSON "first"
        // parameter.
        runner.step(JSON.parseObject("{\"operate\": \"openbankcard\"}"));
        JSONObject first = JSON.parseObject(runner.journal().last("show").getJSONObject("show").getJSONObject("params").getString("first"));
        assertEquals("6222", first.getString("bankaccount"));
        ((FormView) runner.view()).closedCallBack(null, "hsas_perbankcardadd", rows(602));
        assertEquals(601L, model.getEntryRowEntity("entryentity", 0).getLong("modifyperbankcard.id"));
        // Without permission the F7 filter becomes an always-false condition.
        assertTrue(run(2, "[{\"operate\": \"addpaydetail\"}]").journal().last("show").getString("show").contains("(1 != 1)"));
    }

    @Test
    void openPayDetailsNeedsTheViewPermissionAndCoversAllRowsDates() {
        // User 2 is cancelled. For user 1, defaultIds [0,1,2,5] are sent, together with a date
        // range from the earliest to the latest payroll date of rows 2 and 1.
        assertTrue(run(2, "[{\"operate\": \"openpaydetail\"}]").journal().last("operation").getBooleanValue("cancelled"));
        JSONObject params = run(1, "[{\"operate\": \"openpaydetail\"}]").journal().last("show").getJSONObject("show").getJSONObject("params");
        assertEquals("[0,1,2,5]", JSON.toJSONString(params.get("defaultIds")));
        assertEquals("2024-01-01", Values.formatDate(params.getJSONObject("defaultDateMap").getDate("beginDate")));
        assertEquals("2024-03-01", Values.formatDate(params.getJSONObject("defaultDateMap").getDate("endDate")));
    }
}
