/*
 * Tests the data grade form's grade sub page, its template import and the trial calculation. The
 * template gives the data grade a fail policy and the value type of one condition c1, together
 * with a decimal result r1 of accuracy 2 and default 1.00. The helpers open the grade page,
 * download its import template and append rows, then upload and confirm. The trial helper
 * afterwards steps back to the data grade form and opens the simulation form. Field keys join
 * kind, type name and id, as in result-decimal-r1.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;

/** The data grade form's grade page and its trial calculation, as the data grade form opens them. */
class DataGradeTest {
    /**
     * %s is the fail policy and %d the condition value type, where 1 is text and 3 is integer.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_datagrade", "params": {"pkId": 1}, "data": {
          "hsbs_datatype": [{"id": 1, "number": "text"}, {"id": 2, "number": "decimal"}, {"id": 3, "number": "integer"}],
          "hsas_datagrade": [{"id": 1, "failpolice": "%s",
            "conditionentryidentify": [{"conditionid": "c1", "conditionvaltype": %d, "conditionitemname": "职级", "conditionlength": 10}],
            "resultentryidentify": [{"resultid": "r1", "resultvaltype": 2, "resultitemname": "系数", "resultaccuracy": "2",
              "resultdefaultval": "1.00"}]}]}}
        """;

    private static final String[][] GRADES = {{"P1", "1.50"}, {"P2", "2.25"}};

    /** The data grade form with a condition of that value type (1 text, 3 integer), and its grade page. */
    private static FormRunner openGradePage(String failPolicy, int conditionType) {
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA, failPolicy, conditionType)));
        step(runner, "{\"open\": \"hsas_datagradesubpage\"}");
        return runner;
    }

    private static void step(FormRunner runner, String json) {
        runner.step(JSON.parseObject(json));
    }

    /** The grade page's template with these rows written under its head. */
    private static String fill(FormRunner runner, String[][] rows) throws Exception {
        step(runner, "{\"operate\": \"donothing_import\"}");
        step(runner, "{\"open\": \"hsbp_importstart\"}");
        step(runner, "{\"click\": \"btndownload\"}");
        Path file = java.nio.file.Files.createTempFile("grade", ".xlsx");
        try (InputStream in = java.nio.file.Files.newInputStream(Files.path(runner.journal().last("download").getString("url")));
            Workbook wb = new XSSFWorkbook(in); OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            Sheet sheet = wb.getSheetAt(0);
            int first = sheet.getLastRowNum() + 1;
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(first + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        // The path is placed inside a JSON string in the upload step, so backslashes become
        // forward slashes.
        return file.toString().replace("\\", "/");
    }

    @Test
    void importFillsTheGradeRowsAndCachesThemForTheDataGrade() throws Exception {
        FormRunner runner = openGradePage("1", 1);
        String file = fill(runner, new String[][] {{"P1", "1.50"}, {"P2", "2.25"}});
        step(runner, "{\"upload\": \"uploadfile\", \"file\": \"" + file + "\"}");
        step(runner, "{\"click\": \"btnok\"}");
        step(runner, "{\"back\": true}");
        // Back on the grade page, the imported rows fill the entry. Their results are held in the
        // grade page entry, and a list is kept in the app cache under the parent page id.
        List<DynamicObject> rows = runner.view().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(new BigDecimal("2.25"), rows.get(1).getBigDecimal("result-decimal-r1"));
        List<?> cached = kd.swc.hsbp.common.cache.SWCAppCache.get("hsas_datagrade_appcache")
            .get(runner.view().getParentView().getPageId() + "_subPageGradeCache", List.class);
        assertEquals(4, cached.size());
    }

    /** The texts of the import's error file. */
    private static String errors(FormRunner runner) throws Exception {
        String url = runner.journal().last("return").getJSONObject("data").getString("errorFile");
        StringBuilder texts = new StringBuilder();
        try (Workbook wb = new XSSFWorkbook(java.nio.file.Files.newInputStream(Files.path(url)))) {
            wb.getSheetAt(0).forEach(row -> row.forEach(cell -> texts.append(cell.toString()).append('|')));
        }
        return texts.toString();
    }

    @Test
    void importRefusesADuplicateConditionAndAWrongType() throws Exception {
        FormRunner runner = openGradePage("1", 1);
        // Rows 1 and 2 share condition P1, which is reported as a duplicate. The next run writes
        // abc into the decimal result column, which is reported as a type mismatch.
        String file = fill(runner, new String[][] {{"P1", "1.50"}, {"P1", "2.25"}});
        step(runner, "{\"upload\": \"uploadfile\", \"file\": \"" + file + "\"}");
        step(runner, "{\"click\": \"btnok\"}");
        assertTrue(errors(runner).contains("第2行数据与第1行数据条件值重复"));
        runner = openGradePage("1", 1);
        file = fill(runner, new String[][] {{"P1", "abc"}});
        step(runner, "{\"upload\": \"uploadfile\", \"file\": \"" + file + "\"}");
        step(runner, "{\"click\": \"btnok\"}");
        assertTrue(errors(runner).contains("第1行数据，系数引入数据的数据类型与设置的不匹配"));
    }

    /**
     * The two back steps leave the import dialog and then the grade page, so the simulation opens
     * from the data grade form. The condition key uses text for type 1 and integer otherwise. A
     * null grade leaves the condition empty.
     */
    private static FormRunner trial(String failPolicy, int conditionType, String[][] grades, String grade) throws Exception {
        FormRunner runner = openGradePage(failPolicy, conditionType);
        String file = fill(runner, grades);
        step(runner, "{\"upload\": \"uploadfile\", \"file\": \"" + file + "\"}");
        step(runner, "{\"click\": \"btnok\"}");
        step(runner, "{\"back\": true}");
        step(runner, "{\"back\": true}");
        step(runner, "{\"operate\": \"donothing_simulacal\"}");
        step(runner, "{\"open\": \"hsas_datagradesimulacal\"}");
        if (grade != null) {
            step(runner, "{\"set\": \"condition-" + (conditionType == 1 ? "text" : "integer") + "-c1\", \"value\": \"" + grade + "\"}");
        }
        step(runner, "{\"click\": \"btncal\"}");
        return runner;
    }

    @Test
    void trialCalculationMatchesTheGradeRowAndColoursTheResult() throws Exception {
        // P2 matches the second grade row, so the result is 2.25. The result field's font colour
        // is set, and two custom control metas are sent.
        FormRunner runner = trial("1", 1, GRADES, "P2");
        assertEquals(new BigDecimal("2.25"), runner.view().getModel().getValue("result-decimal-r1"));
        JSONObject colour = runner.journal().last("controlMetadata");
        assertEquals("#1BA854", ((Map<?, ?>) colour.get("metadata")).get("fc"));
        assertEquals(2, runner.journal().last("customControlMetas").getJSONArray("items").size());
    }

    @Test
    void trialCalculationChecksTheConditionsAndFollowsTheFailPolicy() throws Exception {
        // An empty condition stops with a tip naming it. An unmatched P9 under policy 1 falls back
        // to the default 1.00 with a tip, while policy 0 stops with an error.
        assertEquals("请按要求填写：职级", trial("1", 1, GRADES, null).journal().last("tip").getString("text"));
        FormRunner fallback = trial("1", 1, GRADES, "P9");
        assertEquals(new BigDecimal("1.00"), fallback.view().getModel().getValue("result-decimal-r1"));
        assertEquals("匹配失败，返回默认值。", fallback.journal().last("tip").getString("text"));
        assertEquals("匹配失败，停止计算。", trial("0", 1, GRADES, "P9").journal().last("error").getString("text"));
    }

    @Test
    void trialCalculationMatchesImportedIntegerConditions() throws Exception {
        // With an integer condition, the imported text 7 matches the entered 7, giving 2.25.
        FormRunner runner = trial("1", 3, new String[][] {{"7", "2.25"}, {"8", "3.00"}}, "7");
        assertEquals(new BigDecimal("2.25"), runner.view().getModel().getValue("result-decimal-r1"));
    }
}
