/*
 * Checks the per-person calculation result form, opened by a calc person id. SCRIPT seeds a
 * payroll task, its calc rule, items, two persons' calc tables, cover data, accumulator results
 * and business data. The tests read the head totals and four entries back from the view model
 * through rows, and the tips, actions and shown forms from the runner's journal. Most checks are
 * about precision: amounts take the currency's two places, while number items and other entries
 * take the scale of their data precision.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.FormRunner;

class CalItemDetailResultPluginTest {
    /**
     * The %s pkId picks the person: 92 has calc table 601 and is not prorated, 93 has table 602
     * and is prorated, and any other id matches no person.
     */
    private static final String SCRIPT = """
        {"user": 1, "form": "hsas_caltabledetailresult", "params": {"pkId": "%s"}, "data": {
          "perm_userperm": [{"user": 1, "entity": "hsas_accresult", "permitem": "47150e89000000ac", "org": 0},
            {"user": 1, "entity": "hsas_recurbizdata", "permitem": "47150e89000000ac", "org": 0}],
          "bd_currency": [{"id": 1, "amtprecision": 2}],
          "hsbs_datatype": [{"id": 1, "showtype": "amount", "enable": "1", "status": "C"},
            {"id": 2, "showtype": "num", "enable": "1", "status": "C"}, {"id": 3, "showtype": "text", "enable": "1", "status": "C"}],
          "hsbs_dataprecision": [{"id": 5, "scale": 3, "enable": "1"}, {"id": 8, "scale": 4, "enable": "1"}],
          "hsbs_dataround": [{"id": 1020, "name": "舍位"}],
          "hsbs_salaryitem": [{"id": 7, "number": "SI7", "name": "应发合计", "datatype": 1, "dataround": 1020},
            {"id": 8, "number": "SI8", "name": "实发合计", "datatype": 1},
            {"id": 9, "number": "SI9", "name": "出勤天数", "datatype": 2, "dataprecision": 5}],
          "hsas_payrollgrp": [{"id": 110, "name": "月薪组", "currency": 1}],
          "hsas_calrule": [{"id": 31, "totalsalary": 7, "netsalary": 8,
            "calruleitementry": [{"salaryitem": 9}, {"salaryitem": 7, "isconvert": "2", "customprorationrule": 77}, {"salaryitem": 8}]}],
          "hsas_customprorationrule": [{"id": 77, "dataprecision": 8}],
          "hsas_calpayrolltask": [{"id": 60, "name": "一月", "payrollgroupv": 110, "calrulev": 31,
            "startdate": "2026-01-01", "enddate": "2026-01-31"}],
          "hsas_salaryfile": [{"id": 12, "number": "F2"}],
          "hsas_calperson": [{"id": 92, "name": "乙", "caltask": 60, "salaryfile": 12, "calresultid": 601, "calstatus": "10",
            "iscalresult": true, "isproration": false},
            {"id": 93, "name": "丙", "caltask": 60, "salaryfile": 12, "calresultid": 602, "calstatus": "10", "iscalresult": true, "isproration": true}],
          "hsas_caltable": [{"id": 601, "hsas_caltableentry": [
              {"id": 6011, "salaryitem": 7, "calamountvalue": 10000.456, "datasource": "1"},
              {"id": 6012, "salaryitem": 8, "calamountvalue": 8000.5, "datasource": "1"},
              {"id": 6013, "salaryitem": 9, "numvalue": 21.5, "datasource": "2"},
              {"id": 6014, "salaryitem": 7, "slprorationindex": 1, "calamountvalue": 5000}],
            "bsentry": [{"bizitem": 41, "textvalue": "A"}, {"bizitem": 42, "textvalue": "B"}],
            "bcentry": [{"itementity": "hsbs_salaryitem", "itemid": 9, "itemnumber": "SI9", "itemname": "出勤天数", "datatype": 3, "textvalue": "x"},
              {"itementity": "hsbs_salaryitem", "itemid": 99, "itemnumber": "SI99", "itemname": "已删除", "datatype": 3, "textvalue": "y"}],
            "spentry": [{"itemnumber": "SP1", "itemname": "计薪天数", "datatype": 2, "numvalue": 21.75, "dataprecision": 5}]},
            {"id": 602, "hsas_caltableentry": [{"id": 6021, "salaryitem": 7, "calamountvalue": 10000, "datasource": "1"},
              {"id": 6022, "salaryitem": 7, "slprorationindex": 1, "calamountvalue": 4000, "proportion": 0.4567, "datasource": "1"}]}],
          "hsas_calresultcoverdata": [{"calperson": 92, "salaryitem": 8}],
          "hsas_accumulator": [{"id": 51, "name": "年度累计"}],
          "hsas_accresult": [{"id": 71, "acc": 51, "resultvalue": 123.456, "startdate": "2026-01-01"}],
          "hsas_accdetails": [{"caltask": 60, "calpersonid": 92, "accresult": 71}],
          "hsbs_bizitem": [{"id": 41, "name": "奖金", "cycle": "1", "datatype": 3}, {"id": 42, "name": "补贴", "cycle": "0", "datatype": 3}],
          "hsas_calbizdatarel": [{"bizdataid": 501, "caltask": 60, "calpersonid": 92}],
          "hsas_recurbizdata": [{"id": 501, "bizitem": 41}]},
         "steps": %s}
        """;

    /**
     * Fills pkId then the steps array and returns the runner after the form has opened.
     */
    private static FormRunner run(String pkId, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, pkId, steps)));
    }

    /**
     * Flattens one entry into a string: a row's fields are joined by a space and rows by "; ", and
     * an empty entry gives "". A reference field prints its primary key, so a salary item
     * reference prints as 7.
     */
    private static String rows(FormRunner runner, String entry, String... fields) {
        List<DynamicObject> rows = runner.view().getModel().getEntryEntity(entry);
        return rows.stream().map(r -> {
            StringBuilder s = new StringBuilder();
            for (String f : fields) {
                // The space is added only when the builder already holds text, so the first field
                // has none.
                s.append(s.length() == 0 ? "" : " ").append(r.get(f) instanceof DynamicObject ? ((DynamicObject) r.get(f)).getPkValue() : r.get(f));
            }
            return s.toString();
        }).reduce((a, b) -> a + "; " + b).orElse("");
    }

    /**
     * Person 92 is calculated, so every entry is filled and the deleted item 99 raises a tip.
     */
    @Test
    void personResultShowsTheHeadTotalsAndTheFourResultEntries() {
        FormRunner runner = run("92", "[]");
        assertEquals("计算完成", runner.journal().of("text").stream().filter(t -> "calstatuslabel".equals(t.getString("control")))
            .findFirst().get().getString("text"));
        // 10000.456 shows as 10000.45, not 10000.46: item 7 carries dataround 1020 and the
        // currency's amtprecision 2 sets the places.
        assertEquals("10000.45", runner.view().getModel().getDataEntity().getBigDecimal("totalsalary").toPlainString());
        // 8000.5 is padded to the currency's two places.
        assertEquals("8000.50", runner.view().getModel().getDataEntity().getBigDecimal("netsalary").toPlainString());
        // Rows follow the rule entry order 9, 7, 8, and entry 6014 with slprorationindex 1 is left
        // out. Item 9's 21.5 shows as 21.500 from dataprecision 5 with scale 3. Item 8 shows
        // datasource 4 while its entry stores 1; item 8 is the one listed in
        // hsas_calresultcoverdata for person 92.
        assertEquals("9 21.500 2; 7 10000.45 1; 8 8000.50 4", rows(runner, "hsas_caltableentry", "salaryitem", "stresult", "datasource"));
        // Accumulator 51 is reached through hsas_accdetails and result 71; 123.456 shows as
        // 123.46.
        assertEquals("51 123.46", rows(runner, "hsas_calaccentry", "accdata", "accresult"));
        assertEquals("41 A; 42 B", rows(runner, "hsas_calbsentry", "bizitem", "bsresult"));
        // bcentry item 99 has no hsbs_salaryitem row, so only SI9 is listed, as itemtype 1; the
        // spentry row follows as itemtype 2, 21.75 shown at scale 3 from dataprecision 5.
        assertEquals("1 SI9 x; 2 SP1 21.750", rows(runner, "hsas_calohterentry", "itemtype", "itemnumber", "result"));
        // This tip comes from the bcentry row for item 99.
        assertEquals("存在已被修改或删除的薪酬基础数据，详细结果无法提供查询。", runner.journal().last("tip").getString("text"));
        JSONObject hidden = runner.journal().of("action").stream().filter(a -> "hideOperateItems".equals(a.getString("action")))
            .findFirst().get();
        // The hideOperateItems action is asserted for row index 1.
        assertEquals(1, hidden.getJSONObject("param").getIntValue("row"));
    }

    /**
     * Entry 6021 has no proportion, so it prints null. Entry 6022 keeps 0.4567 at scale 4, which
     * comes from dataprecision 8 of customprorationrule 77 on item 7 in the rule.
     */
    @Test
    void aProratedPersonsProportionHasTheCalculationRulesPrecision() {
        assertEquals("null; 0.4567", rows(run("93", "[]"), "hsas_caltableentry", "proportion"));
    }

    /**
     * Id 999 matches no hsas_calperson row, and the form closes once.
     */
    @Test
    void aPersonNoLongerThereClosesTheForm() {
        FormRunner runner = run("999", "[]");
        assertEquals(1, runner.journal().of("close").size());
    }

    /**
     * Row 0 of the accumulator entry is accumulator 51, and row 0 of the business data entry is
     * item 41.
     */
    @Test
    void viewingAccumulatorAndBusinessDataOpensTheirDetails() {
        FormRunner runner = run("92", "[{\"focus\": \"hsas_calaccentry\", \"row\": 0}, {\"operate\": \"viewaccdetail\"},"
            + " {\"focus\": \"hsas_calbsentry\", \"row\": 0}, {\"operate\": \"viewbizdata\"}]");
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals("hsas_accresultdetailinfo", shown.get(0).getJSONObject("show").getString("formId"));
        // 71 is the accumulator result linked by hsas_accdetails to task 60 and person 92.
        assertEquals(71L, shown.get(0).getJSONObject("show").getJSONObject("params").getLongValue("accResultId"));
        assertEquals("hsas_recurbizdata", shown.get(1).getJSONObject("show").getString("billFormId"));
        // 501 is the hsas_recurbizdata row linked to task 60 and person 92 by hsas_calbizdatarel.
        assertTrue(shown.get(1).getJSONObject("show").getJSONObject("params").getString("filterIdList").contains("501"));
    }
}
