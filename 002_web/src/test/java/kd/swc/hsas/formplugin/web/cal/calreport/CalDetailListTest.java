/*
 * Tests the calc detail list of one calc record: its rows and order, the per-row view button,
 * hidden toolbar items, the permission check and export. DATA is a bare list of JSON members that
 * SCRIPT splices into its data object after perm_userperm. The run arguments pick the page type,
 * the permission rows and the steps. recordId 1000000000070 owns details 301 and 302; 303 belongs
 * to another record.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;

class CalDetailListTest {
    /**
     * Not a JSON object on its own; it only parses once placed inside SCRIPT's data braces.
     */
    static final String DATA = """
          "hsas_salaryfile": [{"id": 11, "number": "F2"}, {"id": 12, "number": "F1"}, {"id": 13, "number": "F3"}],
          "hsas_calperson": [{"id": 91, "calstatus": "4"}, {"id": 92, "calstatus": "10"}, {"id": 93, "calstatus": "10"}],
          "hsas_caldetail": [
            {"id": 301, "record": 1000000000070, "calpersonid": 91, "salaryfile": 11, "name": "甲", "calstatus": "2",
             "failtype": "税前", "errorelement": "基本工资", "failmsg": "公式错误"},
            {"id": 302, "record": 1000000000070, "calpersonid": 92, "salaryfile": 12, "name": "乙", "calstatus": "1"},
            {"id": 303, "record": 1000000000071, "calpersonid": 93, "salaryfile": 13, "name": "丙", "calstatus": "1"}]""";
    private static final String SCRIPT = """
        {"user": 1, "form": "hsas_caldetail", "params": {"recordId": 1000000000070, "pageType": "%s"}, "data": {
          "perm_userperm": %s, %s},
         "steps": %s}
        """;

    /**
     * Fills in the order page type, permission array, DATA, then steps.
     */
    private static FormRunner run(String pageType, String perm, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, pageType, perm, DATA, steps)));
    }

    @Test
    void listShowsTheRecordsPersonsByFileNumberWithViewHiddenForFailedCalculations() {
        // Empty page type and no permission rows.
        FormRunner runner = run("", "[]", "[]");
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        // Rows are sorted by file number: 302 with F1 comes before 301 with F2.
        assertEquals(List.of(302L, 301L), rows.stream().map(r -> ((JSONObject) r).getLong("id")).toList());
        // The view button is visible for 302, calstatus "1", and hidden for 301, calstatus "2".
        assertEquals("[true, false]", rows.stream().map(r -> ((JSONObject) r).getJSONArray("viewdetail").getJSONObject(0)
            .getBooleanValue("visible")).toList().toString());
        assertEquals(List.of("tblreturn", "tblnew", "baritemap", "tbexport", "tbldel", "tblrefresh"),
            List.of((String[]) runner.journal().last("visible").get("keys")));
        // Page type "fail" keeps only 301.
        rows = run("fail", "[]", "[]").journal().last("list").getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(301L, rows.getJSONObject(0).getLongValue("id"));
    }

    @Test
    void viewResultOpensThePersonsResultFormOnlyWithPermission() {
        // With no permission rows the view is refused with an error naming the permission.
        FormRunner runner = run("", "[]", "[{\"select\": [302]}, {\"operate\": \"donothing_viewcalresultform\"}]");
        assertTrue(runner.journal().last("error").getString("text").contains("详细信息与结果查看"));
        runner = run("", "[{\"user\": 1, \"entity\": \"hsas_caltabledetailresult\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]",
            "[{\"select\": [302]}, {\"operate\": \"donothing_viewcalresultform\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_caltabledetailresult", shown.getString("formId"));
        // pkId is 92, the calpersonid of detail 302, passed as a string.
        assertEquals("92", shown.getJSONObject("params").getString("pkId"));
    }

    @Test
    void exportWritesTheListedRowsToAnExcelFile() throws Exception {
        FormRunner runner = run("", "[]", "[{\"operate\": \"donothing_export\"}]");
        JSONObject params = runner.journal().last("show").getJSONObject("show").getJSONObject("params");
        // totalCount 2 matches the record's two rows.
        assertEquals(2, params.getIntValue("totalCount"));
        String taskId = params.getString("downLoadTaskId");
        String url = runner.view().getPageCache().get("url" + taskId);
        assertTrue(Files.path(url).getFileName().toString().startsWith("核算记录详细表引出_"));
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(url)); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("档案编号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("F1", sheet.getRow(1).getCell(0).getStringCellValue());
            // Row 2 is detail 301, after F1, and cell 5 holds its failmsg.
            assertEquals("公式错误", sheet.getRow(2).getCell(5).getStringCellValue());
            // getLastRowNum is zero-based, so 2 means a header plus two data rows.
            assertEquals(2, sheet.getLastRowNum());
        }
    }
}
