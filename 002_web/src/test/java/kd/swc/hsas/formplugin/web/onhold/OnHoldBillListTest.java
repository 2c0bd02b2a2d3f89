/*
 * Tests for the on-hold bill list. They cover the rows a user may see, amount formatting by
 * currency sign and item precision, hyperlinks to the detail, task and file, release with its
 * permission check and confirmation, upload and download of attachments, and the permission for
 * stopping pay. The first script argument supplies one extra permission item for user 7; the tests
 * that need release pass a specific item there.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class OnHoldBillListTest {
    /**
     * User 7's permission on hsas_onholdbill is tied to org 1, so bill 3 in org 2 should not be
     * listed. Salary item 50 has a precision of 3 and item 51 has none. Bill 1 has status "3" and
     * bill 2 has status "1".
     */
    private static final String SCRIPT = """
        {"user": 7, "form": "hsas_onholdlistnew", "data": {
          "perm_userperm": [{"user": 7, "entity": "hsas_onholdbill", "permitem": "47150e89000000ac", "org": 1},
            {"user": 7, "entity": "hsas_onholdlistnew", "permitem": "1BBRZ331JVCW"},
            {"user": 7, "entity": "hsas_onholdlistnew", "permitem": "1Z3XAIKM8D4X"},
            {"user": 7, "entity": "hsas_onholdlistnew", "permitem": "%s"}],
          "bd_currency": [{"id": 1, "sign": "¥"}],
          "hsbs_dataprecision": [{"id": 3, "scale": 3}],
          "hsbs_salaryitem": [{"id": 50, "dataprecision": 3}, {"id": 51}],
          "hsas_person": [{"id": 60, "number": "P060", "name": "张三"}],
          "hsas_employee": [{"id": 61, "person": 60}],
          "hsas_salaryfile": [{"id": 70, "number": "F070"}],
          "hsas_calpayrolltask": [{"id": 80, "number": "T080", "name": "11月核算"}],
          "hsas_onholdbill": [
            {"id": 1, "org": 1, "person": 61, "salaryfile": 70, "caltask": 80, "calcurrency": 1, "payoutitem": 50,
             "status": "3", "calamount": 12.5, "releasecalamount": 12.5},
            {"id": 2, "org": 1, "person": 61, "calcurrency": 1, "payoutitem": 51, "status": "1", "calamount": 8, "releasecalamount": 8},
            {"id": 3, "org": 2, "person": 61, "calcurrency": 1, "payoutitem": 51, "status": "1", "calamount": 9}]},
         "steps": %s}
        """;

    /**
     * The first argument fills the last permission row, and the second fills the steps.
     */
    private static FormRunner run(String permItem, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, permItem, steps)));
    }

    @Test
    void listShowsThePermittedOrgsBillsWithSignAndScaleAndReleaseAmountsOnlyWhenReleased() {
        FormRunner runner = run("", "[{\"filterf7\": \"company.name\"}]");
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        // Only the two org-1 bills are listed.
        assertEquals(2, rows.size());
        // Bill 1's item 50 has precision scale 3, so 12.5 is shown as ¥12.500. Bill 2's item 51
        // has no precision and shows two decimals.
        assertEquals("¥12.500", rows.getJSONObject(0).getString("calamount"));
        assertEquals("¥12.500", rows.getJSONObject(0).getString("releasecalamount"));
        assertEquals("¥8.00", rows.getJSONObject(1).getString("calamount"));
        // Bill 2 still has status "1", so its release amount is blank even though the fixture
        // gives it one.
        assertEquals("", rows.getJSONObject(1).getString("releasecalamount"));
        assertEquals("P060", rows.getJSONObject(0).getString("person_person_number"));
        assertEquals("[\"(orgtype.adminorgtypestd.number = 1020_S)\"]",
            runner.journal().last("f7").getJSONArray("filters").toJSONString());
        assertEquals("[\"(orgtype.adminorgtypestd.number = 1020_S)\"]",
            runner.journal().last("filtercolumn").getJSONArray("filters").toJSONString());
    }

    @Test
    void hyperlinksOpenTheDetailTheTaskAndTheFile() {
        // All three clicks target row 0, bill 1, so the detail, task and file all come from that
        // bill.
        FormRunner runner = run("", "[{\"click\": \"billlistap\", \"field\": \"person_person_number\", \"row\": 0},"
            + " {\"click\": \"billlistap\", \"field\": \"caltask_number\", \"row\": 0},"
            + " {\"click\": \"billlistap\", \"field\": \"salaryfile_number\", \"row\": 0}]");
        List<JSONObject> shown = runner.journal().of("show");
        JSONObject detail = shown.get(0).getJSONObject("show");
        assertEquals("hsas_onholddetail", detail.getString("formId"));
        assertEquals(1L, detail.getJSONObject("params").getLongValue("onHoldId"));
        // The person id passed is the employee id 61 stored on the bill, not the person id 60.
        assertEquals(61L, detail.getJSONObject("params").getLongValue("personid"));
        assertEquals(80L, shown.get(1).getJSONObject("show").getJSONObject("params").getLongValue("payrolltaskdataid"));
        assertEquals(70L, shown.get(2).getJSONObject("show").getLongValue("pkId"));
    }

    @Test
    void releaseNeedsThePermissionThenAConfirmation() {
        FormRunner denied = run("", "[{\"select\": [1]}, {\"item\": \"tblrelease\"}]");
        assertTrue(denied.journal().last("error").getString("text").contains("解薪"));
        // The refused release still writes one log row.
        assertEquals(1, DataStore.get().find("bos_log").size());

        FormRunner runner = run("0ZCQINOEA/CJ", "[{\"select\": [2]}, {\"item\": \"tblrelease\"}, {\"answer\": \"Yes\"}]");
        assertEquals("donothing_release", runner.journal().last("confirm").getString("callback"));
        assertEquals("解薪成功", runner.journal().last("success").getString("text"));
        assertEquals("3", DataStore.get().load("hsas_onholdbill", 2).getString("status"));
        // compareTo ignores scale, so the stored amount matches 8 however many decimals it keeps.
        assertEquals(0, new BigDecimal("8").compareTo(DataStore.get().load("hsas_onholdbill", 2).getBigDecimal("releasecalamount")));

        // Bill 1 is already released, so it fails while bill 2 succeeds, and the result form
        // reports the counts.
        FormRunner mixed = run("0ZCQINOEA/CJ", "[{\"select\": [1, 2]}, {\"item\": \"tblrelease\"}, {\"answer\": \"Yes\"}]");
        JSONObject result = mixed.journal().last("show").getJSONObject("show").getJSONObject("params");
        assertEquals("共选择2条记录，1条成功，1条失败。", result.getString("title"));
        assertTrue(result.getJSONArray("failList").getString(0).contains("只有缓发中的记录可以解薪或终止发放"));
    }

    @Test
    void uploadAttachesTheFileToTheSelectedBillAndDownloadOffersIt(@org.junit.jupiter.api.io.TempDir Path dir)
        throws Exception {
        Path file = Files.writeString(dir.resolve("证明.txt"), "proof");
        // The first download has two rows selected and is refused. After reselecting bill 1, the
        // upload attaches the file and the second download offers it. Backslashes are turned into
        // slashes because a backslash inside the JSON string would be read as an escape.
        FormRunner runner = run("", "[{\"select\": [1, 2]}, {\"item\": \"tbldownload\"}, {\"select\": [1]},"
            + " {\"upload\": \"toolbarap\", \"file\": \"" + file.toString().replace("\\", "/") + "\"},"
            + " {\"item\": \"tbldownload\"}]");
        assertEquals("请选择一条数据进行下载。", runner.journal().of("error").get(0).getString("text"));
        assertEquals("上传成功", runner.journal().last("success").getString("text"));
        String url = runner.journal().last("download").getString("url");
        // The download URL is read back through the runner's file store to compare the contents.
        assertEquals("proof", new String(kd.bos.runner.Files.read(url), java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    void stopPayNeedsItsPermission() {
        FormRunner runner = run("", "[{\"select\": [2]}, {\"item\": \"tblstoppay\"}]");
        assertEquals("无“停缓发管理列表”的“终止发放”权限，请联系管理员。", runner.journal().last("error").getString("text"));
    }
}
