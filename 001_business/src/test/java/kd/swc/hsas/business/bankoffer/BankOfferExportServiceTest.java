/*
 * Drives a bank-offer export end to end. Each test seeds pay details, two templates and lookup
 * data through FormRunner, calls checkPayDetailByBankOfferTpl and waits for its background work.
 * It then checks the bank report logs, the written files, the updated pay details and the progress
 * counts left in the app cache. Pay detail 103 is paid in currency 2 while both templates use
 * currency 1, and the tests expect it to be the one error.
 */
package kd.swc.hsas.business.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Background;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.bos.runner.Files;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BankOfferExportServiceTest {
    /**
     * Both templates take the same detail columns through the %1$s placeholder. Template 71 writes
     * text with a sequence column and a header line of totals; template 72 writes Excel with a
     * one-line limit and a two-cell title row.
     */
    private static final String DATA = """
        {"user": 7, "data": {
          "bd_currency": [{"id": 1, "name": "人民币", "amtprecision": 2}, {"id": 2, "name": "美元", "amtprecision": 2}],
          "bd_bankcgsetting": [{"id": 11, "name": "招商银行", "type_code": "308"}],
          "bd_finorginfo": [{"id": 21, "name": "招行深圳分行", "union_number": "308584000013", "bank_cate": 11}],
          "hsas_paysubject": [{"id": 31, "name": "总部发薪"}],
          "hsas_calperson": [{"id": 61, "paystatus": "1"}, {"id": 62, "paystatus": "1"}],
          "hsas_bankoffertpl": [
            {"id": 71, "name": "TXT", "filetype": "2", "separateways": "0", "isshowseq": true, "limitcontent": "2",
             "currencyid": 1, "filename": "#bankcgsettingid#报盘#totalnum#",
             "txthead": "#bankcgsettingid# 总笔数:#totalnum# 总金额:#totalamount#", "detailent": %1$s},
            {"id": 72, "name": "Excel", "filetype": "1", "isshowhead": true, "limitcontent": "1", "limitline": 1,
             "currencyid": 1, "filename": "#bankcgsettingnum#报盘", "detailent": %1$s,
             "exceltitleent": [{"headrow": 1, "headcontententity": [
               {"headtype": "1", "selectfield": "totalnum", "fieldshowtype": "1", "alignment": "1", "collocation": "A"},
               {"headtype": "2", "subheadcontent": "工资报盘", "alignment": "2", "collocation": "C"}]}]}],
          "hsas_paydetail": [
            {"id": 101, "empnumber": "E1", "empname": "张三", "agentpayaccount": "6225001", "payamount": 1234.5, "paycurrency": 1,
             "agentpaybank": 21, "paysubjecthis": 31, "calpersonid": 61, "payrolldate": "2026-11-01", "bankoffertimes": 0},
            {"id": 102, "empnumber": "E2", "empname": "李四", "agentpayaccount": "6225002", "payamount": 2000, "paycurrency": 1,
             "agentpaybank": 21, "paysubjecthis": 31, "calpersonid": 62, "payrolldate": "2026-11-01", "bankoffertimes": 0},
            {"id": 103, "empnumber": "E3", "empname": "王五", "agentpayaccount": "6225003", "payamount": 300, "paycurrency": 2,
             "agentpaybank": 21, "paysubjecthis": 31, "calpersonid": 62, "payrolldate": "2026-11-01", "bankoffertimes": 0}]}}
        """;

    /**
     * Has four columns: name, account padded to length 10 with fixcontent 0 (the 7-digit 6225001
     * becomes 0006225001), amount with thousands separators, and the fixed text of fieldsource 1.
     */
    private static final String DETAIL = "[{\"fieldname\": \"户名\", \"fieldsource\": \"2\", \"fieldselect\": \"empname\"},"
        + "{\"fieldname\": \"账号\", \"fieldsource\": \"2\", \"fieldselect\": \"agentpayaccount\", \"fieldlength\": 10,"
        + " \"fixway\": \"1\", \"fixcontent\": \"0\"},"
        + "{\"fieldname\": \"金额\", \"fieldsource\": \"2\", \"fieldselect\": \"payamount\", \"isshowthousandth\": true},"
        + "{\"fieldname\": \"用途\", \"fieldsource\": \"1\", \"fieldvalue\": \"工资\"}]";

    /**
     * Seeds the data and exports the given ids with one template choice described as 十一月工资.
     * Returns every hsas_bankreportlog row.
     */
    private static List<DynamicObject> export(JSONObject script, long tplId, String recordId, List<Long> ids) {
        new FormRunner().run(script);
        BankOfferSelectTplDTO selectTpl = new BankOfferSelectTplDTO(0L, "", "十一月工资", tplId, "tpl", "", Boolean.FALSE, Boolean.FALSE);
        new BankOfferExportService().checkPayDetailByBankOfferTpl(ids, Collections.singletonList(selectTpl), recordId);
        // The export finishes in background work, so the logs are read only after it is awaited.
        Background.await();
        return DataStore.get().find("hsas_bankreportlog", new QFilter[0]);
    }

    private static List<DynamicObject> export(long tplId, String recordId) {
        return export(JSON.parseObject(String.format(DATA, DETAIL)), tplId, recordId, Arrays.asList(101L, 102L, 103L));
    }

    @Test
    void txtExportWritesHeaderAndOneLinePerCheckedPayDetail() {
        List<DynamicObject> logs = export(71L, "test-txt");
        assertEquals(1, logs.size());
        // 101 and 102 pass and 103 fails on currency, so two records are written, and the header
        // total is 1234.5 + 2000 = 3234.50.
        assertEquals(2, logs.get(0).getInt("dataamount"));
        assertEquals("十一月工资", logs.get(0).getString("bankofferdesc"));
        String url = logs.get(0).getString("bankofferurl");
        // The file name template fills #bankcgsettingid# with the bank setting name and #totalnum#
        // with 2.
        assertTrue(java.net.URLDecoder.decode(url, StandardCharsets.UTF_8).endsWith("/招商银行报盘2.txt"), url);
        assertEquals("招商银行 总笔数:2 总金额:3234.50\r\n序号|户名|账号|金额|用途\r\n1|张三|0006225001|1,234.50|工资\r\n"
            + "2|李四|0006225002|2,000.00|工资\r\n", new String(Files.read(url), StandardCharsets.UTF_8));

        // An exported detail gets status 1, one export and a link to its log.
        DynamicObject exported = DataStore.get().load("hsas_paydetail", 101L);
        assertEquals("1", exported.getString("bankofferstatus"));
        assertEquals(1, exported.getInt("bankoffertimes"));
        assertEquals(logs.get(0).getLong("id"), exported.getLong("bankofferlog.id"));
        // The detail that failed keeps its export count at zero.
        assertEquals(0, DataStore.get().load("hsas_paydetail", 103L).getInt("bankoffertimes"));
        assertEquals("1", DataStore.get().find("hsas_bankofferrrec", new QFilter[0]).get(0).getString("reportstatus"));

        List<BankOfferExportErrorDTO> errors = SWCAppCache.get("SWC_BANKOFFER_test-txt").get("errorInfo", List.class);
        assertEquals(1, errors.size());
        assertEquals(103L, errors.get(0).getPayDetailId());
        // The finish count covers all three details; the error count covers only 103.
        assertEquals(3, SWCAppCache.get("SWC_BANKOFFER_test-txt").get(BankOfferHelper.PROGRESS_FINISH, Integer.class));
        assertEquals(1, SWCAppCache.get("SWC_BANKOFFER_test-txt").get(BankOfferHelper.PROGRESS_ERROR, Integer.class));
    }

    @Test
    void txtExportOfSeveralChunksWritesTheFieldHeaderOnceAndNumbersOn() {
        // Adds 501 clones of detail 101 with ids 1001 to 1501, and exports only the clones.
        JSONObject script = JSON.parseObject(String.format(DATA, DETAIL));
        JSONArray details = script.getJSONObject("data").getJSONArray("hsas_paydetail");
        List<Long> ids = new ArrayList<>();
        for (long id = 1001; id <= 1501; id++) {
            JSONObject detail = (JSONObject) details.getJSONObject(0).clone();
            detail.put("id", id);
            details.add(detail);
            ids.add(id);
        }
        String text = new String(Files.read(export(script, 71L, "test-chunks", ids).get(0).getString("bankofferurl")),
            StandardCharsets.UTF_8);
        // Equal first and last positions mean the field header line is written at most once.
        assertEquals(text.indexOf("序号|户名"), text.lastIndexOf("序号|户名"));
        // Rows 500 and 501 sit on adjacent lines, so the sequence carries on past row 500 instead
        // of restarting. On failure the message shows the last 100 characters.
        assertTrue(text.contains("\r\n500|张三|0006225001|1,234.50|工资\r\n501|张三|"), text.substring(text.length() - 100));
    }

    @Test
    void failedExcelExportLeavesThePayDetailsUnexported() {
        // A slash put into the Excel file name template is expected to make the export fail.
        String data = String.format(DATA, DETAIL).replace("#bankcgsettingnum#报盘", "#bankcgsettingnum#/报盘");
        // A failed export writes no log and leaves both details with zero exports and no log link.
        assertTrue(export(JSON.parseObject(data), 72L, "test-fail", Arrays.asList(101L, 102L)).isEmpty());
        assertEquals(0, DataStore.get().load("hsas_paydetail", 101L).getInt("bankoffertimes"));
        assertEquals(0L, DataStore.get().load("hsas_paydetail", 102L).getLong("bankofferlog.id"));
    }

    @Test
    void excelExportWritesOneWorkbookPerLineLimitWithTheTemplateHeader() throws Exception {
        // limitline 1 splits the two passing details into one workbook each; 103 again fails on
        // currency.
        List<DynamicObject> logs = export(72L, "test-xlsx");
        assertEquals(2, logs.size());
        List<String> accounts = new java.util.ArrayList<>();
        for (DynamicObject log : logs) {
            String url = log.getString("bankofferurl");
            // #bankcgsettingnum# takes the bank setting's type_code 308.
            assertTrue(java.net.URLDecoder.decode(url, StandardCharsets.UTF_8).endsWith("/308报盘.xlsx"), url);
            try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(Files.read(url)))) {
                Sheet sheet = book.getSheetAt(0);
                // Row 0 is the title row: the totalnum field at column A counts this file's single
                // row, and the fixed text 工资报盘 sits at column C. Row 1 holds the field names and
                // row 2 the one detail.
                assertEquals("总笔数：1", sheet.getRow(0).getCell(0).getStringCellValue());
                assertEquals("工资报盘", sheet.getRow(0).getCell(2).getStringCellValue());
                assertEquals("账号", sheet.getRow(1).getCell(1).getStringCellValue());
                assertEquals("工资", sheet.getRow(2).getCell(3).getStringCellValue());
                accounts.add(sheet.getRow(2).getCell(1).getStringCellValue() + " " + sheet.getRow(2).getCell(2).getStringCellValue());
            }
        }
        // Log order is not fixed, so the account and amount pairs are sorted before comparing. The
        // Excel account is expected without zero padding.
        Collections.sort(accounts);
        assertEquals(Arrays.asList("6225001 1,234.50", "6225002 2,000.00"), accounts);
    }
}
