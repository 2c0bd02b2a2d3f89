/*
 * Tests SWCPayDetailAgencyList on the pay-detail list: it creates agency pay bills from selected
 * details and opens them. The fixture holds four details of org 100 that all use pay subject 300.
 * Detail 1 requires a bank card and has one (600). Detail 2 needs no card and pays in currency 2.
 * Detail 3 requires a card but has none. Detail 4 has paystate "2". A selection therefore mixes
 * eligible and rejected details. User 1 has a perm_admin row, while user 2 has one permission row
 * on hsas_agencypaybill for org 101 only.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class SWCPayDetailAgencyListTest {
    static final String DATA = """
        {"user": 1, "form": "hsas_paydetail", "plugins": ["kd.swc.hsas.formplugin.web.basedata.paydetail.SWCPayDetailAgencyList"],
         "data": {"perm_admin": [{"id": 1, "user": 1}],
          "perm_userperm": [{"id": 2, "user": 2, "entity": "hsas_agencypaybill", "permitem": "47150e89000000ac", "org": 101}],
          "bd_currency": [{"id": 1, "sign": "¥", "amtprecision": 2}, {"id": 2, "sign": "$", "amtprecision": 2}],
          "hsas_paysubject": [{"id": 300, "cashintergration": "1"}],
          "hsas_paydetail": [
            {"id": 1, "org": 100, "payrollgroup": 200, "paycurrency": 1, "paysubjecthis": 300, "paystate": "1", "agencypaystate": "0",
             "onholdstatus": " ", "abandonedstatus": false, "ismustbankcard": true, "perbankcard": 600, "bankofferstatus": "0"},
            {"id": 2, "org": 100, "payrollgroup": 200, "paycurrency": 2, "paysubjecthis": 300, "paystate": "1", "agencypaystate": "0",
             "onholdstatus": " ", "abandonedstatus": false, "ismustbankcard": false, "bankofferstatus": "0"},
            {"id": 3, "org": 100, "payrollgroup": 200, "paycurrency": 1, "paysubjecthis": 300, "paystate": "1", "agencypaystate": "0",
             "onholdstatus": " ", "abandonedstatus": false, "ismustbankcard": true, "bankofferstatus": "0"},
            {"id": 4, "org": 100, "payrollgroup": 200, "paycurrency": 1, "paysubjecthis": 300, "paystate": "2", "agencypaystate": "0",
             "onholdstatus": " ", "abandonedstatus": false, "ismustbankcard": false, "bankofferstatus": "0"}]},
         "steps": %s}
        """;

    /**
     * Package-private and static so other tests in this package can reuse the fixture with their
     * own steps.
     */
    static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    @Test
    void createAgencyMakesBillsOfTheEligibleDetailsAndShowsTheCountsByReason() {
        // Of details 1, 3 and 4 only detail 1 qualifies, so the result shows total 3, success 1
        // and fail 2. The failures split into one card problem (detail 3) and one paystate problem
        // (detail 4), and 1 bill is made. Closing the result with showBill true opens the bill
        // list.
        FormRunner runner = run("[{\"select\": [1, 3, 4]}, {\"operate\": \"donothing_createagency\"},"
            + " {\"closed\": \"callbackid_agbcreateresult\", \"data\": {\"showBill\": true}}]");
        JSONObject params = runner.journal().of("show").get(0).getJSONObject("show").getJSONObject("params");
        assertEquals("hsas_agbcreateresult", runner.journal().of("show").get(0).getJSONObject("show").getString("formId"));
        assertEquals(3, params.getIntValue("totalCount"));
        assertEquals(1, params.getIntValue("successCount"));
        assertEquals(2, params.getIntValue("failCount"));
        assertEquals(1, params.getIntValue("billCount"));
        assertEquals(1, params.getIntValue("notBankCardNum"));
        assertEquals(1, params.getIntValue("notUnPayNum"));
        // Detail 1 now references its bill, and its agencypaystate is "1". The bill takes org 100
        // from the detail.
        long billId = DataStore.get().load("hsas_paydetail", 1).getLong("agencypaybill.id");
        assertEquals("1", DataStore.get().load("hsas_paydetail", 1).getString("agencypaystate"));
        assertEquals(100L, DataStore.get().load("hsas_agencypaybill", billId).getLong("org.id"));
        JSONObject bills = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_agencypaybill", bills.getString("billFormId"));
        // The opened list is filtered to exactly the new bill id.
        assertEquals("[(id in [" + billId + "])]", bills.getString("filters"));
    }

    @Test
    void severalCurrenciesAskToSplitAndThenMakeOneBillACurrency() {
        // Details 1 and 2 pay in currencies 1 and 2, so a currency confirmation opens first.
        // Answering result and issplit true makes one bill per currency, 2 in all. The operation
        // key "createagency_bankoffer" starts the same flow.
        FormRunner runner = run("[{\"select\": [1, 2]}, {\"operate\": \"createagency_bankoffer\"},"
            + " {\"closed\": \"callbackid_curconfirm\", \"data\": {\"result\": true, \"issplit\": true}}]");
        JSONObject confirm = runner.journal().of("show").get(0).getJSONObject("show");
        assertEquals("hsas_agencycurconfirm", confirm.getString("formId"));
        assertEquals("检测到符合条件的明细中包含多种收款币别，是否继续？", confirm.getJSONObject("params").getString("context"));
        assertEquals(2, runner.journal().last("show").getJSONObject("show").getJSONObject("params").getIntValue("billCount"));
    }

    @Test
    void noEligibleDetailGivesTheReasonsAndMoreThanTenThousandAsksFirst() {
        // Both details are rejected, so no bill dialog opens and an error lists the reasons.
        FormRunner runner = run("[{\"select\": [3, 4]}, {\"operate\": \"donothing_createagency\"}]");
        assertTrue(runner.journal().last("error").getString("text").startsWith("无法生成代发单原因"));

        // The list is id 1 plus 10 to 10009, which is 10,001 ids and over the 10,000 limit. Only
        // id 1 exists in the store.
        StringBuilder ids = new StringBuilder("1");
        for (int i = 10; i < 10010; i++) {
            ids.append(',').append(i);
        }
        runner = run("[{\"select\": [" + ids + "]}, {\"operate\": \"donothing_createagency\"},"
            + " {\"closed\": \"callbackid_entrylimitconfirm\", \"data\": {\"result\": true}}]");
        // The limit confirmation opens first and its message quotes "10,000". After acceptance
        // only detail 1 yields a bill, so billCount is 1.
        JSONObject limit = runner.journal().of("show").get(0).getJSONObject("show");
        assertEquals("hsas_agencyentlimconfirm", limit.getString("formId"));
        assertTrue(limit.getJSONObject("params").getString("msg").contains("10,000"));
        assertEquals(1, runner.journal().last("show").getJSONObject("show").getJSONObject("params").getIntValue("billCount"));
    }

    @Test
    void viewBillAndTheBillNumberLinkOpenTheBillsTheUserMaySee() {
        // Viewbill opens a bill list filtered on the new bill, the second show event. Clicking the
        // bill-number cell of row 0 then opens that bill in VIEW status.
        FormRunner runner = run("[{\"select\": [1]}, {\"operate\": \"donothing_createagency\"}, {\"operate\": \"donothing_viewbill\"},"
            + " {\"click\": \"billlistap\", \"field\": \"agencypaybill_billno\", \"row\": 0}]");
        long billId = DataStore.get().load("hsas_paydetail", 1).getLong("agencypaybill.id");
        JSONObject list = runner.journal().of("show").get(1).getJSONObject("show");
        assertEquals("[(id in [" + billId + "])]", list.getString("filters"));
        JSONObject bill = runner.journal().last("show").getJSONObject("show");
        assertEquals(billId, bill.getLongValue("pkId"));
        assertEquals("VIEW", bill.getString("status"));
        // The page's AppCache holds the one shown bill id under "billIdSet". The entry is gone
        // once the view closes.
        IAppCache cache = AppCache.get(runner.view().getPageId());
        assertEquals(1, cache.get("billIdSet", Set.class).size());
        ((FormView) runner.view()).close();
        assertNull(cache.get("billIdSet", Set.class));

        // The user is swapped to 2 by text replacement. Detail 1 still gets a bill, yet viewbill
        // reports that no agency bill was generated for the selection.
        runner = new FormRunner().run(JSON.parseObject(String.format(DATA.replace("\"user\": 1,", "\"user\": 2,"),
            "[{\"select\": [1]}, {\"operate\": \"donothing_createagency\"}, {\"operate\": \"donothing_viewbill\"}]")));
        assertTrue(DataStore.get().load("hsas_paydetail", 1).getLong("agencypaybill.id") != 0L);
        assertTrue(runner.journal().last("error").getString("text").startsWith("所选发放明细未生成代发单"));
    }
}
