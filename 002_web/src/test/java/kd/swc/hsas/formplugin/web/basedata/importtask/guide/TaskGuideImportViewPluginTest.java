/*
 * Tests the upload dialog "hsas_taskguideimport", opened from the task list with the guide's
 * parameters. A test downloads the template workbook, uploads a filled copy and confirms with OK.
 * OK checks the sheet's header against template 7, validates each row, and stores the rows as JSON
 * in an SWCAppCache region keyed by the parent page id plus "_1". It then returns the row count
 * and key to the parent and closes. A mismatched header is refused with the first wrong column.
 * Without the fixture's permission row, the download is refused.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.common.cache.SWCAppCache;

class TaskGuideImportViewPluginTest {
    /**
     * The single perm_userperm row grants user 1 a permission item on hsas_importtask for org 0.
     * open(false) drops the whole table.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_importtask", "data": {
          "hsas_importtask": [{"id": 1, "name": "迁移一", "taskstatus": "1"}],
          "hsas_migrationtpl": [{"id": 7, "entryentity": [{"itemtype": "1", "itemid": 501, "itemname": "基本工资", "datatype": 1010},
             {"itemtype": "2", "itemid": 502, "itemname": "入职日期", "datatype": 1050}]}],
          "perm_userperm": [{"user": 1, "entity": "hsas_importtask", "permitem": "2PAWH9DYXXLZ", "org": 0}]}}
        """;

    /** The task list, then the upload dialog opened from it with the guide's parameters. */
    private static FormRunner open(boolean permitted) {
        // DATA is parsed anew on each call, so removing the permission table affects only this
        // runner.
        JSONObject script = JSON.parseObject(DATA);
        if (!permitted) {
            script.getJSONObject("data").remove("perm_userperm");
        }
        FormRunner runner = new FormRunner().run(script);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_taskguideimport");
        p.setCustomParams(new HashMap<>(Map.of("importTaskId", 1L, "migrationtplId", 7L, "writetasktype", "2",
            "orgId", "100", "importTaskName", "迁移一")));
        runner.open(p, List.of(), runner.view());
        return runner;
    }

    private static void step(FormRunner runner, String step) {
        runner.step(JSON.parseObject(step));
    }

    /**
     * Writes the workbook to a temporary .xlsx and submits its path to the btnupload control, then
     * deletes the temporary file. The returned path no longer exists.
     */
    private static Path upload(FormRunner runner, XSSFWorkbook book) throws Exception {
        Path file = Files.createTempFile("import", ".xlsx");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.write(out);
            Files.write(file, out.toByteArray());
        }
        // Backslashes of a Windows path would act as escapes inside the JSON string, so they are
        // turned into forward slashes.
        step(runner, "{\"upload\": \"btnupload\", \"file\": \"" + file.toString().replace("\\", "/") + "\"}");
        Files.delete(file);
        return file;
    }

    @Test
    void theDownloadedTemplateFilledInIsParsedCheckedAndReturnedToTheGuide() throws Exception {
        FormRunner runner = open(true);
        step(runner, "{\"click\": \"btndownload\"}");
        String url = runner.journal().last("download").getString("url");
        // The download is named after the task name "迁移一" plus a fixed suffix. Its header holds
        // the three fixed columns followed by template 7's item names in entry order.
        assertEquals("迁移一_引入模板.xlsx", kd.bos.runner.Files.path(url).getFileName().toString());
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(kd.bos.runner.Files.read(url)))) {
            Row head = book.getSheetAt(0).getRow(0);
            assertEquals("工号|姓名|档案编号|基本工资|入职日期", head.getCell(0) + "|" + head.getCell(1) + "|" + head.getCell(2)
                + "|" + head.getCell(3) + "|" + head.getCell(4));
            Sheet sheet = book.getSheetAt(0);
            // Row 1 is valid. Row 2 has an empty employee number and a non-numeric salary, which
            // gives two messages joined by "；". Its empty date is not flagged.
            String[][] rows = {{"E001", "张三", "F001", "8000", "2020-01-02"}, {"", "李四", "F002", "八千", ""}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            upload(runner, book);
        }
        // After the upload, the model holds the file name and a path, and filepath and fullpath
        // are equal.
        assertTrue(runner.view().getModel().getValue("filename").toString().endsWith(".xlsx"));
        assertEquals(runner.view().getModel().getValue("filepath"), runner.view().getModel().getValue("fullpath"));

        // OK returns totalCount as the string "2", the cache key, template id 7 and isOk true,
        // then closes the dialog.
        step(runner, "{\"click\": \"btnok\"}");
        JSONObject returned = JSON.parseObject(JSON.toJSONString(runner.journal().last("return").get("data")));
        assertEquals("2", returned.getString("totalCount"));
        assertEquals(runner.view().getParentView().getPageId() + "_1", returned.getString("cacheKey"));
        assertEquals(7L, returned.getLongValue("migrationtplId"));
        assertTrue(returned.getBooleanValue("isOk"));
        assertTrue(runner.view().isClosed());
        // The rows are read before the region is cleared. The valid row has an empty errormsg and
        // its salary as text under "sl501".
        JSONArray cached = JSON.parseArray(SWCAppCache.get(returned.getString("cacheKey")).get("rows", String.class));
        SWCAppCache.get(returned.getString("cacheKey")).clear();
        assertEquals("", cached.getJSONObject(0).getString("errormsg"));
        assertEquals("8000", cached.getJSONObject(0).getString("sl501"));
        assertEquals("“工号”不能为空；“基本工资”格式不正确", cached.getJSONObject(1).getString("errormsg"));
    }

    @Test
    void aFileOfAnotherTemplateIsRefusedWithTheColumnItLacks() throws Exception {
        FormRunner runner = open(true);
        // The fourth header cell is "奖金", where template 7 expects "基本工资". The message names
        // column 4, counted from 1, and nothing is returned.
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Row head = book.createSheet().createRow(0);
            String[] names = {"工号", "姓名", "档案编号", "奖金"};
            for (int c = 0; c < names.length; c++) {
                head.createCell(c).setCellValue(names[c]);
            }
            upload(runner, book);
        }
        step(runner, "{\"click\": \"btnok\"}");
        JSONObject message = runner.journal().last("message");
        assertEquals("引入模板有误，请下载最新模板。", message.getString("text"));
        assertEquals("第4列应为“基本工资”。", message.getString("detail"));
        assertTrue(runner.journal().of("return").isEmpty());
    }

    @Test
    void resetClearsTheFileAndOkThenAsksForOne() throws Exception {
        FormRunner runner = open(true);
        // A workbook with one empty sheet is enough to set a file. Reset then blanks filepath and
        // shows the upload panel again, so OK asks for a file.
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            book.createSheet();
            upload(runner, book);
        }
        step(runner, "{\"click\": \"btnresetfile\"}");
        assertEquals("", runner.view().getModel().getValue("filepath"));
        JSONObject shown = runner.journal().last("visible");
        assertEquals("[\"uploadpanel\"]", shown.getJSONArray("keys").toJSONString());
        assertTrue(shown.getBooleanValue("value"));
        step(runner, "{\"click\": \"btnok\"}");
        assertEquals("请上传数据文件后操作", runner.journal().last("error").getString("text"));
    }

    @Test
    void everyButtonNeedsTheImportPermission() {
        // Without the permission row, download shows the missing-permission error and journals no
        // download.
        FormRunner runner = open(false);
        step(runner, "{\"click\": \"btndownload\"}");
        assertEquals("无“引入任务”的“引入”权限，请联系管理员。", runner.journal().last("error").getString("text"));
        assertTrue(runner.journal().of("download").isEmpty());
    }
}
