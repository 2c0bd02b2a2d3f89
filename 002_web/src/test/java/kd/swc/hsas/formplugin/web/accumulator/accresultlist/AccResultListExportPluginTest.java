/*
 * Exercises the export operations of the accumulation result list hsas_accresultlist, using the
 * list view test's DATA enlarged with 105 generated results. It checks three things: the export
 * log view, the detail export written behind a progress form, and the column widths of the list
 * export. The produced files are opened with POI.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;

class AccResultListExportPluginTest {
    private static FormRunner run(String steps) {
        StringBuilder results = new StringBuilder();
        // Generates ids 1000 to 1104 for employee 11 and accumulator 32, with values 0.5, 1.5, up
        // to 104.5, giving the detail export more than a hundred rows to write.
        for (int i = 0; i < 105; i++) {
            results.append(i == 0 ? "" : ",").append("{\"id\": ").append(1000 + i)
                .append(", \"employee\": 11, \"acc\": 32, \"instancenum\": 1, \"resultvalue\": ").append(i + 0.5)
                .append(", \"startdate\": \"2024-03-15\", \"enddate\": \"2024-04-14 23:59:59\"}");
        }
        // The rows are spliced in right after the opening bracket of hsas_accresult, ahead of the
        // existing rows, which is why a comma follows them. The shared DATA must contain that
        // exact text for the splice to happen.
        String data = AccResultListViewPluginTest.DATA.replace("\"hsas_accresult\": [", "\"hsas_accresult\": [" + results + ",");
        return new FormRunner().run(JSON.parseObject("{\"user\": 1, \"form\": \"hsas_accresultlist\", \"data\": {" + data
            + "}, \"steps\": " + steps + "}"));
    }

    private static Sheet sheet(Workbook wb) {
        return wb.getSheetAt(0);
    }

    @Test
    void viewExportListsTheUsersExportLogsInANewTab() {
        JSONObject shown = run("[{\"operate\": \"donothing_viewexport\"}]").journal().last("show").getJSONObject("show");
        assertEquals("bos_exportlog", shown.getString("billFormId"));
        assertEquals("MainNewTabPage", shown.getString("showType"));
        // Logs are limited to bill numbers starting with EXPORT-累加结果 and to those the current user
        // created.
        assertEquals("[(billno like EXPORT-累加结果%) and (creator = 1)]", shown.getString("filters"));
    }

    @Test
    void exportDetailWritesThePagesOfTheQueriedResultsWithTheProgressForm() throws Exception {
        FormRunner runner = run("[{\"set\": \"personfield\", \"value\": \"张\"}, {\"click\": \"query\"},"
            + " {\"operate\": \"donothing_exportdetail\"}]");
        JSONObject params = runner.journal().last("show").getJSONObject("show").getJSONObject("params");
        // 107 is the 105 generated rows plus two shared rows that also match the 张 filter.
        assertEquals(107, params.getIntValue("totalCount"));
        String taskId = params.getString("downLoadTaskId");
        // Progress and file URL are kept in the page cache under keys built from the task id;
        // progress ends at 100.
        assertEquals("100", runner.view().getPageCache().get("progress" + taskId));
        String url = runner.view().getPageCache().get("url" + taskId);
        assertTrue(Files.path(url).getFileName().toString().startsWith("引出数据_累加结果系统默认模板_"));
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(url)); Workbook wb = new XSSFWorkbook(in)) {
            // 108 rows: one title row plus 107 data rows.
            assertEquals(108, sheet(wb).getLastRowNum() + 1);
            assertEquals("累加结果值", sheet(wb).getRow(0).getCell(9).getStringCellValue());
            // The shared row shows two decimals while the generated ones show three, so each row
            // keeps the scale of its own result.
            assertEquals("1234.50", sheet(wb).getRow(1).getCell(9).getStringCellValue());
            assertEquals("0.500", sheet(wb).getRow(2).getCell(9).getStringCellValue());
            assertEquals("104.500", sheet(wb).getRow(107).getCell(9).getStringCellValue());
        }

        // Selecting record 41 without a query gives a total of zero, yet progress still reaches
        // 100, so an empty export also completes.
        runner = run("[{\"select\": [41]}, {\"operate\": \"donothing_exportdetail\"}]");
        params = runner.journal().last("show").getJSONObject("show").getJSONObject("params");
        assertEquals(0, params.getIntValue("totalCount"));
        assertEquals("100", runner.view().getPageCache().get("progress" + params.getString("downLoadTaskId")));
    }

    @Test
    void listExportWidensTheResultValueColumn() throws Exception {
        FormRunner runner = run("[{\"set\": \"personfield\", \"value\": \"P002\"}, {\"click\": \"query\"}, {\"operate\": \"exportlist\"}]");
        String url = runner.journal().last("export").getString("url");
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(url)); Workbook wb = new XSSFWorkbook(in)) {
            // In the list export the column at index 10 comes out wider than the one at index 9.
            assertTrue(sheet(wb).getColumnWidth(10) > sheet(wb).getColumnWidth(9));
        }
    }
}
