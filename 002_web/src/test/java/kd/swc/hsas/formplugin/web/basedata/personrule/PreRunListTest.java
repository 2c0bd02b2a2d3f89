/*
 * Runs the export operation on a one-record pre-run list and checks the workbook it writes. The
 * file name ends with today's month and day. Column 2 of the header row mentions name, and column
 * 2 of the first data row holds the record's name.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.FormRunner;
import kd.bos.runner.Files;

class PreRunListTest {
    @Test
    void exportNamesTheFileAfterThePreRunAndTheDay() throws Exception {
        FormRunner runner = new FormRunner().run(JSON.parseObject("""
            {"user": 1, "form": "hsas_calpersonprerunnew",
             "data": {"hsas_calpersonprerunnew": [{"id": 5, "name": "张三", "empnumber": "E001", "filenumber": "F001"}]},
             "steps": [{"operate": "exportlist"}]}
            """));
        JSONObject export = runner.journal().last("export");
        assertEquals("引出列表_名单试运行_" + new SimpleDateFormat("MMdd").format(new Date()), export.getString("fileName"));
        // The journal gives only a url, so the bytes are read back through Files. Row 0 is the
        // header and row 1 the first data row.
        try (XSSFWorkbook book = new XSSFWorkbook(new java.io.ByteArrayInputStream(Files.read(export.getString("url"))))) {
            assertEquals("张三", book.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
            assertTrue(book.getSheetAt(0).getRow(0).getCell(2).getStringCellValue().contains("name"));
        }
    }
}
