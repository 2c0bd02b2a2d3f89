/*
 * Opens the guide's data list, "hsas_importtaskguideview" over "hsas_temporarydata", beneath the
 * task list. It checks which intermediate rows and columns appear. A verifyRecordId restricts the
 * rows to that record's verify details. Each entry of template 7 adds a column named by an
 * item-type prefix plus the item id. Tab key and lock flag decide which toolbar buttons are shown
 * and enabled, and closing the list also closes its parent view. The task status is formatted into
 * the fixture per test.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormRunner;

class ImportTaskGuideViewBillListTest {
    /**
     * Only rows 41 and 42 have verify details under record 31, while row 43 has none. That
     * difference tells a filtered list from the full one. Row 41 alone carries item values.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_importtask", "data": {
          "hsas_importtask": [{"id": 1, "name": "迁移一", "taskstatus": "%s"}],
          "hsas_migrationtpl": [{"id": 7, "entryentity": [{"itemtype": "1", "itemid": 501, "itemname": "基本工资", "datatype": 1010},
             {"itemtype": "2", "itemid": 502, "itemname": "入职日期", "datatype": 1050},
             {"itemtype": "3", "itemid": 503, "itemname": "职级", "datatype": 1030}]}],
          "hsas_temporarydata": [
            {"id": 41, "importtask": 1, "empnumber": "E1", "empname": "张三", "verifyinfo": "ok", "itementry": [
              {"itemtype": "1", "itemid": 501, "datatype": 1010, "itemvalue": "8000.50"},
              {"itemtype": "2", "itemid": 502, "datatype": 1050, "itemvalue": "2020-01-02"},
              {"itemtype": "3", "itemid": 503, "datatype": 1030, "itemvalue": "A"}]},
            {"id": 42, "importtask": 1, "empnumber": "E2", "empname": "李四"},
            {"id": 43, "importtask": 1, "empnumber": "E3", "empname": "王五"}],
          "hsas_verifydetail": [{"id": 51, "verifyrecord": 31, "temporarydata": 41}, {"id": 52, "verifyrecord": 31, "temporarydata": 42}]}}
        """;

    /** The guide's data list of task 1 opened from the task list. */
    private static FormRunner open(String taskStatus, Map<String, Object> params) {
        // Task 1 and template 7 are always passed. The per-test params are added afterwards, so an
        // entry with the same key would replace them.
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA, taskStatus)));
        ListShowParameter p = new ListShowParameter();
        p.setFormId("hsas_importtaskguideview");
        p.setBillFormId("hsas_temporarydata");
        p.getCustomParams().putAll(Map.of("importTaskId", 1L, "migrationtplId", 7L));
        p.getCustomParams().putAll(params);
        runner.open(p, List.of(), runner.view());
        return runner;
    }

    @Test
    void theVerifyRecordsRowsShowWithOneColumnPerTemplateItem() {
        // Record 31 yields rows 41 and 42. After the seven fixed columns, itemtype "1" becomes
        // "sl501", "2" becomes "sp502" and "3" becomes "bs503".
        FormRunner runner = open("4", Map.of("verifyRecordId", "31", "writetasktype", "1"));
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("[\"id\",\"fseq\",\"datastatus\",\"caltaskname\",\"empnumber\",\"empname\",\"filenumber\",\"sl501\",\"sp502\",\"bs503\"]",
            JSON.toJSONString(first.keySet()));
        assertEquals("8000.50", first.get("sl501").toString());
        assertEquals("2020-01-02", first.get("sp502"));
        assertEquals("A", first.get("bs503"));
        // Row 42 has no item entries, so its dynamic column is null. The dynamic columns are not
        // added as properties of the stored entity type.
        assertNull(rows.getJSONObject(1).get("sl501"));
        assertNull(EntityMetadataCache.getDataEntityType("hsas_temporarydata").getProperty("sl501"));

        // After a refresh the verify filter no longer applies, and all three rows of task 1 show.
        runner.view().refresh();
        assertEquals(3, runner.journal().last("list").getJSONArray("rows").size());
    }

    @Test
    void aRecordWithoutDetailsShowsNoRowsAndOtherTasksKeepEveryColumn() {
        // Record 39 has no details, so the list is empty. The view still has 10 columns: 7 fixed
        // plus the 3 template items.
        FormRunner runner = open("4", Map.of("verifyRecordId", "39", "writetasktype", "2"));
        assertTrue(runner.journal().last("list").getJSONArray("rows").isEmpty());
        assertEquals(10, ((kd.bos.mvc.list.AbstractListView) runner.view()).columns().size());
    }

    @Test
    void theTabShowsItsButtonsAndALockedTaskDisablesThem() {
        // For tab "dealandcheck", the first visible event lists four data buttons and the second
        // lists three check buttons. The locked task then journals a disable.
        FormRunner runner = open("4", Map.of("tabKey", "dealandcheck", "isLocked", true));
        List<JSONObject> visible = runner.journal().of("visible");
        assertEquals("[\"import\",\"tbldel\",\"tblaudit\",\"tblwritein\"]", visible.get(0).getJSONArray("keys").toJSONString());
        assertEquals("[\"datapredeal\",\"check\",\"viewverifyreport\"]", visible.get(1).getJSONArray("keys").toJSONString());
        assertEquals(false, runner.journal().last("enable").getBoolean("value"));

        // With status "7" on tab "dataimport", the last visible event hides nine keys, and no
        // enable event is journaled.
        runner = open("7", Map.of("tabKey", "dataimport", "isLocked", true));
        assertEquals(false, runner.journal().last("visible").getBoolean("value"));
        assertEquals(9, runner.journal().last("visible").getJSONArray("keys").size());
        assertTrue(runner.journal().of("enable").isEmpty());
    }

    @Test
    void closingTheListClosesTheGuideToo() {
        // The list's parent is the view the list was opened from. Closing the list must close that
        // parent too.
        FormRunner runner = open("4", new HashMap<>());
        FormView parent = (FormView) runner.view().getParentView();
        runner.view().close();
        assertTrue(parent.isClosed());
    }
}
