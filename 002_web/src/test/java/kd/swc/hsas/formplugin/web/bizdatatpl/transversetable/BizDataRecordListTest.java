/*
 * Drives the business data record list with a scripted FormRunner and checks its columns, rows,
 * export, reject, usage view and entry from a calculation result. Each script holds the user, the
 * form to open, its parent, an app cache, seeded table rows and the UI steps to replay. Assertions
 * then read the runner's journal of UI events, the live view and its page cache, or DataStore.
 * Item group 50 reaches the list only through the app cache entry whose key starts with the page
 * id, so the page id passed in decides whether the list has a group at all.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.list.ListColumn;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.runner.DataStore;
import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;

class BizDataRecordListTest {
    /**
     * The first %s is the page id and the second the JSON array of steps. With page id
     * bizrecordtest the cache key bizrecordtest_cachegroupid gives group 50, and only records 91
     * and 92 use template 50, while 93 uses 51.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_bizdatarecord", "parent": {"form": "hsas_bizdatarecordlist", "values": {"bizitemgroup": 50}},
         "params": {"pageId": "%s"}, "appCache": {"bizdatagroupcacheid": {"bizrecordtest_cachegroupid": 50}}, "data": {
          "perm_userperm": [{"user": 1, "entity": "hsas_bizdatarecord", "permitem": "47150e89000000ac", "org": 0}],
          "hsbs_datatype": [{"id": 1, "storagetype": "num"}, {"id": 2, "storagetype": "text"}],
          "hsbs_bizitem": [{"id": 11, "number": "JJ", "name": "奖金", "datatype": 1, "scalelimit": "2"},
                           {"id": 12, "number": "BZ", "name": "备注", "datatype": 2}],
          "hsbs_bizitemgroup": [{"id": 50, "name": "模板", "entryentity": [{"bizitem": 11}, {"bizitem": 12}]}],
          "hsas_employee": [{"id": 1, "empnumber": "E001"}],
          "hsas_salaryfile": [{"id": 1, "number": "SF1", "name": "张三", "employee": 1}, {"id": 2, "number": "SF2", "name": "李四"}],
          "hsas_bizdatarecord": [
            {"id": 91, "salaryfile": 1, "bizdataaccesstpl": 50, "datasource": "1", "usagecount": 0, "auditstatus": "C"},
            {"id": 92, "salaryfile": 2, "bizdataaccesstpl": 50, "datasource": "1", "usagecount": 1, "auditstatus": "C"},
            {"id": 93, "salaryfile": 1, "bizdataaccesstpl": 51, "auditstatus": "C"}],
          "hsas_nonrecurbizdata": [{"id": 101, "bizdatarecord": 91, "bizitem": 11, "numvalue": 1200.456},
            {"id": 102, "bizdatarecord": 91, "bizitem": 12, "textvalue": "年终"},
            {"id": 103, "bizdatarecord": 92, "bizitem": 11, "numvalue": 300}]},
         "steps": %s}
        """;

    /** A person's result with a non-recurring item entered in record 91 (of template 50); record 92 is another person's. */
    private static final String FROM_RESULT = """
        {"user": 1, "form": "hsas_caltabledetailresult", "params": {"pkId": "92"}, "data": {
          "perm_userperm": [{"user": 1, "entity": "hsas_recurbizdata", "permitem": "47150e89000000ac", "org": 0},
            {"user": 1, "entity": "hsas_bizdatarecord", "permitem": "47150e89000000ac", "org": 0}],
          "bd_currency": [{"id": 1, "amtprecision": 2}],
          "hsbs_datatype": [{"id": 1, "showtype": "amount", "storagetype": "num", "enable": "1", "status": "C"}],
          "hsas_payrollgrp": [{"id": 110, "currency": 1}],
          "hsas_calrule": [{"id": 31}],
          "hsas_calpayrolltask": [{"id": 60, "payrollgroupv": 110, "calrulev": 31, "startdate": "2026-01-01", "enddate": "2026-01-31"}],
          "hsas_salaryfile": [{"id": 12, "number": "SF1", "name": "张三"}, {"id": 13, "number": "SF2", "name": "李四"}],
          "hsas_calperson": [{"id": 92, "caltask": 60, "salaryfile": 12, "calresultid": 601, "calstatus": "10", "iscalresult": true}],
          "hsas_caltable": [{"id": 601, "bsentry": [{"bizitem": 11, "calamountvalue": 300}]}],
          "hsbs_bizitem": [{"id": 11, "number": "JJ", "name": "奖金", "cycle": "0", "datatype": 1}],
          "hsbs_bizitemgroup": [{"id": 50, "name": "模板", "entryentity": [{"bizitem": 11}]}],
          "hsas_calbizdatarel": [{"bizdataid": 101, "caltask": 60, "calpersonid": 92}],
          "hsas_bizdatarecord": [{"id": 91, "salaryfile": 12, "bizdataaccesstpl": 50, "auditstatus": "C"},
            {"id": 92, "salaryfile": 13, "bizdataaccesstpl": 50, "auditstatus": "C"}],
          "hsas_nonrecurbizdata": [{"id": 101, "bizdatarecord": 91, "bizitem": 11, "numvalue": 300, "salaryfile": 12},
            {"id": 102, "bizdatarecord": 92, "bizitem": 11, "numvalue": 500, "salaryfile": 13}]},
         "steps": [{"focus": "hsas_calbsentry", "row": 0}, {"operate": "viewbizdata"}, {"open": "hsas_bizdatarecordlist"},
           {"open": "hsas_bizdatarecord"}]}
        """;

    /**
     * Fills the placeholders in order, page id then steps, and returns the runner whose journal
     * and view the test then reads.
     */
    private static FormRunner run(String pageId, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, pageId, steps)));
    }

    /**
     * With no steps the list shows what opening it loads: the columns of group 50 and the rows of
     * template 50.
     */
    @Test
    void listShowsTheGroupsRecordsWithOneColumnPerItem() {
        FormRunner runner = run("bizrecordtest", "[]");
        // Item columns take the lowercase numbers of items JJ and BZ and sit between the template
        // name and the audit status, in the group's entry order.
        List<String> keys = ((AbstractListView) runner.view()).columns().stream().map(c -> c.getKey()).collect(Collectors.toList());
        assertEquals(List.of("salaryfile.number", "salaryfile.name", "salaryfile.employee.empnumber", "bizdataaccesstpl.name",
            "jj", "bz", "auditstatus", "usagecount"), keys);
        // Index 3 is bizdataaccesstpl.name, the column this test expects to be fixed.
        assertTrue(((ListColumn) ((AbstractListView) runner.view()).columns().get(3)).isFixed());
        JSONObject first = runner.journal().last("list").getJSONArray("rows").getJSONObject(0);
        assertEquals(91L, first.getLongValue("id"));
        // The list keeps all three decimals of 1200.456 even though item 11 has scalelimit "2";
        // the export below rounds it.
        assertEquals("1200.456", first.getString("jj"));
        assertEquals("年终", first.getString("bz"));
        // Two rows, because record 93 uses template 51.
        assertEquals(2, runner.journal().last("list").getJSONArray("rows").size());
    }

    /**
     * The progress form reports totalCount 2, the two records of template 50.
     */
    @Test
    void exportWritesTheItemsOfTheGroupToAWorkbook() throws Exception {
        FormRunner runner = run("bizrecordtest", "[{\"operate\": \"donothing_export\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_caltableexportprog", shown.getString("formId"));
        assertEquals(2, shown.getJSONObject("params").getIntValue("totalCount"));
        // The workbook path is kept in the page cache under "url" plus the download task id taken
        // from the progress form's params.
        String url = runner.view().getPageCache().get("url" + shown.getJSONObject("params").getString("downLoadTaskId"));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(Files.read(url)))) {
            Sheet sheet = book.getSheetAt(0);
            // Column 4 is the first item column and its header is the name of item 11; column 2
            // holds the salary file name.
            assertEquals("奖金", sheet.getRow(0).getCell(4).getStringCellValue());
            assertEquals("张三", sheet.getRow(1).getCell(2).getStringCellValue());
            // 1200.456 becomes 1200.46 in the file, two places, matching item 11's scalelimit "2".
            assertEquals(1200.46, sheet.getRow(1).getCell(4).getNumericCellValue());
            assertEquals("年终", sheet.getRow(1).getCell(5).getStringCellValue());
            // Row 2 is record 92, whose item 11 value 300 is written as a number.
            assertEquals(300.0, sheet.getRow(2).getCell(4).getNumericCellValue());
        }
        // Page id bizrecordtest_nogroup has no app cache entry, so no group resolves and the
        // export shows a tip instead of a file.
        assertEquals("暂无数据可以引出。", run("bizrecordtest_nogroup", "[{\"operate\": \"donothing_export\"}]").journal().last("tip").getString("text"));
    }

    /**
     * Steps: select 91 and 92, reject, close the reject dialog with ok and a reason, then select
     * 91, view its usage detail and close.
     */
    @Test
    void rejectThenViewDetailAndCloseWithTheParent() {
        FormRunner runner = run("bizrecordtest", "[{\"select\": [91, 92]}, {\"operate\": \"donothing_reject\"},"
            + " {\"closed\": \"donothing_reject\", \"data\": {\"operate\": \"ok\", \"opreason\": \"错\"}},"
            + " {\"select\": [91]}, {\"operate\": \"donothing_viewdetail\"}, {\"operate\": \"donothing_close\"}]");
        // The reject dialog is found by its form among all show events, since later steps show
        // other forms.
        JSONObject reject = runner.journal().of("show").stream().filter(j -> "hsas_bizdatarecord".equals(j.getString("form"))).findFirst().get();
        // Only one of the two selected records is counted: record 92 has usagecount 1, record 91
        // has 0.
        assertEquals(1, reject.getJSONObject("show").getJSONObject("params").getIntValue("rejectCount"));
        // Confirming the dialog moves 91 from C to D; 92, left out of the count, keeps C.
        assertEquals("D", DataStore.get().load("hsas_bizdatarecord", 91L).getString("auditstatus"));
        assertEquals("C", DataStore.get().load("hsas_bizdatarecord", 92L).getString("auditstatus"));
        JSONObject usage = runner.journal().last("show").getJSONObject("show");
        // The usage view is filtered to the nonrecurring rows 101 and 102 of record 91; row 103
        // belongs to record 92.
        assertEquals("[(bizdataid in [101, 102])]", usage.getString("filters"));
        assertEquals("bizDataRecord", usage.getJSONObject("params").getString("pageType"));
        // donothing_close leaves two close entries in the journal.
        assertEquals(2, runner.journal().of("close").size());
    }

    @Test
    void viewingAPersonsBusinessDataShowsItsRecordsOfTheTemplate() {
        // FROM_RESULT has no placeholders, so it is parsed as it stands.
        FormRunner runner = new FormRunner().run(JSON.parseObject(FROM_RESULT));
        JSONObject list = runner.journal().last("list");
        // Only record 91 shows: it is the template 50 record of salary file 12, the person's file,
        // while 92 belongs to file 13.
        assertEquals(1, list.getJSONArray("rows").size());
        assertEquals(91L, list.getJSONArray("rows").getJSONObject(0).getLongValue("id"));
        // The item column shows 300, the value of nonrecurring row 101.
        assertEquals("300", list.getJSONArray("rows").getJSONObject(0).getString("jj"));
    }
}
