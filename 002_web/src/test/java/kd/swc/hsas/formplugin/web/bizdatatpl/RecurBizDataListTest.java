/*
 * Tests the recurring business data list: updating end dates, checking duplicates on audit, and
 * filtering by month with reject. DATA takes the record rows and then the steps. The permission
 * row is on org 0 and the one salary file is in org 100. Records 21 and 22 split 2026 for file 1
 * and item 11. Record 23 is item 12 from March, and record 24 is the only one whose auditstatus is
 * "A".
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.bos.runner.Values;

class RecurBizDataListTest {
    private static final String DATA = """
        {"user": 1, "form": "hsas_recurbizdata", "data": {
          "perm_userperm": [{"user": 1, "entity": "hsas_recurbizdata", "permitem": "47150e89000000ac", "org": 0}],
          "hsas_salaryfile": [{"id": 1, "name": "张三", "org": 100}],
          "hsbs_bizitem": [{"id": 11, "name": "补贴"}, {"id": 12, "name": "扣款"}],
          "hsas_recurbizdata": %s},
         "steps": %s}
        """;
    private static final String RECORDS = """
        [{"id": 21, "salaryfile": 1, "bizitem": 11, "bsed": "2026-01-01", "bsled": "2026-06-30", "auditstatus": "C"},
         {"id": 22, "salaryfile": 1, "bizitem": 11, "bsed": "2026-07-01", "bsled": "2026-12-31", "auditstatus": "C"},
         {"id": 23, "salaryfile": 1, "bizitem": 12, "bsed": "2026-03-01", "bsled": "2026-12-31", "auditstatus": "C"},
         {"id": 24, "salaryfile": 1, "bizitem": 12, "bsed": "2025-01-01", "bsled": "2025-12-31", "auditstatus": "A"}]
        """;

    private static FormRunner run(String records, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, records, steps)));
    }

    /**
     * Selecting 21 with 24 gives a tip because 24 is not "C". For 21 and 23 with a new end of
     * 2026-08-31, the confirm reports 1 of 2 rows updatable. Only 23 changes. Moving 21 to 08-31
     * would run past 22's start on 07-01, so 21 keeps 06-30.
     */
    @Test
    void updateEndDateKeepsAuditedRowsThatStayClearOfOtherPeriods() {
        FormRunner runner = run(RECORDS, "[{\"select\": [21, 24]}, {\"operate\": \"donothing_updatebsled\"},"
            + " {\"select\": [21, 23]}, {\"operate\": \"donothing_updatebsled\"},"
            + " {\"closed\": \"donothing_updatebsled\", \"data\": {\"operate\": \"ok\", \"updatebsled\": \"2026-08-31\"}},"
            + " {\"closed\": \"updateBsledConfirm\", \"data\": {\"operate\": \"ok\"}}]");
        assertEquals("仅支持对数据状态为”已审核“的数据进行更新，请重新选择。", runner.journal().last("tip").getString("text"));
        JSONObject confirm = runner.journal().last("show").getJSONObject("show");
        assertEquals("updateBsledConfirm", confirm.getJSONObject("params").getString("operate"));
        assertEquals(1, confirm.getJSONObject("params").getIntValue("updateCount"));
        assertEquals(2, confirm.getJSONObject("params").getIntValue("totalCount"));
        assertEquals("2026-08-31", Values.formatDate(DataStore.get().load("hsas_recurbizdata", 23L).getDate("bsled")));
        assertEquals("2026-06-30", Values.formatDate(DataStore.get().load("hsas_recurbizdata", 21L).getDate("bsled")));
    }

    /**
     * Rows 21 and 22 share file 1 and item 11, so the first audit is cancelled with the only tip.
     * Rows 21 and 23 differ in item, so the second audit is not cancelled. Submit, invoked
     * directly, leaves isImport set to "false" in the passed option.
     */
    @Test
    void auditStopsWhenOneFileAndItemIsChosenTwice() {
        FormRunner runner = run(RECORDS, "[{\"select\": [21, 22, 23]}, {\"operate\": \"audit\"}, {\"select\": [21, 23]},"
            + " {\"operate\": \"audit\"}]");
        assertEquals(List.of(true, false), runner.journal().of("operation").stream()
            .map(o -> o.getBooleanValue("cancelled")).toList());
        assertEquals(1, runner.journal().of("tip").size());
        OperateOption option = OperateOption.create();
        runner.view().invokeOperation("submit", option);
        assertEquals("false", option.getVariableValue("isImport"));
    }

    /**
     * Record 31 starts on the first of this month with no end. Record 32 ends the day before, so
     * the month search keeps only 31 in the second list load. Rejecting with a reason counts one
     * row, and 31 moves to "D".
     */
    @Test
    void monthOptionKeepsDataEffectiveThisMonthAndRejectRunsAsRecurring() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String records = String.format("""
            [{"id": 31, "salaryfile": 1, "bizitem": 11, "bsed": "%s", "auditstatus": "C", "datasource": "1", "usagecount": 0},
             {"id": 32, "salaryfile": 1, "bizitem": 12, "bsed": "%s", "bsled": "%s", "auditstatus": "C"}]
            """, first, first.minusMonths(2), first.minusDays(1));
        FormRunner runner = run(records, "[{\"search\": [[\"monthandyearoption\", \"=\", \"month\"]]},"
            + " {\"select\": [31, 32]}, {\"operate\": \"donothing_reject\"},"
            + " {\"closed\": \"donothing_reject\", \"data\": {\"operate\": \"ok\", \"opreason\": \"错\"}}]");
        assertEquals(List.of(31L), NonRecurBizDataListTest.ids(runner.journal().of("list").get(1)));
        assertEquals(1, runner.journal().last("show").getJSONObject("show").getJSONObject("params").getIntValue("rejectCount"));
        assertEquals("D", DataStore.get().load("hsas_recurbizdata", 31L).getString("auditstatus"));
    }
}
