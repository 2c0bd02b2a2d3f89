/*
 * Tests for the insurance data list. The view operation opens a picker over the value rows of the
 * selected data. The picker shows each row's item name and a value taken according to the row's
 * storage type, and an item-name search narrows those rows. A further operation opens the push log
 * list.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.FormRunner;

class InsuranceDataListTest {
    /**
     * Row 101 stores an amount and also carries a numvalue, so the storage type decides which
     * value is shown. Row 104 is flagged isnull, and data 2 has only row 103.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_insurancedata", "data": {
          "sitbs_insuranceitem": [{"id": 11, "name": "养老保险基数"}, {"id": 12, "name": "参保人数"}],
          "hsas_insurancedata": [{"id": 1, "name": "A"}, {"id": 2, "name": "B"}],
          "hsas_insurancedataview": [
            {"id": 101, "insurancedata": 1, "insuranceitem": 11, "storagetype": "amount", "amountvalue": 12000.50, "numvalue": 7},
            {"id": 102, "insurancedata": 1, "insuranceitem": 12, "storagetype": "number", "numvalue": 3.0000},
            {"id": 104, "insurancedata": 1, "insuranceitem": 12, "storagetype": "number", "numvalue": 5, "isnull": true},
            {"id": 103, "insurancedata": 2, "insuranceitem": 11, "storagetype": "amount", "amountvalue": 8000}]},
         "steps": %s}
        """;

    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, steps)));
    }

    @Test
    void viewDataOpensTheRowsOfTheSelectedDataWithItemNamesAndValues() {
        // The view operation shows the picker, and the open step plays it so that its list rows
        // reach the journal.
        FormRunner runner = run("[{\"select\": [1]}, {\"operate\": \"donothing_viewdata\"}, {\"open\": \"hsas_insurancedataf7\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_insurancedataf7", shown.getString("formId"));
        assertEquals("hsas_insurancedataview", shown.getString("billFormId"));
        assertEquals(1L, shown.getJSONObject("params").getLongValue("dataId"));

        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        assertEquals(3, rows.size());
        assertEquals("养老保险基数", rows.getJSONObject(0).getString("name"));
        // Row 101 has storage type amount, so the amount 12000.50 is shown with trailing zeros
        // dropped, and the numvalue 7 is ignored. Row 102's 3.0000 likewise becomes "3".
        assertEquals("12000.5", rows.getJSONObject(0).getString("value"));
        assertEquals("3", rows.getJSONObject(1).getString("value"));
        // Row 104 has a numvalue of 5 but is flagged isnull, so no value is shown.
        assertNull(rows.getJSONObject(2).get("value"));
    }

    @Test
    void searchNarrowsTheItemsThroughTheSitService() {
        FormRunner runner = run("[{\"select\": [1]}, {\"operate\": \"donothing_viewdata\"}, {\"open\": \"hsas_insurancedataf7\"},"
            + " {\"search\": [[\"name\", \"like\", \"%人数%\"]]}]");
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        // Only item 12's name matches the search, so both of its rows, 102 and 104, remain. The
        // matching item ids are kept in the page cache.
        assertEquals(2, rows.size());
        assertEquals(102L, rows.getJSONObject(0).getLongValue("id"));
        assertEquals(104L, rows.getJSONObject(1).getLongValue("id"));
        assertEquals("[12]", runner.view().getPageCache().get("searchItemIds"));
    }

    @Test
    void viewPushLogOpensTheHcsiLogListInANewTab() {
        // This operation needs no selection; the step plays it directly on the list.
        FormRunner runner = run("[{\"operate\": \"donothing_viewpushlog\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("bos_list", shown.getString("formId"));
        assertEquals("hcsi_insurpushlog", shown.getString("billFormId"));
        assertEquals("MainNewTabPage", shown.getString("showType"));
        assertEquals(Boolean.TRUE, shown.getJSONObject("params").getBoolean("isHsas"));
    }
}
