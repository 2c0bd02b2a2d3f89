/*
 * Tests the pay-detail list plugin: currency-formatted amounts, pinned person columns, the
 * one-year month check on a sharded table, default filters taken from show parameters, F7 filters,
 * hyperlinks and the complete-payment operation. run fills the form id, the params object, an
 * extra data fragment and the steps into DATA, then executes the script. ids reads the row ids of
 * the most recent list render.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class SWCPayDetailListTest {
    /**
     * The third slot sits just before bd_currency, so a fragment must be empty or end with a
     * comma. Row 1 is the only row that is pending payment and not abandoned, and it is linked to
     * calperson 900 and bill 1000. Row 2 is already paid. Row 3 belongs to task 51 and is
     * abandoned. The empgroup dimension row grants value 77.
     */
    private static final String DATA = """
        {"user": 1, "form": "%s", "plugins": ["kd.swc.hsas.formplugin.web.basedata.paydetail.SWCPayDetailList"], "params": %s,
         "data": {"perm_dimension": [{"id": 1, "user": 1, "dimension": "empgroup", "value": 77}], %s
          "bd_currency": [{"id": 1, "sign": "¥", "amtprecision": 2}],
          "hrpi_person": [{"id": 400, "name": "张三"}], "hsas_salaryfile": [{"id": 500, "person": 400, "number": "SF001"}],
          "hsas_calpayrolltask": [{"id": 50, "number": "T001", "name": "一月"}, {"id": 51, "number": "T002", "name": "二月"}],
          "hsas_calperson": [{"id": 900, "paystatus": "1"}],
          "hsas_acctmodifybill": [{"id": 1000, "billno": "BG-1", "billstatus": "E", "entryentity": [{"paydetail": 1}]}],
          "hsas_paydetail": [
            {"id": 1, "caltask": 50, "calpersonid": 900, "salaryfilehis": 500, "payrolldate": "2024-01-01", "paycurrency": 1,
             "payamount": 1234.5, "calcurrency": 1, "calamount": 0.5, "paystate": "1", "agencypaystate": "0", "onholdstatus": " ",
             "abandonedstatus": false, "ismustbankcard": false, "acctmodifybill": 1000},
            {"id": 2, "caltask": 50, "calpersonid": 901, "payrolldate": "2024-06-01", "paycurrency": 1, "payamount": 10,
             "paystate": "2", "agencypaystate": "0", "abandonedstatus": false},
            {"id": 3, "caltask": 51, "calpersonid": 902, "payrolldate": "2024-02-01", "paycurrency": 1, "payamount": 20,
             "paystate": "1", "agencypaystate": "0", "onholdstatus": " ", "abandonedstatus": true}]},
         "steps": %s}
        """;

    private static FormRunner run(String form, String params, String data, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, form, params, data, steps)));
    }

    private static List<Long> ids(FormRunner runner) {
        // Uses only the last "list" journal entry and keeps the order of its rows.
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        return rows.stream().map(r -> ((JSONObject) r).getLong("id")).collect(Collectors.toList());
    }

    @Test
    void listShowsAmountsWithTheCurrencySignPinsThePersonColumnsAndOrdersTheBillStatus() {
        // The list form with no params, no extra data and no steps.
        FormRunner runner = run("hsas_paydetail", "{}", "", "[]");
        JSONObject row = runner.journal().last("list").getJSONArray("rows").getJSONObject(0);
        // 1234.5 with precision 2 and sign "¥" gives "¥1,234.50", with grouping; 0.5 gives
        // "¥0.50".
        assertEquals("¥1,234.50", row.getString("payamount"));
        assertEquals("¥0.50", row.getString("calamount"));
        // Fixed columns are collected in view order, so the assertion also checks their order.
        List<String> fixed = ((AbstractListView) runner.view()).columns().stream().filter(c -> ((ListColumn) c).isFixed())
            .map(c -> c.getListFieldKey()).collect(Collectors.toList());
        assertEquals(List.of("salaryfilehis.person.name", "salaryfilehis.employee.empnumber", "salaryfilehis.number"), fixed);
        ComboProp status = (ComboProp) EntityMetadataCache.getDataEntityType("hsas_acctmodifybill").getProperty("billstatus");
        // The bill-status combo values joined in metadata order must read A, B, G, D, C, E.
        assertEquals("ABGDCE", status.getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.joining()));
    }

    @Test
    void aShardedTableTakesAPayrollMonthRangeOfAtMostOneYear() {
        // configstatus "2" marks the pay-detail entity as sharded, which turns on the range check.
        String shard = "\"bos_cbs_shard_config\": [{\"id\": 1, \"entitynumber\": \"hsas_paydetail\", \"configstatus\": \"2\"}],";
        FormRunner runner = run("hsas_paydetail", "{\"beginDate\": \"2023-01-01\", \"endDate\": \"2024-06-01\"}", shard, "[]");
        // A month range longer than one year is refused with this message.
        assertEquals("“薪资所属年月”过滤条件：请选择1年范围内的薪资所属年月。", runner.journal().last("error").getString("text"));
        // With a range inside one year, defaultIds 1 and 2 are still narrowed by the dates: row
        // 2's payroll month is after the end, so only row 1 is left.
        runner = run("hsas_paydetail", "{\"beginDate\": \"2024-01-01\", \"endDate\": \"2024-03-01\", \"defaultIds\": [1, 2]}", shard, "[]");
        assertEquals(List.of(1L), ids(runner));
    }

    @Test
    void defaultFiltersComeFromTheParameters() {
        // With no parameters the default form lists only row 1. A task number adds every row of
        // that task, so paid row 2 appears too. A date map plus a search lists the rows inside the
        // range, 1 and 3.
        assertEquals(List.of(1L), ids(run("hsas_paydetaildefault", "{}", "", "[]")));
        assertEquals(List.of(1L, 2L), ids(run("hsas_paydetaildefault", "{\"defaultTaskNumbers\": [\"T001\"]}", "", "[]")));
        FormRunner runner = run("hsas_paydetaildefault", "{\"defaultDateMap\": {\"beginDate\": \"2024-01-01\", \"endDate\": \"2024-03-01\"}}",
            "", "[{\"search\": []}]");
        assertEquals(List.of(1L, 3L), ids(runner));
    }

    @Test
    void filterF7sAndHyperlinks() {
        // Opens three filter F7s and then clicks two hyperlink columns on the first row.
        FormRunner runner = run("hsas_paydetail", "{}", "", "[{\"filterf7\": \"salaryitem.id\"}, {\"filterf7\": \"empgroup.id\"},"
            + " {\"filterf7\": \"company.name\"}, {\"click\": \"billlistap\", \"field\": \"caltask_number\", \"row\": 0},"
            + " {\"click\": \"billlistap\", \"field\": \"acctmodifybill_billno\", \"row\": 0}]");
        List<JSONObject> f7 = runner.journal().of("f7");
        // The salary item F7 drops enable 2 and keeps amount-type items. The empgroup F7 is
        // limited to the permitted value 77. The company F7 excludes one admin org type.
        assertEquals("[\"(enable != 2)\",\"(datatype.showtype = amount)\"]", JSON.toJSONString(f7.get(0).get("filters")));
        assertEquals("[\"(id in [77])\"]", JSON.toJSONString(f7.get(1).get("filters")));
        assertEquals("[\"(adminorgtype.adminorgtypest.number != 1040_S)\"]", JSON.toJSONString(f7.get(2).get("filters")));
        List<JSONObject> shown = runner.journal().of("show");
        // The task number link opens the calperson list for task 50, and the bill number link
        // opens bill 1000 by id.
        assertEquals("hsas_calperson", shown.get(0).getJSONObject("show").getString("billFormId"));
        assertEquals(50L, shown.get(0).getJSONObject("show").getJSONObject("params").getLongValue("payrolltaskdataid"));
        assertEquals("hsas_acctmodifybill", shown.get(1).getJSONObject("show").getString("billFormId"));
        assertEquals("[1000]", shown.get(1).getJSONObject("show").getJSONObject("params").getString("defaultIds"));
    }

    @Test
    void completePaymentStampsThePaidTimeAndWritesThePayStateBack() {
        // Row 1 is paid: the paid time is stamped, paystate becomes "2" and calperson 900's
        // paystatus is written back to "2". Abandoned row 3 fails, so the result form's title
        // reports 2 rows, 1 paid and 1 failed.
        FormRunner runner = run("hsas_paydetail", "{}", "", "[{\"select\": [1, 3]}, {\"operate\": \"payroll\"}]");
        assertNotNull(DataStore.get().load("hsas_paydetail", 1).getDate("payedtime"));
        assertEquals("2", DataStore.get().load("hsas_paydetail", 1).getString("paystate"));
        assertEquals("2", DataStore.get().load("hsas_calperson", 900).getString("paystatus"));
        JSONObject result = runner.journal().last("show").getJSONObject("show");
        assertEquals("共2条数据，完成付款成功1条，失败1条", result.getJSONObject("params").getString("title"));

        // A selection where every row succeeds gives a success message instead of a result form.
        runner = run("hsas_paydetail", "{}", "", "[{\"select\": [1]}, {\"operate\": \"payroll\"}]");
        assertEquals("完成付款成功。", runner.journal().last("success").getString("text"));
        // Paid row 2 together with abandoned row 3 gives no valid row, and the error says only
        // rows pending payment are allowed.
        runner = run("hsas_paydetail", "{}", "", "[{\"select\": [2, 3]}, {\"operate\": \"payroll\"}]");
        assertTrue(runner.journal().last("error").getString("text").startsWith("只可对付款状态为待付款"));
    }
}
