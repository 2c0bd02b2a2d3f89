/*
 * Runs the accumulation result import end to end. Each run opens the import dialog, chooses new or
 * override, downloads that template, fills rows with POI, uploads the file and confirms. Outcomes
 * are read from DataStore, the returned summary, the error workbook and the import log. Results
 * 40, 41 and 42 are the targets of override rows. Accumulators 33 and 32 use precision 5 (scale
 * 3), and 32 also rounds DOWN.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;

class AccResultListImportPluginTest {
    /**
     * User 1's permission is on org 0. Accumulator 31 has no precision of its own. Result 41 has
     * currency CNY and one adjustment row, result 42 has no currency, and result 40 has no salary
     * file.
     */
    private static final String DATA = """
        "hsas_person": [{"id": 1, "number": "P001", "name": "张三", "personindexid": 501}],
        "hsas_employee": [{"id": 11, "empnumber": "E001", "person": 1}, {"id": 12, "empnumber": "E002", "person": 1}],
        "hsas_salaryfile": [{"id": 21, "number": "F001", "employee": 11}, {"id": 22, "number": "F002", "employee": 12}],
        "hsbs_dataprecision": [{"id": 5, "scale": 3}],
        "hsbs_dataround": [{"id": 6, "number": "DOWN"}],
        "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2, "enable": "1", "status": "C"}],
        "hsas_accumulator": [
          {"id": 31, "number": "ACC1", "accdimension": "2", "datatype": 1020, "periodtype": "1", "startmonth": "4", "startday": 1},
          {"id": 33, "number": "ACC3", "accdimension": "2", "datatype": 1020, "periodtype": "1", "startmonth": "4", "startday": 1,
           "dataprecision": 5},
          {"id": 32, "number": "ACC2", "accdimension": "1", "datatype": 1010, "periodtype": "3", "startday": 15,
           "dataprecision": 5, "dataround": 6}],
        "hsas_accresult": [{"id": 41, "employee": 11, "salaryfile": 21, "acc": 31, "instancenum": 1, "currency": 1,
          "resultvalue": 100, "adjustentry": [{"adjustamount": 100, "adjustdescript": "初始化"}]},
          {"id": 42, "employee": 12, "salaryfile": 22, "acc": 33, "instancenum": 1, "resultvalue": 5},
          {"id": 40, "employee": 11, "acc": 32, "instancenum": 1, "resultvalue": 5}],
        "perm_userperm": [{"user": 1, "entity": "hsas_accresult", "permitem": "47150e89000000ac", "org": 0}]
        """;

    /**
     * Every run opens the start dialog and sets the type before the given steps, so the steps text
     * must begin with a comma.
     */
    private static FormRunner run(String type, String steps) {
        return new FormRunner().run(JSON.parseObject("{\"user\": 1, \"form\": \"hsas_accresultimport\", \"data\": {" + DATA
            + "}, \"steps\": [{\"operate\": \"donothing_importdata\"}, {\"open\": \"hsbp_importstart\"},"
            + " {\"set\": \"importtype\", \"value\": \"" + type + "\"}" + steps + "]}"));
    }

    /** The template of that import type, with the rows written below its head. */
    private static String fill(String type, String[][] rows) throws Exception {
        // The template is downloaded through the dialog, so rows go into the exact layout produced
        // for that type.
        FormRunner runner = run(type, ", {\"click\": \"btndownload\"}");
        Path file = java.nio.file.Files.createTempFile("accresult", ".xlsx");
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(runner.journal().last("download").getString("url")));
            Workbook wb = new XSSFWorkbook(in); OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // Data starts at sheet index 4, below the head rows 0 to 3 that the first test
                // inspects.
                Row row = sheet.createRow(4 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Every cell is written as text, amounts and dates included, so the importer
                    // has to parse them.
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        // Backslashes become forward slashes so the path can sit inside the JSON step string
        // without escaping.
        return file.toString().replace("\\", "/");
    }

    private static FormRunner importFile(String type, String file) {
        return run(type, ", {\"upload\": \"uploadfile\", \"file\": \"" + file + "\"}, {\"click\": \"btnok\"}");
    }

    @Test
    void startDialogAndNewTemplateWithoutDimensionsAndRestyledRows() throws Exception {
        FormRunner runner = run("new", ", {\"click\": \"btndownload\"}");
        // The first show is the start dialog, which offers new and override and targets
        // entryentity.
        JSONObject params = runner.journal().of("show").get(0).getJSONObject("show").getJSONObject("params");
        assertEquals("new,override", params.getString("showImportType"));
        assertEquals("entryentity", params.getString("entrykey"));
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(runner.journal().last("download").getString("url")));
            Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("累加结果调整");
            // Row 0 names the entity, row 1 holds the notes including rule 4 on decimals, and row
            // 3 holds the ten column titles, with required ones prefixed by *.
            assertEquals("累加结果 # hsas_accresult", sheet.getRow(0).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(1).getCell(0).getStringCellValue().contains("4、累加结果值数据小数位数"));
            Row title = sheet.getRow(3);
            assertEquals(10, title.getLastCellNum());
            assertEquals("累加实例号", title.getCell(5).getStringCellValue());
            assertEquals("*累加开始日期", title.getCell(6).getStringCellValue());
            assertEquals("*累加结果值", title.getCell(9).getStringCellValue());
        }
        assertTrue(Files.path(runner.journal().last("download").getString("url")).toString().contains("数据模板_累加结果新增数据模板_"));
    }

    @Test
    void newImportSavesTheGoodRowsRoundedAndReportsTheOthers() throws Exception {
        String file = fill("new", new String[][] {
            {"E001", "F001", "", "ACC3", "", "", "2024-04-01", "", "CNY", "1234.565"},
            {"E002", "", "", "ACC2", "", "", "2024-03-15", "", "", "5.12399"},
            {"E001", "", "", "ACC9", "", "", "2024-03-15", "", "", "1"},
            {"", "", "", "ACC2", "", "", "2024-03-15", "", "", "1"},
            {"E001", "F001", "", "ACC1", "", "", "2024-04-01", "", "CNY", "1"}});
        FormRunner runner = importFile("new", file);
        // Ids above 42 select only the newly saved rows.
        List<DynamicObject> saved = DataStore.get().find("hsas_accresult", new QFilter("id", ">", 42L));
        assertEquals(2, saved.size());
        // The first row has currency CNY, so 1234.565 is kept to CNY's two decimals as 1234.57
        // rather than ACC3's three. Its end date closes ACC3's year that starts 1 April 2024.
        assertEquals(new BigDecimal("1234.57"), saved.get(0).getBigDecimal("resultvalue"));
        assertEquals("2025-03-31 23:59:59", saved.get(0).getString("enddate"));
        assertEquals(21L, saved.get(0).getLong("salaryfile.id"));
        // ACC2 has three decimals and rounds DOWN, so 5.12399 becomes 5.123. Employee 12 leads to
        // person 1, which supplies person index 501, and the row is saved as adjusted with one
        // adjustment row.
        assertEquals(new BigDecimal("5.123"), saved.get(1).getBigDecimal("resultvalue"));
        assertEquals(501L, saved.get(1).getLong("personindexid"));
        assertEquals("1", saved.get(1).getString("isadjust"));
        assertEquals(1, saved.get(1).getDynamicObjectCollection("adjustentry").size());

        JSONObject result = runner.journal().last("return").getJSONObject("data");
        assertEquals(2, result.getIntValue("success"));
        assertEquals(3, result.getIntValue("failed"));
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(result.getString("errorFile")));
            Workbook wb = new XSSFWorkbook(in)) {
            assertEquals("第7行数据，不存在该累加器，请重新检查后再引入数据。", wb.getSheetAt(0).getRow(6).getCell(10).getStringCellValue());
            assertEquals("第8行数据，工号必填，请重新检查后再引入数据。", wb.getSheetAt(0).getRow(7).getCell(10).getStringCellValue());
            assertEquals("第9行数据，当前人员和累加器在系统中已存在相同实例的数据，请重新检查再引入数据。",
                wb.getSheetAt(0).getRow(8).getCell(10).getStringCellValue());
        }
        DynamicObject log = DataStore.get().find("bos_importlog").get(0);
        // One import log records all five rows and the three failures.
        assertTrue(log.getString("billno").startsWith("IMPORT_ACCRESULT_"));
        assertEquals(5, log.getInt("total"));
        assertEquals(3, log.getInt("failed"));
    }

    @Test
    void adjustImportAddsTheValueOrWritesNothingWhenARowFails() throws Exception {
        // In the override layout, index 5 is the instance number, 15 the adjustment amount and 16
        // its description; the other columns stay blank.
        String[] good = {"E001", "F001", "", "ACC1", "", "1", "", "", "", "", "", "", "", "", "", "20.25", "补发"};
        FormRunner runner = importFile("override", fill("override", new String[][] {good}));
        DynamicObject result = DataStore.get().load("hsas_accresult", 41L);
        // Result 41 goes from 100 to 120.25 and gains a second adjustment row described 补发.
        assertEquals(0, new BigDecimal("120.25").compareTo(result.getBigDecimal("resultvalue")));
        assertEquals(2, result.getDynamicObjectCollection("adjustentry").size());
        assertEquals("补发", result.getDynamicObjectCollection("adjustentry").get(1).getString("adjustdescript"));
        assertEquals(0, runner.journal().last("return").getJSONObject("data").getIntValue("failed"));

        // bad differs only in the amount: 1.555 has three decimals, beyond the two of CNY, the
        // currency of result 41.
        String[] bad = good.clone();
        bad[15] = "1.555";
        runner = importFile("override", fill("override", new String[][] {good, bad}));
        // One failing row rejects the whole file, so both rows count as failed. Each run reseeds
        // the data, so result 41 is back at 100 instead of 120.25.
        assertEquals(0, new BigDecimal("100").compareTo(DataStore.get().load("hsas_accresult", 41L).getBigDecimal("resultvalue")));
        JSONObject outcome = runner.journal().last("return").getJSONObject("data");
        assertEquals(2, outcome.getIntValue("failed"));
        assertEquals(2, DataStore.get().find("bos_importlog").get(0).getInt("failed"));
    }

    @Test
    void twoRowsAdjustingOneResultAddUpAndKeepBothEntries() throws Exception {
        // Both rows target result 41: 100 + 20.25 + 5 = 125.25, and with the seeded row there are
        // three adjustment rows.
        importFile("override", fill("override", new String[][] {
            {"E001", "F001", "", "ACC1", "", "1", "", "", "", "", "", "", "", "", "", "20.25", "补发"},
            {"E001", "F001", "", "ACC1", "", "1", "", "", "", "", "", "", "", "", "", "5", "补扣"}}));
        DynamicObject result = DataStore.get().load("hsas_accresult", 41L);
        assertEquals(0, new BigDecimal("125.25").compareTo(result.getBigDecimal("resultvalue")));
        assertEquals(3, result.getDynamicObjectCollection("adjustentry").size());
    }

    @Test
    void eachAdjustRowIsCheckedAgainstThePrecisionOfTheResultsItMatches() throws Exception {
        // Result 42 has no currency, so ACC3's three decimals apply and 1.125 is accepted: 5 +
        // 1.125 = 6.125. The first row's precision does not carry over to the second.
        importFile("override", fill("override", new String[][] {
            {"E001", "F001", "", "ACC1", "", "1", "", "", "", "", "", "", "", "", "", "20.25", "补发"},
            {"E002", "F002", "", "ACC3", "", "1", "", "", "", "", "", "", "", "", "", "1.125", "三位小数"}}));
        assertEquals(0, new BigDecimal("6.125").compareTo(DataStore.get().load("hsas_accresult", 42L).getBigDecimal("resultvalue")));
    }

    @Test
    void anAdjustRowWithoutAFileMatchesAResultWithoutOne() throws Exception {
        // A blank file with ACC2 matches result 40, which also has no salary file: 5 + 1.5 = 6.5.
        importFile("override", fill("override", new String[][] {
            {"E001", "", "", "ACC2", "", "1", "", "", "", "", "", "", "", "", "", "1.5", "补发"}}));
        assertEquals(0, new BigDecimal("6.5").compareTo(DataStore.get().load("hsas_accresult", 40L).getBigDecimal("resultvalue")));
    }

    @Test
    void uploadOfAnotherTemplateOrOfNoRowsIsRefused() throws Exception {
        // An override template uploaded for a new import is refused with an error, and nothing is
        // returned.
        FormRunner runner = importFile("new", fill("override", new String[][] {{"E001"}}));
        assertEquals("引入模板有误，请下载最新模板。", runner.journal().last("error").getString("text"));
        assertEquals(null, runner.journal().last("return"));

        // A correct template with no data rows yields a message instead of an import.
        runner = importFile("new", fill("new", new String[0][]));
        assertEquals("未解析到有效数据。", runner.journal().last("message").getString("text"));
        assertEquals(null, runner.journal().last("return"));
    }

    @Test
    void importDetailsListTheUsersImportLogs() {
        // Runs without seeded data; the test checks only that the log list carries filters.
        FormRunner runner = new FormRunner().run(JSON.parseObject("{\"user\": 1, \"form\": \"hsas_accresultimport\","
            + " \"steps\": [{\"operate\": \"donothing_importdetails\"}]}"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("bos_importlog", shown.getString("billFormId"));
        assertNotNull(shown.getJSONArray("filters"));
    }
}
