/*
 * Tests the calc report of calc record 1000000000070: its head labels, the grouping of failed
 * persons by fail type, and the actions that open lists, pick a template and export a group. The
 * steps click labels, choose a template or focus a group row. The checks read the journal's text
 * and show events, the entry in the view model, the app cache and the exported workbook. Details
 * 301, 304 and 305 carry a fail type; 302 has none.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalReportViewPluginTest {
    /**
     * The single %s takes the steps. The record ran from start to end in one minute five seconds,
     * and all four details belong to it.
     */
    private static final String SCRIPT = """
        {"user": 1, "form": "hsas_calreport", "params": {"calReportId": 1000000000070}, "data": {
          "bos_user": [{"id": 4, "name": "张三"}],
          "hsas_payrollgrp": [{"id": 10, "name": "月薪组"}, {"id": 110, "boid": 10, "name": "月薪组", "bsed": "2025-01-01"}],
          "hsas_calpayrolltask": [{"id": 1000000000060, "number": "T60", "name": "一月", "payrollgroup": 10, "payrollgroupv": 110}],
          "hsas_calrecord": [{"id": 1000000000070, "caltask": 1000000000060, "optype": "1", "calstatus": "3", "totalcount": 4,
            "sucesscount": 1, "failcount": 3, "salaryitemcount": 12, "calversionno": "V1", "creator": 4,
            "starttime": "2026-01-05 10:00:00", "endtime": "2026-01-05 10:01:05"}],
          "hsas_calresulttpl": [
            {"id": 70, "name": "标准", "status": "C", "enable": "1", "bsed": "2020-01-01", "payrollgroups": [10]},
            {"id": 71, "name": "简版", "status": "C", "enable": "1", "bsed": "2020-01-01", "payrollgroups": [10]}],
          "hsas_calperson": [{"id": 91, "calstatus": "4"}, {"id": 92, "calstatus": "10"}, {"id": 93, "calstatus": "4"}],
          "hsas_caldetail": [
            {"id": 301, "record": 1000000000070, "calpersonid": 91, "salaryfile": 11, "name": "甲", "calstatus": "2",
             "failtype": "税前", "errorelement": "基本工资", "failmsg": "公式错误"},
            {"id": 304, "record": 1000000000070, "calpersonid": 93, "salaryfile": 13, "name": "丁", "calstatus": "2",
             "failtype": "税前", "errorelement": "基本工资", "failmsg": "公式错误"},
            {"id": 305, "record": 1000000000070, "calpersonid": 94, "salaryfile": 14, "name": "戊", "calstatus": "2",
             "failtype": "个税", "errorelement": "税额", "failmsg": "超时"},
            {"id": 302, "record": 1000000000070, "calpersonid": 92, "salaryfile": 12, "name": "乙", "calstatus": "1"}],
          "hsas_salaryfile": [{"id": 11, "number": "F1"}, {"id": 12, "number": "F2"}, {"id": 13, "number": "F3"}, {"id": 14, "number": "F4"}]},
         "steps": %s}
        """;

    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, steps)));
    }

    /**
     * Clicking failcount and caltoolversion opens two lists, in that order.
     */
    @Test
    void reportShowsTheRecordAndItsFailGroupsAndTheLabelsOpenTheLists() {
        FormRunner runner = run("[{\"click\": \"failcount\"}, {\"click\": \"caltoolversion\"}]");
        List<String> texts = runner.journal().of("text").stream().map(t -> t.getString("control") + "=" + t.getString("text")).toList();
        // calusetime is end minus start, 65 seconds shown as 00:01:05; createname comes from
        // creator 4 in bos_user.
        assertTrue(texts.containsAll(List.of("caltasknumber=T60", "caltaskname=一月", "failcount=3", "calusetime=00:01:05", "createname=张三",
            "rollbacklabel=计算被终止，已进行回滚，共回滚")), texts.toString());
        List<DynamicObject> groups = runner.view().getModel().getEntryEntity("entryentity");
        // 305 forms its own group and 301 with 304 the other; the groups get class codes F001 and
        // F002 in the asserted order.
        assertEquals("F001 个税 1, F002 税前 2", groups.stream().map(g -> g.getString("classcode") + " " + g.getString("failtype")
            + " " + g.getInt("personcount")).reduce((a, b) -> a + ", " + b).get());
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals("hsas_caldetaillist", shown.get(0).getJSONObject("show").getString("formId"));
        // The failcount label opens the detail list with pageType "fail".
        assertEquals("fail", shown.get(0).getJSONObject("show").getJSONObject("params").getString("pageType"));
        assertEquals("hsas_calversionlist", shown.get(1).getJSONObject("show").getString("formId"));
    }

    /**
     * Both templates cover group 10, so a picker opens before the detail result.
     */
    @Test
    void viewSalaryDetailPicksATemplateAndOpensTheTasksDetailResult() {
        FormRunner runner = run("[{\"operate\": \"donothing_viewsalarydetail\"}]");
        JSONObject picker = runner.journal().last("show").getJSONObject("show");
        assertEquals("bos_listf7", picker.getString("formId"));
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(71L));
        ((FormView) runner.view()).closedCallBack(null, "closecaldetailpage", chosen);
        // Picking 71 opens the task's detail result with that template.
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals(71L, shown.getJSONObject("params").getLongValue("calResultTplId"));
        assertEquals("salaryDetailResultPage", shown.getJSONObject("params").getString("pageType"));
        // The chosen template id is stored in the hsas_calresulttpl_appcache under the new page's
        // id plus "_calResultTplCache".
        assertEquals(71L, SWCAppCache.get("hsas_calresulttpl_appcache").get(shown.getString("pageId") + "_calResultTplCache", Long.class));
    }

    @Test
    void aFailGroupOpensItsPersonsAndExportsThem() throws Exception {
        // Row 1 is the group holding 301 and 304; export runs first, then view persons, then the
        // detail list opens.
        FormRunner runner = run("[{\"focus\": \"entryentity\", \"row\": 1}, {\"operate\": \"donothing_exportdata\"},"
            + " {\"operate\": \"donothing_viewperson\"}, {\"open\": \"hsas_caldetail\"}]");
        // Only that group's persons are listed; 305 is in the other group.
        assertEquals(List.of(301L, 304L), runner.journal().last("list").getJSONArray("rows").stream()
            .map(r -> ((JSONObject) r).getLong("id")).toList());
        // The first show is the export progress, with totalCount 2 for the group's two persons.
        JSONObject params = runner.journal().of("show").get(0).getJSONObject("show").getJSONObject("params");
        assertEquals(2, params.getIntValue("totalCount"));
        // The back step returns to the previous view before the page cache is read, and that is
        // where the export stored the file path.
        runner.step(JSON.parseObject("{\"back\": true}"));
        String url = runner.view().getPageCache().get("url" + params.getString("downLoadTaskId"));
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(url)); Workbook wb = new XSSFWorkbook(in)) {
            // A header plus the group's two persons.
            assertEquals(2, wb.getSheetAt(0).getLastRowNum());
            assertEquals("公式错误", wb.getSheetAt(0).getRow(1).getCell(5).getStringCellValue());
        }
    }
}
