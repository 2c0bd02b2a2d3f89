/*
 * Exercises the calculation result cover dialog and its importing progress form. The template
 * holds one payroll task whose rule lists two salary items, one of them tax tagged, plus a
 * permission row for the user given. The download, upload and OK buttons are checked in order:
 * permission, missing file, a bad template head, and finally the background import task. The
 * progress form reads counts from an SWCAppCache entry keyed by the task id and reads the error
 * file path from another entry. The test clears both entries and releases the task lock
 * afterwards.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.DataStore;
import kd.bos.runner.Files;
import kd.bos.runner.FormRunner;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The result cover upload dialog and its import progress. */
class CalResultCoverImportTest {
    /**
     * Base task id; the importing test uses TASK + 1 so its lock and cache keys are separate.
     */
    static final long TASK = 9000000040L;
    /**
     * %1$d is the task id, %2$d the user of the permission row, and %3$s the JSON step array.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_calresultcoverimport",
         "params": {"coverType": "2", "taskId": %1$d, "taskName": "一月工资", "pageId": "root"}, "data": {
          "perm_userperm": [{"id": 1, "user": %2$d, "entity": "hsas_calperson", "permitem": "4730fc9f000003ae"}],
          "hsas_calpayrolltask": [{"id": %1$d, "number": "T40", "name": "一月工资", "calrulev": 31}],
          "hsas_calrule": [{"id": 31, "name": "规则", "opentaxcal": "0", "calruleitementry": [{"salaryitem": 201, "seq": 1},
            {"salaryitem": 204, "seq": 2}]}],
          "hsbs_salaryitem": [{"id": 201, "number": "S1", "name": "基本工资", "taxtag": "0"},
            {"id": 204, "number": "S4", "name": "个税", "taxtag": "2"}]},
         "steps": %3$s}
        """;

    static FormRunner run(long user, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, TASK, user, steps)));
    }

    /** The downloaded template with one data row and the extra head cells given, saved under dir. */
    static String fill(String url, Path dir, String... extraHead) throws Exception {
        Path file = dir.resolve("cover.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(new java.io.FileInputStream(Files.path(url).toFile())); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Row head = book.getSheetAt(0).getRow(2);
            for (String h : extraHead) {
                head.createCell(head.getLastCellNum()).setCellValue(h);
            }
            Row row = book.getSheetAt(0).createRow(3);
            row.createCell(0).setCellValue("E1");
            row.createCell(2).setCellValue("100");
            book.write(out);
        }
        // The path goes inside a JSON string in the upload step, where a backslash would start an
        // escape.
        return file.toString().replace("\\", "/");
    }

    @Test
    void everyClickNeedsTheImportPermission() {
        // The form still sets its title, but user 2 has no permission row, so the click ends in
        // the permission error.
        FormRunner runner = run(2, "[{\"click\": \"btndownload\"}]");
        assertEquals("计算结果覆盖", runner.journal().last("text").getString("text"));
        assertEquals("无“核算名单”的“引入”权限，请联系管理员。", runner.journal().last("error").getString("text"));
    }

