/*
 * Tests the bank offer template edit form, running each case as a fresh FormRunner script with
 * user 7, one seeded currency and a list of UI steps. The cases cover the defaults of a new
 * template and layout changes driven by country, file type and limit fields. They also cover tips
 * and cancelled saves for invalid input, the dialogs for custom separators, header content, field
 * values and previews, and their callbacks. Saving stores placeholder labels as #code# field codes
 * while the form keeps showing the labels. Assertions read the view's model, the journal of UI
 * actions and the DataStore.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class BankOfferTplEditTest {
    /**
     * %s receives the JSON array of steps, so callers must pass valid JSON, with [] for no steps.
     */
    private static final String DATA = """
        {"user": 7, "form": "hsas_bankoffertpl", "data": {"bd_currency": [{"id": 1, "name": "人民币"}]}, "steps": %s}
        """;

    /**
     * Formats the steps into DATA, parses the result and runs it in a new runner.
     */
    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    /**
     * Payload of the most recent show entry, the last dialog or form opened.
     */
    private static JSONObject lastShown(FormRunner runner) {
        return runner.journal().last("show").getJSONObject("show");
    }

    @Test
    void newTemplateGetsTheDefaultDetailRowsFileNameAndPlaceholderLabels() {
        FormRunner runner = run("[]");
        IDataModel model = runner.view().getModel();
        // A new template gets three detail rows, the third selecting payamount, and a default file
        // name built from placeholders.
        assertEquals(3, model.getEntryRowCount("detailent"));
        assertEquals("payamount", model.getValue("fieldselect", 2));
        assertEquals("{付款银行.银行类别.名称}薪资报盘表{引出报盘日期}", model.getValue("filename"));
        // Placeholder labels such as filetotalnum show their placeholder text.
        assertTrue(runner.journal().toString().contains("\"control\":\"filetotalnum\",\"text\":\"{总笔数}\""));
        // Filling in these defaults must not mark the model as changed.
        assertFalse(model.getDataChanged());
    }

    @Test
    void layoutFollowsCountryFileTypeAndLimitChoices() {
        FormRunner runner = run("[{\"set\": \"countrytype\", \"value\": \"1\"}, {\"set\": \"currencyid\", \"value\": 1},"
            + " {\"set\": \"limitcontent\", \"value\": \"3\"}, {\"set\": \"filetype\", \"value\": \"1\"}]");
        String journal = runner.journal().toString();
        // Country type 1 hides countryid, and the limit caption includes the chosen currency's
        // name.
        assertTrue(journal.contains("\"value\":false,\"keys\":[\"countryid\"]"));
        assertTrue(journal.contains("\"caption\":\"单个文件金额上限(人民币)\""));
        // File type 1 hides the separator and text header controls together.
        assertTrue(journal.contains("\"value\":false,\"keys\":[\"separatewayap\",\"textheadcontentap\"]"));
        // Limit content 3 sets limitamount to zero.
        assertEquals(java.math.BigDecimal.ZERO, runner.view().getModel().getValue("limitamount"));
    }

    @Test
    void anAmountLimitWithoutAnAmountIsNotSaved() {
        // Limit content 3 with the amount left at zero fails the range check on save, so the save
        // is reported as cancelled.
        FormRunner runner = run("[{\"set\": \"limitcontent\", \"value\": \"3\"}, {\"operate\": \"save\"}]");
        assertTrue(runner.journal().of("tip").toString().contains("单个金额上限应在1-9999999999999.9999999999之间。"));
        assertEquals(true, runner.journal().last("operation").getBoolean("cancelled"));
    }

    @Test
    void separatorChoiceSetsTheCharacterOrAsksForACustomOne() {
        // Option 1 sets a comma directly, with no dialog.
        FormRunner runner = run("[{\"set\": \"separatedropdown\", \"value\": \"1\"}]");
        assertEquals(",", runner.view().getModel().getValue("separator"));

        // Option 5 opens the custom separator dialog; its callback with isOk true and a character
        // stores that character.
        runner = run("[{\"set\": \"separatedropdown\", \"value\": \"5\"},"
            + " {\"closed\": \"hsas_bankoffertplseparate\", \"data\": {\"isOk\": true, \"separate\": \"#\"}}]");
        assertEquals("hsas_bankoffertplseparate", lastShown(runner).getString("formId"));
        IDataModel model = runner.view().getModel();
        assertEquals("#", model.getValue("separator"));
        assertEquals("5", model.getValue("separateways"));
        // The dropdown item is relabelled in the form value=#, with the custom character after the
        // dropdown's value.
        assertTrue(runner.journal().last("controlMetadata").toString().contains(model.getValue("separatedropdown") + "=#"));
    }

    @Test
    void fixWayWithoutFieldLengthIsResetWithATip() {
        // Setting fixway on row 0 while its field length is empty shows a tip and clears fixway
        // back to null.
        FormRunner runner = run("[{\"set\": \"fixway\", \"value\": \"1\", \"row\": 0}]");
        assertEquals("请先输入字段长度。", runner.journal().last("tip").getString("text"));
        assertNull(runner.view().getModel().getValue("fixway", 0));
    }

    @Test
    void excelHeaderKeepsAtLeastOneRow() {
        // Deleting the only Excel header row is refused: one row stays, numbered 1, and a tip
        // explains.
        FormRunner runner = run("[{\"set\": \"filetype\", \"value\": \"1\"}, {\"set\": \"isshowhead\", \"value\": true},"
            + " {\"operate\": \"deleteentry\"}]");
        IDataModel model = runner.view().getModel();
        assertEquals(1, model.getEntryRowCount("exceltitleent"));
        assertEquals(1, model.getValue("headrow", 0));
        assertEquals("请至少保留一行表头信息。", runner.journal().last("tip").getString("text"));
    }

    @Test
    void placeholderLabelsAppendToTheFileNameAndTheTextHeader() {
        // The trailing space typed in the file name is gone once a label is appended to it.
        FormRunner runner = run("[{\"set\": \"filename\", \"value\": \"工资 \"}, {\"click\": \"filetotalnum\"},"
            + " {\"click\": \"headexportdate\"}, {\"click\": \"headtotalamount\"}]");
        assertEquals("工资{总笔数}", runner.view().getModel().getValue("filename"));
        // Text header clicks accumulate in click order: export date, then total amount.
        assertEquals("{引出报盘日期}{总金额}", runner.journal().last("text").getString("text"));
    }

    @Test
    void headerContentAndDetailValueDialogsAndTheirCallbacks() {
        // The first header content click opens the dialog; after row 0 is marked empty, the second
        // click only gives a tip, and the field value dialog's callback fills row 0.
        FormRunner runner = run("[{\"set\": \"filetype\", \"value\": \"1\"}, {\"set\": \"isshowhead\", \"value\": true},"
            + " {\"click\": \"headcontent\"}, {\"set\": \"isempty\", \"value\": true, \"row\": 0}, {\"click\": \"headcontent\"},"
            + " {\"click\": \"fieldvalue\"}, {\"closed\": \"hsas_bankofferdselectcon\", \"data\": {\"payamount\": \"收款金额\"}}]");
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals("hsas_bankofferheadcontent", shown.get(0).getJSONObject("show").getString("formId"));
        // headContentRow is 1 for edited row index 0, a 1-based row number.
        assertEquals(1, shown.get(0).getJSONObject("show").getJSONObject("params").getIntValue("headContentRow"));
        assertEquals("表头内容为空。", runner.journal().last("tip").getString("text"));
        // The second shown form is the field dialog, which shows the second header click opened
        // nothing.
        assertEquals("hsas_bankofferdselectcon", shown.get(1).getJSONObject("show").getString("formId"));
        IDataModel model = runner.view().getModel();
        assertEquals("payamount", model.getValue("fieldselect", 0));
        assertEquals("收款金额", model.getValue("fieldvalue", 0));
        // Picking payamount in the field dialog also turns on the thousand separator.
        assertEquals(Boolean.TRUE, model.getValue("isshowthousandth", 0));
    }

    @Test
    void theHeaderContentDialogsRowsFillTheHeaderRow() {
        // The header content dialog returns rows of headcontententity; a row with headtype 2
        // supplies the header row's text.
        FormRunner runner = run("[{\"set\": \"filetype\", \"value\": \"1\"}, {\"set\": \"isshowhead\", \"value\": true},"
            + " {\"click\": \"headcontent\"}, {\"closed\": \"headcontent\", \"data\": {\"headcontententity\": [{\"headtype\": \"2\","
            + " \"subheadcontent\": \"部门\"}]}}]");
        assertEquals("部门", runner.view().getModel().getValue("headcontent", 0));
    }

    @Test
    void previewsOpenWithTheHeaderTextAndTheWidestColumn() {
        // Text preview, Excel preview and demo view each open one form, in that order.
        FormRunner runner = run("[{\"click\": \"headtotalnum\"}, {\"click\": \"txtpreview\"}, {\"operate\": \"excelpreview\"},"
            + " {\"operate\": \"viewdemo\"}]");
        List<JSONObject> shown = runner.journal().of("show");
        // The text preview receives the header text built from the clicked label.
        assertEquals("{总笔数}", shown.get(0).getJSONObject("show").getJSONObject("params").getString("textcontent"));
        // The Excel preview receives maxCol as a string, 1 for this template.
        assertEquals("1", shown.get(1).getJSONObject("show").getJSONObject("params").getString("maxCol"));
        assertEquals("hsas_bankofferviewdemo", shown.get(2).getJSONObject("show").getString("formId"));
    }

    @Test
    void saveChecksTheTemplateThenStoresPlaceholdersAsFieldCodes() {
        // The first save, with an unclosed brace in the file name, warns about the bracket and
        // errors on forbidden characters; the file name is then corrected and a header placeholder
        // added before saving again.
        FormRunner runner = run("[{\"set\": \"filename\", \"value\": \"{引出报盘日期*\"}, {\"operate\": \"save\"},"
            + " {\"set\": \"filename\", \"value\": \"报盘{引出报盘日期}\"}, {\"set\": \"isshowhead\", \"value\": true},"
            + " {\"click\": \"headtotalnum\"}, {\"operate\": \"save\"}]");
        assertEquals("文件名：检测到括号不完整，可能导致参数识别失败。", runner.journal().of("tip").get(0).getString("text"));
        assertTrue(runner.journal().last("error").getString("text").startsWith("文件名不能包含下列字符"));
        List<DynamicObject> saved = DataStore.get().find("hsas_bankoffertpl", new QFilter[0]);
        // Exactly one stored template shows the first save stored nothing.
        assertEquals(1, saved.size());
        // Stored values replace placeholder labels with #code# markers, while the model keeps the
        // labels and stays unchanged.
        assertEquals("报盘#exportdate#", saved.get(0).getString("filename"));
        assertEquals("#totalnum#", saved.get(0).getString("txthead"));
        assertEquals("报盘{引出报盘日期}", runner.view().getModel().getValue("filename"));
        assertFalse(runner.view().getModel().getDataChanged());
    }

    @Test
    void aDetailRowIsAddedAndSavedWithTheTemplate() {
        // adddetailentry appends a fourth row, index 3, which is saved with the template.
        run("[{\"operate\": \"adddetailentry\"}, {\"set\": \"fieldname\", \"value\": \"备注\", \"row\": 3}, {\"operate\": \"save\"}]");
        List<DynamicObject> saved = DataStore.get().find("hsas_bankoffertpl", new QFilter[0]);
        assertEquals("备注", saved.get(0).getDynamicObjectCollection("detailent").get(3).getString("fieldname"));
    }

    @Test
    void movingAnExcelHeaderRowUpRenumbersTheHeaderRows() {
        // Adds a second header row, marks it empty and moves it up.
        FormRunner runner = run("[{\"set\": \"filetype\", \"value\": \"1\"}, {\"set\": \"isshowhead\", \"value\": true},"
            + " {\"operate\": \"newentry\"}, {\"set\": \"isempty\", \"value\": true, \"row\": 1}, {\"operate\": \"moveexceltitleentryup\"}]");
        IDataModel model = runner.view().getModel();
        // The empty flag moves with the row to index 0, while headrow numbers are rewritten by
        // position as 1 and 2.
        assertEquals(Boolean.TRUE, model.getValue("isempty", 0));
        assertEquals(1, model.getValue("headrow", 0));
        assertEquals(2, model.getValue("headrow", 1));
    }
}
