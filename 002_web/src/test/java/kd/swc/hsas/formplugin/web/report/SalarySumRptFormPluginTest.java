/*
 * Tests for the salary summary report form. The fixture seeds permissions, a report type whose
 * node entries define the dimension and extra-filter fields, a display setting and display
 * schemes. The tests cover the defaults set on opening, how permissions limit each reference
 * picker, the order of the query checks, the setting and scheme dialogs, and the summed rows with
 * their export. A last test opens the report as if from another page.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.runner.FormRunner;

class SalarySumRptFormPluginTest {
    /**
     * User 2 holds org 100 on the report and on tasks, a payroll group dimension value of 7 and an
     * employee group value of 3. The last two node entries are extra filters, and only the first
     * has a caption. Schemes 50 and 51 are both marked default but belong to different creators.
     */
    static final String DATA = """
        {"user": 2, "form": "hsas_salarysumrpt", "data": {
          "perm_userperm": [{"user": 2, "entity": "hsas_salarysumrpt", "permitem": "47150e89000000ac", "org": 100},
            {"user": 2, "entity": "hsas_calpayrolltask", "permitem": "47150e89000000ac", "org": 100}],
          "perm_dimension": [{"user": 2, "dimension": "payrollgrp", "entity": "hsas_salarysumrpt", "permitem": "47150e89000000ac", "value": 7},
            {"user": 2, "dimension": "empgroup", "entity": "hsas_salarysumrpt", "permitem": "47150e89000000ac", "value": 3}],
          "perm_datarule": [{"user": 2, "entity": "hsas_calpayrolltask", "field": "org.id", "cp": "=", "value": 100}],
          "bos_org": [{"id": 100, "name": "总部"}, {"id": 200, "name": "分部"}],
          "bd_currency": [{"id": 1, "name": "人民币"}],
          "hsbp_rpttype": [{"id": 1, "number": "hsas_salarysumrpt", "queryentity": "hsas_salarysumrptquery",
            "permentity": "hsas_salarysumrpt", "colwidth": 120, "nodeentry": [
            {"fieldvalue": "org.name", "fieldname": "算发薪管理组织", "fieldalias": "orgname", "groupname": "组织", "isdimension": "1", "isfixcolumn": true},
            {"fieldvalue": "empnumber", "fieldname": "工号", "fieldalias": "empnumber", "groupname": "人员", "isdimension": "1"},
            {"fieldvalue": "name", "fieldname": "姓名", "fieldalias": "name", "groupname": "人员", "isdimension": "1"},
            {"fieldvalue": "caltask.name", "ismorefilter": true, "morefiltername": "核算任务"},
            {"fieldvalue": "caltask.calrule.name", "ismorefilter": true}]}],
          "hsas_salaryrptdisset": [{"id": 1, "reporttype": "2", "creator": 2, "isshowtotal": true, "sumtype": 1}],
          "hsas_salaryrptdisplayschm": [{"id": 50, "name": "默认", "reportformid": "hsas_salarysumrpt", "isdefault": true, "creator": 2,
              "entryentity": [{"fieldvalue": "hsas_calpayrolltask.payrolldate", "isdimension": "1"}, {"fieldvalue": "SI001", "isdimension": "0"}]},
            {"id": 51, "name": "他人", "reportformid": "hsas_salarysumrpt", "isdefault": true, "creator": 3}]%s},
         "steps": %s}
        """;

    /**
     * The data argument is spliced in after the last array of the data object. It must be empty or
     * start with a comma.
     */
    static FormRunner run(String data, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, data, steps)));
    }

    @Test
    void openingSetsTheDefaultSchemeTheFilterGridFieldsAndTheirCaptions() {
        FormRunner runner = run("", "[]");
        // Scheme 50 is chosen because scheme 51, also a default, belongs to creator 3.
        assertEquals(50L, ((DynamicObject) runner.view().getModel().getValue("displayscheme")).getLong("id"));
        FilterGrid grid = runner.view().getControl("filtergridap");
        // The second filter column gets the caption 算薪规则 although its node entry gives none.
        assertEquals("[{fieldName=caltask.name, fieldCaption=核算任务}, {fieldName=caltask.calrule.name, fieldCaption=算薪规则}]",
            grid.getFilterColumns().toString());
        assertEquals("hsas_salarysumrpt", runner.view().getFormShowParameter().getCustomParam("customHREntityNumber"));
        assertEquals("1", runner.view().getFormShowParameter().getCustomParam("openway"));
    }

    @Test
    void referenceListsAreLimitedByPermissions() {
        // The extra rows tie the app to business type 77, which the employee group picker filters
        // on.
        String data = ", \"bos_devportal_app\": [{\"id\": 1, \"number\": \"hsas\"}],"
            + " \"hbss_appbusinesstype\": [{\"id\": 1, \"app\": 1, \"enable\": \"1\", \"businesstype\": 77}]";
        FormRunner runner = run(data, "[{\"click\": \"org\"}, {\"click\": \"payrollgroup\"}, {\"click\": \"displayscheme\"},"
            + " {\"filtergridf7\": \"caltask.name\", \"control\": \"filtergridap\"},"
            + " {\"filtergridf7\": \"empentrelv.enterprise.name\", \"control\": \"filtergridap\"}, {\"click\": \"empgroup\"}]");
        List<JSONObject> shown = runner.journal().of("show");
        // The journal lists the shown pickers in click order: org, payroll group, scheme, employee
        // group. The two filter-grid pickers are logged separately under "f7".
        assertEquals("[100]", shown.get(0).getJSONObject("show").getJSONObject("params").getString("range"));
        // The payroll group picker is limited to the dimension value 7, and the scheme picker to
        // the user's own schemes for this form.
        assertEquals("[(id in [7])]", shown.get(1).getJSONObject("show").getString("filters"));
        assertEquals("[(creator = 2) and (reportformid = hsas_salarysumrpt)]", shown.get(2).getJSONObject("show").getString("filters"));
        assertEquals("[(bussinessfield = 77) and (id in [3])]", shown.get(3).getJSONObject("show").getString("filters"));
        List<JSONObject> f7 = runner.journal().of("f7");
        assertEquals("[(org.id = 100)]", f7.get(0).getString("filters"));
        assertEquals(Boolean.TRUE, f7.get(0).getJSONObject("params").getBoolean("callFromRefBillEdit"));
        // The enterprise picker keeps only rows created by the permitted org 100, in status C and
        // not of enable 10.
        assertEquals("[(createorg in [100]), (status = C) and (enable != 10)]", f7.get(1).getString("filters"));
    }

    @Test
    void queryChecksTheFiltersInOrderThenAddsTheDisplaySettings() {
        // The four queries fail on a missing org, on the end month before the start, and on a
        // missing currency; the last one passes. The expected tips are one more than the failed
        // queries. Their order means the second tip is raised when the end month is set to
        // 2024-02-10, and the third when the query is run.
        FormRunner runner = run("", "[{\"query\": true}, {\"set\": \"org\", \"value\": 100}, {\"set\": \"period\", \"value\": \"B\"},"
            + " {\"set\": \"startperiod\", \"value\": \"2024-03-01\"}, {\"set\": \"endperiod\", \"value\": \"2024-02-10\"}, {\"query\": true},"
            + " {\"set\": \"endperiod\", \"value\": \"2024-03-20\"}, {\"query\": true}, {\"set\": \"calcurrency\", \"value\": 1},"
            + " {\"query\": true}]");
        List<JSONObject> tips = runner.journal().of("tip");
        assertEquals("请选择算发薪管理组织。", tips.get(0).getString("text"));
        assertEquals("薪资截止年月不能早于薪资起始年月。", tips.get(1).getString("text"));
        assertEquals("薪资截止年月不能早于薪资起始年月。", tips.get(2).getString("text"));
        assertEquals("请选择核算币别。", tips.get(3).getString("text"));
        JSONObject query = runner.journal().last("query");
        JSONObject filter = query.getJSONObject("filter");
        assertEquals("1", filter.getString("openway"));
        // The total flag and sum type come from the seeded display setting row for report type
        // "2".
        assertEquals(Boolean.TRUE, filter.getBoolean("isshowtotal"));
        assertEquals(1, filter.getIntValue("sumtypesign"));
        assertEquals("hsas_salarysumrpt", query.getJSONObject("customParam").getString("formid"));
    }

    @Test
    void displaySettingAndSchemeDialogsOpenWithTheirCallbacks() {
        // Closing the setting dialog with isChange false then true yields one refresh, so only a
        // changed setting reloads the report.
        FormRunner runner = run("", "[{\"item\": \"bar_setting\"}, {\"closed\": \"dispalySetting\", \"data\": {\"isChange\": false}},"
            + " {\"closed\": \"dispalySetting\", \"data\": {\"isChange\": true}}, {\"click\": \"lbl_display\"}]");
        List<JSONObject> shown = runner.journal().of("show");
        JSONObject setting = shown.get(0).getJSONObject("show");
        assertEquals("hsas_salaryrptdisset", setting.getString("formId"));
        assertEquals("2", setting.getJSONObject("params").getString("reporttype"));
        assertEquals("dispalySetting", setting.getString("callback"));
        assertEquals(1, runner.journal().of("refresh").size());
        JSONObject scheme = shown.get(1).getJSONObject("show");
        assertEquals("hsas_salaryrptdisplayschm", scheme.getString("formId"));
        // The scheme dialog opens the scheme currently set, the default 50.
        assertEquals("50", scheme.getString("pkId"));
        assertEquals("rptSchemeApply", scheme.getString("callback"));
    }

    @Test
    void rowsSumTheSalaryResultsOfThePeriodWithATotalAndShowYearMonthOnScreenAndInTheExport() {
        // Task 1 is the only org-100 task dated inside the chosen range. Its persons point at
        // results 91 and 92, so item 11 sums to 100 + 200.5 = 300.5. Item 12 has no salary item
        // row, and task 2, dated April, and task 3, in org 200, are left out.
        String data = """
            , "hsbs_salaryitem": [{"id": 11, "number": "SI001", "name": "基本工资"}], "hsas_payrollgrp": [{"id": 70, "currency": 1}],
            "hsas_calpayrolltask": [{"id": 1, "org": 100, "payrolldate": "2024-03-15", "payrollgroupv": 70},
              {"id": 2, "org": 100, "payrolldate": "2024-04-15", "payrollgroupv": 70},
              {"id": 3, "org": 200, "payrolldate": "2024-03-15", "payrollgroupv": 70}],
            "hsas_caltable": [{"id": 91, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 100}]},
              {"id": 92, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 200.5}, {"salaryitem": 12, "calamountvalue": 9}]},
              {"id": 93, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 50}]},
              {"id": 94, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 70}]}],
            "hsas_calperson": [{"id": 1, "caltask": 1, "calresultid": 91}, {"id": 2, "caltask": 1, "calresultid": 92},
              {"id": 3, "caltask": 2, "calresultid": 93}, {"id": 4, "caltask": 3, "calresultid": 94}]
            """;
        FormRunner runner = run(data, "[{\"set\": \"org\", \"value\": 100}, {\"set\": \"period\", \"value\": \"B\"},"
            + " {\"set\": \"startperiod\", \"value\": \"2024-03-01\"}, {\"set\": \"endperiod\", \"value\": \"2024-03-20\"},"
            + " {\"set\": \"calcurrency\", \"value\": 1}, {\"query\": true}, {\"exportreport\": true}]");
        // The first row groups by payroll month, shown as 2024-03. The second row is the total,
        // present because the display setting turns totals on.
        assertEquals("[{\"hsas_calpayrolltask.payrolldate\":\"2024-03\",\"SI001\":300.5},{\"SI001\":300.5}]",
            JSON.toJSONString(runner.journal().last("report").get("rows")));
        JSONObject export = runner.journal().last("export");
        assertEquals("2024-03", export.getJSONArray("rows").getJSONObject(0).getString("hsas_calpayrolltask.payrolldate"));
        // The export filter text shows the org name and both months in year/month form.
        assertEquals("算发薪管理组织：总部; 薪资起始年月 : 2024/03; 薪资截止年月 : 2024/03; ", export.getString("filter"));
    }

    @Test
    void rowsTakeOnlyTheChosenPayrollGroupAndCurrencyAndTheFilterGridsConditions() {
        // All four tasks are dated in March in org 100. Task 2 is in group 8, task 3 is named 乙,
        // and task 4's group version 71 uses currency 2. So only task 1, with 100, passes group 7,
        // currency 1 and the name filter.
        String data = """
            , "hsbs_salaryitem": [{"id": 11, "number": "SI001"}], "hsas_payrollgrp": [{"id": 70, "currency": 1}, {"id": 71, "currency": 2}],
            "hsas_calpayrolltask": [{"id": 1, "org": 100, "payrolldate": "2024-03-15", "payrollgroup": 7, "payrollgroupv": 70, "name": "甲"},
              {"id": 2, "org": 100, "payrolldate": "2024-03-15", "payrollgroup": 8, "payrollgroupv": 70, "name": "甲"},
              {"id": 3, "org": 100, "payrolldate": "2024-03-15", "payrollgroup": 7, "payrollgroupv": 70, "name": "乙"},
              {"id": 4, "org": 100, "payrolldate": "2024-03-15", "payrollgroup": 7, "payrollgroupv": 71, "name": "甲"}],
            "hsas_caltable": [{"id": 91, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 100}]},
              {"id": 92, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 200}]},
              {"id": 93, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 400}]},
              {"id": 94, "hsas_caltableentry": [{"salaryitem": 11, "calamountvalue": 800}]}],
            "hsas_calperson": [{"id": 1, "caltask": 1, "calresultid": 91}, {"id": 2, "caltask": 2, "calresultid": 92},
              {"id": 3, "caltask": 3, "calresultid": 93}, {"id": 4, "caltask": 4, "calresultid": 94}]
            """;
        FormRunner runner = run(data, "[{\"set\": \"org\", \"value\": 100}, {\"set\": \"period\", \"value\": \"A\"},"
            + " {\"set\": \"belongstartdate\", \"value\": \"2024-03-01\"}, {\"set\": \"belongenddate\", \"value\": \"2024-03-31\"},"
            + " {\"set\": \"calcurrency\", \"value\": 1}, {\"set\": \"payrollgroup\", \"value\": 7},"
            + " {\"query\": true, \"filtergrid\": [[\"caltask.name\", \"=\", \"甲\"]]}]");
        assertEquals("[{\"hsas_calpayrolltask.payrolldate\":\"2024-03\",\"SI001\":100},{\"SI001\":100}]",
            JSON.toJSONString(runner.journal().last("report").get("rows")));
    }

    @Test
    void periodModeShowsItsDateFieldsAndPeriodTypeLimitsThePeriods() {
        String data = """
            , "perm_admin": [{"user": 2}], "hsbs_calperiodtype": [{"id": 5, "name": "月"}, {"id": 6, "name": "季"}],
            "hsbs_calperiod": [{"id": 8, "periodtypeid": 5}]
            """;
        // Setting the period type to 6 after choosing period 8 of type 5 leaves the period picker
        // filtered to type 6. Setting period mode A then takes dates that are reversed.
        FormRunner runner = run(data, "[{\"set\": \"period\", \"value\": \"C\"}, {\"click\": \"periodtype\"},"
            + " {\"set\": \"periodtype\", \"value\": 5}, {\"set\": \"calperiod\", \"value\": 8}, {\"set\": \"periodtype\", \"value\": 6},"
            + " {\"click\": \"calperiod\"}, {\"set\": \"period\", \"value\": \"A\"},"
            + " {\"set\": \"belongstartdate\", \"value\": \"2024-03-10\"}, {\"set\": \"belongenddate\", \"value\": \"2024-03-01\"}]");
        // The visibility entries are checked by their place in the journal, so any visibility
        // change added before them shifts these indexes.
        List<JSONObject> visible = runner.journal().of("visible");
        assertEquals("[\"periodtype\"]", JSON.toJSONString(visible.get(2).get("keys")));
        assertEquals(Boolean.TRUE, visible.get(2).getBoolean("value"));
        assertEquals("[\"belongstartdate\"]", JSON.toJSONString(visible.get(4).get("keys")));
        assertEquals(Boolean.FALSE, visible.get(4).getBoolean("value"));
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals("hsbs_calperiodtype", shown.get(0).getJSONObject("show").getString("billFormId"));
        assertEquals("[(periodtypeid = 6)]", shown.get(1).getJSONObject("show").getString("filters"));
        // The page cache holds the name of the last period type set.
        assertEquals("季", runner.view().getPageCache().get("periodtypename"));
        assertEquals("薪资截止日期不能早于薪资起始日期。", runner.journal().last("tip").getString("text"));
    }

    @Test
    void openedFromAnotherPageTheReportRefreshesAndSkipsTheDirectChecks() {
        String steps = "[{\"query\": true}]";
        // Replacing the "steps" key, which appears once in the template, inserts openway "2" as a
        // page parameter just before the steps.
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA.replace("\"steps\"",
            "\"params\": {\"openway\": \"2\"}, \"steps\""), "", steps)));
        // The query runs with no org or currency set, so passing here shows that the direct checks
        // are skipped for this openway.
        assertEquals(1, runner.journal().of("refresh").size());
        JSONObject filter = runner.journal().last("query").getJSONObject("filter");
        // The query filter carries neither the openway nor the total flag.
        assertEquals(null, filter.get("openway"));
        assertEquals(null, filter.get("isshowtotal"));
    }
}