    @Test
    void importChecksTheUploadedTemplateThenStartsTheBackgroundTask(@TempDir Path dir) throws Exception {
        // OK is pressed before any file is uploaded, which gives the missing-file error.
        FormRunner runner = run(1, "[{\"set\": \"importtype\", \"value\": \"new\"}, {\"click\": \"btnok\"}, {\"click\": \"btndownload\"}]");
        assertEquals("请上传数据文件后操作", runner.journal().last("error").getString("text"));
        assertEquals(Boolean.FALSE, runner.journal().last("enable").get("value"));
        String template = runner.journal().last("download").getString("url");
        try (XSSFWorkbook book = new XSSFWorkbook(new java.io.FileInputStream(Files.path(template).toFile()))) {
            // The template head has three cells, with the basic salary item in column 2. The
            // tax-tagged item 204 gets no column.
            assertEquals("基本工资", book.getSheetAt(0).getRow(2).getCell(2).getStringCellValue());
            assertEquals(3, book.getSheetAt(0).getRow(2).getLastCellNum());
        }
        // A second head cell with the same item name is refused as a duplicate, and a head naming
        // an item outside the rule is refused as a wrong template.
        runner.step(JSON.parseObject("{\"upload\": \"btnupload\", \"file\": \"" + fill(template, dir, "基本工资") + "\"}"));
        runner.step(JSON.parseObject("{\"click\": \"btnok\"}"));
        assertEquals("引入模板存在重复的薪酬项目，请检查后重新填写。", runner.journal().last("error").getString("text"));
        runner.step(JSON.parseObject("{\"upload\": \"btnupload\", \"file\": \"" + fill(template, dir, "奖金") + "\"}"));
        runner.step(JSON.parseObject("{\"click\": \"btnok\"}"));
        assertEquals("引入模板有误，请按照下载的模板填写并引入。", runner.journal().last("error").getString("text"));
        // The untouched head with one data row passes. The dialog returns isOk, keeps the file
        // name, and creates one background task whose params count total 1. It also caches that
        // task's id under the task's key and writes four log entries.
        runner.step(JSON.parseObject("{\"upload\": \"btnupload\", \"file\": \"" + fill(template, dir) + "\"}"));
        runner.step(JSON.parseObject("{\"click\": \"btnok\"}"));
        Map<?, ?> returned = (Map<?, ?>) runner.journal().last("return").get("data");
        assertEquals(Boolean.TRUE, returned.get("isOk"));
        assertEquals("cover.xlsx", runner.view().getModel().getValue("filename"));
        var task = DataStore.get().find("hr_bgtask").get(0);
        assertEquals("swc_hsas_resultcover_import", task.getString("type"));
        assertTrue(task.getString("params").contains("\"total\":1"));
        assertEquals(String.valueOf(task.getPkValue()), SWCAppCache.get("resultcoverimport_bggroud_taskid_" + TASK)
            .get("bgTaskId", String.class));
        assertEquals(4, DataStore.get().find("bos_log").size());
    }

    @Test
    void importingShowsTheCountsTheErrorFileAndReleasesTheTaskOnClose() {
        FormRunner runner = run(1, "[]");
        // The importing form is shown directly with the custom parameters the dialog would pass,
        // here with a total of 3.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_calresultcoverimporting");
        p.setCustomParam("taskId", TASK + 1);
        p.setCustomParam("coverType", "2");
        p.setCustomParam("total", 3);
        runner.view().showForm(p);
        runner.step(JSON.parseObject("{\"open\": \"hsas_calresultcoverimporting\"}"));
        // The lock is taken under importcalresult so the test can check later that sending the
        // import to the background frees it.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 1), "importcalresult");
        var counts = SWCAppCache.get("resultcoverimport_" + (TASK + 1));
        counts.put("totalcount", 3);
        counts.put("successcount", 1);
        counts.put("failcount", 0);
        runner.step(JSON.parseObject("{\"progress\": \"progressbarap\"}"));
        // 1 success out of 3 gives 33 percent.
        assertEquals(33, runner.journal().last("progress").getIntValue("progress"));
        counts.put("successcount", 2);
        counts.put("failcount", 1);
        runner.step(JSON.parseObject("{\"progress\": \"progressbarap\"}"));
        // 2 successes plus 1 failure reach the total of 3, so the page marks itself finished.
        assertEquals("1", runner.view().getPageCache().get("finished"));
        runner.step(JSON.parseObject("{\"click\": \"errordetail\"}"));
        // Until the error file path is cached, the detail link only tips that the file is still
        // being made.
        assertTrue(runner.journal().last("tip").getString("text").startsWith("失败详情文件正在生成中"));
        SWCAppCache.get("calResultCover_" + (TASK + 1)).put("importErrorFilePath", "file:/tmp/err.xlsx");
        runner.step(JSON.parseObject("{\"click\": \"errordetail\"}"));
        assertEquals("file:/tmp/err.xlsx", runner.journal().last("download").getString("url"));
        runner.step(JSON.parseObject("{\"click\": \"btn_bg\"}"));
        assertTrue(runner.view().isClosed());
        assertTrue(PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK + 1), "x") == null);
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(TASK + 1), "x");
        counts.clear();
        SWCAppCache.get("calResultCover_" + (TASK + 1)).clear();
    }
}
