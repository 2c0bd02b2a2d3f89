/*
 * Runs hsas_calresultdetail, a result-detail list for one payroll task. The seeded data has a
 * currency, a calculation rule, three salary items, two result templates, two result tables and
 * three persons. runScript writes template 601 into the app cache under page p16b before the form
 * starts, and clear drops that cache after each test. The tests check the columns, totals and
 * currency toggle, switching templates, data rules, a deleted task, and the plain
 * calculation-person list when pageType is removed.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalPersonListViewPluginTest {
    static final long TASK = 9160000001L;
    /**
     * %1$d is the task the page opens and the task the persons belong to, %2$s is the steps and
     * %3$d is the id of the stored payroll task. Person 803 belongs to task 1, so it never
     * appears.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_calresultdetail",
         "params": {"payrolltaskdataid": %1$d, "pageType": "salaryDetailResultPage", "pageId": "p16b"}, "data": {
          "hsas_calpayrolltask": [{"id": %3$d, "name": "一月工资", "payrollgroup": 41, "payrollgroupv": 411, "calrulev": 31}],
          "hsas_payrollgrp": [{"id": 41, "name": "月薪组"}, {"id": 411, "boid": 41, "name": "月薪组", "currency": 1}],
          "bd_currency": [{"id": 1, "name": "人民币", "number": "CNY", "sign": "¥", "amtprecision": 2}],
          "hsas_calrule": [{"id": 31, "name": "规则", "opentaxcal": "0", "totalsalary": 501, "netsalary": 502}],
          "hsbs_datatype": [{"id": 1, "name": "金额", "storagetype": "amount"}, {"id": 2, "name": "文本", "storagetype": "text"}],
          "hsbs_dataprecision": [{"id": 1, "scale": 2}],
          "hsbs_salaryitem": [{"id": 501, "uniquecode": "SI_A01", "name": "应发合计", "datatype": 1, "dataprecision": 1, "ispayoutitem": true},
            {"id": 502, "uniquecode": "SI_A02", "name": "实发合计", "datatype": 1, "dataprecision": 1, "ispayoutitem": true},
            {"id": 503, "uniquecode": "SL_T01", "name": "备注", "datatype": 2}],
          "hsas_calresulttpl": [{"id": 601, "name": "模板一", "status": "C", "enable": "1", "bsed": "2020-01-01", "payrollgroups": [41],
              "resultlist": [{"itemunicodeid": "SI_A02", "resultalias": "实发"}, {"itemunicodeid": "SI_A01"}, {"itemunicodeid": "SL_T01"}],
              "payrolllist": [{"field": "filenumber", "fieldname": "档案编号", "alias": "工号"}, {"field": "empnumber", "fieldname": "员工编号"}]},
            {"id": 602, "name": "模板二", "status": "C", "enable": "1", "bsed": "2020-01-01", "payrollgroups": [41],
              "resultlist": [{"itemunicodeid": "SI_A01"}]}],
          "hsas_caltable": [{"id": 701, "hsas_caltableentry": [{"salaryitem": 501, "calamountvalue": 1000}, {"salaryitem": 502, "calamountvalue": 800},
              {"salaryitem": 503, "textvalue": "ok"}]},
            {"id": 702, "hsas_caltableentry": [{"salaryitem": 501, "calamountvalue": 2000}, {"salaryitem": 502, "calamountvalue": 1500}]}],
          "hsas_calperson": [{"id": 801, "filenumber": "F1", "name": "张三", "empnumber": "E1", "caltask": %1$d, "calresultid": 701, "calstatus": "10"},
            {"id": 802, "filenumber": "F2", "name": "李四", "empnumber": "E2", "caltask": %1$d, "calresultid": 702, "calstatus": "10"},
            {"id": 803, "filenumber": "F3", "name": "王五", "caltask": 1, "calresultid": 703, "calstatus": "10"}]},
         "steps": %2$s}
        """;

    public static FormRunner run(String steps) {
        return run(steps, TASK);
    }

    /**
     * Passing a storedTask other than TASK leaves the page's task missing from
     * hsas_calpayrolltask.
     */
    static FormRunner run(String steps, long storedTask) {
        return runScript(String.format(DATA, TASK, steps, storedTask));
    }

    /** The detail page opened with template 601, as the task view's template choice opens it. */
    static FormRunner runScript(String script) {
        // The key is the page id followed by _calResultTplCache, and it must be written before the
        // run so the page opens with template 601.
        SWCAppCache.get("hsas_calresulttpl_appcache").put("p16b_calResultTplCache", 601L);
        return new FormRunner().run(JSON.parseObject(script));
    }

    @AfterEach
    void clear() {
        clearCache();
    }

    /**
     * Public and static, so other test classes can drop the template cache too.
     */
    public static void clearCache() {
        SWCAppCache.get("hsas_calresulttpl_appcache").clear();
    }

    @Test
    void detailPageShowsTheTemplateItemsTotalsAndTheCurrencyToggle() {
        // The list loads on open and reloads when the currency toggle is clicked. The first "list"
        // entry therefore has no currency values, and the last one has them.
        FormRunner runner = run("[{\"click\": \"showcurrency\"}]");
        assertEquals("显示币别", runner.journal().of("text").get(0).getString("text"));
        JSONObject first = runner.journal().of("list").get(0);
        // Template 601's result items follow its resultlist order, SI_A02, SI_A01, SL_T01, and
        // their column keys are lowercased without the underscore, for example SI_A02 becomes
        // sia02.
        assertEquals("[\"id\",\"fseq\",\"filenumber\",\"name\",\"viewdetailresult\",\"calpersonmark\",\"empnumber\",\"sia02\",\"sia01\","
            + "\"slt01\",\"salarydetailcurrency_c\",\"calstatus\"]", JSON.toJSONString(first.getJSONArray("rows").getJSONObject(0).keySet()));
        assertEquals(2, first.getJSONArray("rows").size());
        assertEquals("ok", first.getJSONArray("rows").getJSONObject(0).getString("slt01"));
        assertEquals(800, first.getJSONArray("rows").getJSONObject(0).getIntValue("sia02"));
        assertEquals(null, first.getJSONArray("rows").getJSONObject(0).get("salarydetailcurrency_c"));
        // The summary adds up both persons: sia02 is 800 + 1500 = 2300 and sia01 is 1000 + 2000 =
        // 3000.
        assertEquals(2300, first.getJSONObject("summary").getIntValue("sia02"));
        assertEquals(3000, first.getJSONObject("summary").getIntValue("sia01"));
        JSONObject shown = runner.journal().last("list");
        // Once toggled, each row shows the name of currency 1, which belongs to payroll group
        // version 411.
        assertEquals("人民币", shown.getJSONArray("rows").getJSONObject(1).getString("salarydetailcurrency_c"));
        assertEquals("隐藏币别", runner.journal().last("text").getString("text"));
    }

    @Test
    void switchingTemplatesOffersTheGroupTemplatesAndReopensThePage() {
        // bar_switchtpl opens a bos_listf7 lookup with 601 preselected. The closed step then
        // returns 602 as the choice.
        FormRunner runner = run("[{\"item\": \"bar_switchtpl\"}, {\"closed\": \"closeSwitchTpl\", \"selected\": [602]}]");
        JSONObject f7 = runner.journal().of("show").get(0).getJSONObject("show");
        assertEquals("bos_listf7", f7.getString("formId"));
        assertEquals("[601]", JSON.toJSONString(f7.get("selectedRows")));
        JSONObject page = runner.journal().last("show").getJSONObject("show");
        assertEquals("salaryDetailResultPage", page.getJSONObject("params").getString("pageType"));
        // The reopened page gets a new pageId whose cache entry holds 602, and the old detail page
        // closes.
        assertEquals(602L, SWCAppCache.get("hsas_calresulttpl_appcache").get(page.getString("pageId") + "_calResultTplCache", Long.class));
        assertEquals("hsas_calresultdetail", runner.journal().last("close").getString("form"));

        // With template 602's status changed to A, only 601 is left for group 41, so the switch
        // ends in a tip.
        FormRunner only = runScript((String.format(DATA, TASK, "[{\"item\": \"bar_switchtpl\"}]", TASK)
            .replace("\"name\": \"模板二\", \"status\": \"C\"", "\"name\": \"模板二\", \"status\": \"A\"")));
        assertEquals("该模板为当前薪资核算组唯一模板。", only.journal().last("tip").getString("text"));
    }

    @Test
    void rowsFollowTheTaskAndTheUsersDataRule() {
        // Inserts a user permission and a data rule matching filenumber F2 ahead of the person
        // rows, which leaves only 802 in the list.
        FormRunner runner = runScript((String.format(DATA, TASK, "[]", TASK).replace("\"hsas_calperson\": [",
            "\"perm_userperm\": [{\"user\": 1, \"entity\": \"hsas_calperson\", \"permitem\": \"47150e89000000ac\"}],"
                + " \"perm_datarule\": [{\"user\": 1, \"entity\": \"hsas_calperson\", \"field\": \"filenumber\", \"cp\": \"=\", \"value\": \"F2\"}],"
                + " \"hsas_calperson\": [")));
        assertEquals("[802]", JSON.toJSONString(runner.journal().last("list").getJSONArray("rows").stream()
            .map(r -> ((JSONObject) r).getLong("id")).toArray()));
    }

    @Test
    void operationsOnADeletedTaskAreRefusedAndTheRefreshCallbackReloads() {
        // The stored task id is 1, not TASK, so the switch is cancelled with the deleted-task
        // error. The doRefreshBack callback then reloads the list, giving a second "list" entry.
        FormRunner runner = run("[{\"item\": \"bar_switchtpl\"}, {\"closed\": \"doRefreshBack\"}]", 1L);
        assertEquals("当前薪资核算任务已被删除，操作无法被执行", runner.journal().last("error").getString("text"));
        assertEquals(true, runner.journal().last("operation").getBooleanValue("cancelled"));
        assertEquals(2, runner.journal().of("list").size());
    }

    @Test
    void theCalculationPersonListDropsTheTaxStatesWhenTheTaskHasNoTaxCalculation() {
        // Removing pageType opens the plain calculation-person list. Because the rule has
        // opentaxcal "0", calstatus keeps only items 1 and 10.
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA, TASK, "[]", TASK)
            .replace("\"pageType\": \"salaryDetailResultPage\", ", "")));
        ComboProp calStatus = (ComboProp) ((AbstractListView) runner.view()).listEntityType().getProperty("calstatus");
        assertEquals("[1, 10]", calStatus.getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.toList()).toString());
        assertEquals(6, runner.journal().last("list").getJSONArray("rows").getJSONObject(0).size());
    }
}
