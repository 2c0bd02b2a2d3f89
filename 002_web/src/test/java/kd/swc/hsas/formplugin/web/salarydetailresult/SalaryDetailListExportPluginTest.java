/*
 * Tests the export of the salary detail result list, using CalPersonListViewPluginTest to run the
 * list with a bar_export step. exported() reads the workbook back from the URL that the export
 * leaves in the page cache and turns each sheet row into one '|'-joined line. An extension
 * registered with HRPlugInProxyFactory for afterBuildHead can add rows under the header. Cleanup
 * after each test clears the shared cache and removes the registration so other tests are not
 * affected.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin;
import kd.swc.hsas.formplugin.web.calpersonlist.CalPersonListViewPluginTest;

class SalaryDetailListExportPluginTest {
    /**
     * The interface name, '#' and the method name form the key used both to register and to
     * unregister the extension.
     */
    static final String EXT_POINT = "kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin#afterBuildHead";

    /** An extension that writes a note under the header. */
    public static class NoteUnderHead implements ISalaryDetailResultExportExtPlugin {
        @Override
        public void afterBuildHead(AfterBuildHeadEvent event) {
            // Writes "note" in column 0 of the row at the current index. The next line advances
            // the index so that later rows start below the note; without it they would be created
            // at the note's index.
            event.getSheet().createRow(event.getCurrRowIndex()).createCell(0).setCellValue("note");
            event.setCurrRowIndex(event.getCurrRowIndex() + 1);
        }
    }

    /**
     * The cache and the extension registry outlive a single test, so they are reset here to keep
     * test order from mattering.
     */
    @AfterEach
    void clear() {
        CalPersonListViewPluginTest.clearCache();
        HRPlugInProxyFactory.unregister(EXT_POINT);
    }

    /**
     * Picks the first page cache entry whose key starts with "url" and opens the first sheet. The
     * sheet name is compared without its last four characters. A cell whose data format contains ¥
     * gets "¥" appended, which is how the currency tests see the sign.
     */
    static List<String> exported(FormRunner runner) throws Exception {
        Map<String, String> cache = runner.view().getPageCache().getAll();
        String url = cache.entrySet().stream().filter(e -> e.getKey().startsWith("url")).findFirst().get().getValue();
        List<String> lines = new ArrayList<>();
        try (InputStream in = new URL(url).openStream(); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("薪资明细结果表引出_一月工资_", sheet.getSheetName().substring(0, sheet.getSheetName().length() - 4));
            for (Row row : sheet) {
                StringBuilder line = new StringBuilder();
                // The separator is added only while the line is non-empty, so a cell that follows
                // an empty first cell also gets no '|'.
                row.forEach(c -> line.append(line.length() == 0 ? "" : "|").append(c).append(
                    c.getCellStyle().getDataFormatString().contains("¥") ? "¥" : ""));
                lines.add(line.toString());
            }
        }
        return lines;
    }

    @Test
    void exportWritesTheHeaderTheRowsAndTheTotalRowAndPutsTheUrlInThePageCache() throws Exception {
        // The progress form receives totalCount 2 for the two result rows. The sheet has four info
        // rows, a column head row and two data rows. The total row adds 800.0+1500.0=2300.0 and
        // 1000.0+2000.0=3000.0.
        FormRunner runner = CalPersonListViewPluginTest.run("[{\"item\": \"bar_export\"}]");
        assertEquals("hsas_caltableexportprog", runner.journal().last("show").getJSONObject("show").getString("formId"));
        assertEquals(2, runner.journal().last("show").getJSONObject("show").getJSONObject("params").getIntValue("totalCount"));
        assertEquals("[核算任务|一月工资, 薪资核算组|月薪组, 期间|, 币别|人民币, 工号|姓名|员工编号|实发|应发合计|备注,"
            + " F1|张三|E1|800.0|1000.0|ok, F2|李四|E2|1500.0|2000.0, 合计|||2300.0|3000.0|]", exported(runner).toString());
        assertEquals("COMPLETED", DataStore.get().find("hr_bgtask").get(0).getString("status"));
    }

    @Test
    void anExtensionWritesUnderTheHeadAndShownCurrencySignsTheAmounts() throws Exception {
        // The note lands at index 5, just below the column head row at index 4. This moves the
        // data rows to 6 and 7 and the total row to 8, and showcurrency adds ¥ to the amounts.
        HRPlugInProxyFactory.register(EXT_POINT, NoteUnderHead.class.getName());
        FormRunner runner = CalPersonListViewPluginTest.run("[{\"click\": \"showcurrency\"}, {\"item\": \"bar_export\"}]");
        List<String> lines = exported(runner);
        assertEquals("note", lines.get(5));
        assertEquals("F1|张三|E1|800.0¥|1000.0¥|ok", lines.get(6));
        assertEquals("合计|||2300.0¥|3000.0¥|", lines.get(8));
    }
}
