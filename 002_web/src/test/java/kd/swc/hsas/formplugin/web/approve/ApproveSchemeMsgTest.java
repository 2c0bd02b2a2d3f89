/*
 * Covers the messages raised when a report display scheme used by approval bill templates changes,
 * both as a list and through the modify page that opens that list. The shared scenario is a format
 * template into which each test puts the form to open and its steps. The tests check four things:
 * the list columns and the view-detail button for each modify type; that ignoring needs a
 * selection and a confirmation before messages are marked solved; that dealing is refused without
 * the modify permission; and that the modify page reopens the list while unsolved messages remain
 * and closes once none are left.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class ApproveSchemeMsgTest {
    /**
     * Format template with two placeholders, first the form and then the steps. User 1 holds two
     * permission items, both for org 100 only. Scheme 31 is a copy of 30 used by entries A and B
     * of template 21. The three unsolved messages split as types 1 and 2 on template 21 and type 1
     * on template 22 under org 200.
     */
    private static final String DATA = """
        {"user": 1, "form": "%s", "data": {
          "perm_userperm": [{"user": 1, "entity": "hsas_approvebilltpl", "permitem": "47150e89000000ac", "org": 100},
            {"user": 1, "entity": "hsas_approvebilltpl", "permitem": "4715a0df000000ac", "org": 100}],
          "hsas_salaryrptdisplayschm": [{"id": 31, "name": "明细副本", "sourceid": 30}],
          "hsas_approvebilltpl": [{"id": 21, "createorg": 100, "schemeentryentity": [
              {"schemename": "A", "referreport": "1", "reportscheme": 31},
              {"schemename": "B", "referreport": "1", "reportscheme": 31}]},
            {"id": 22, "createorg": 200}],
          "hsas_approveschememsg": [{"id": 1, "issolved": false, "modifytype": "1", "reportscheme": 31, "approvebilltpl": 21},
            {"id": 2, "issolved": false, "modifytype": "2", "reportscheme": 31, "approvebilltpl": 21},
            {"id": 3, "issolved": false, "modifytype": "1", "reportscheme": 31, "approvebilltpl": 22}]},
         "steps": %s}
        """;

    /**
     * The steps are inserted into the JSON as they are, so they must be the text of a JSON array.
     */
    private static FormRunner run(String form, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, form, steps)));
    }

    @Test
    void messageListNamesTheReportAndTheTemplateViewsAndHidesViewDetailForModifyType2() {
        FormRunner runner = run("hsas_approveschememsg", "[{\"click\": \"billlistap\", \"field\": \"id\", \"row\": 0},"
            + " {\"operate\": \"viewdetail\"}]");
        JSONArray rows = runner.journal().of("list").get(0).getJSONArray("rows");
        // The report name follows from the entry's report type 1. The scheme names join every
        // template 21 entry that uses scheme 31, separated by a full-width comma.
        assertEquals("薪资明细表", rows.getJSONObject(0).getString("reportname"));
        assertEquals("A，B", rows.getJSONObject(0).getString("schemename"));
        assertTrue(rows.getJSONObject(0).getJSONArray("viewdetail").getJSONObject(0).getBooleanValue("visible"));
        // Message 2 has modify type 2, so its view-detail button is hidden.
        assertFalse(rows.getJSONObject(1).getJSONArray("viewdetail").getJSONObject(0).getBooleanValue("visible"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_salaryrptdisplayschm", shown.getString("formId"));
        // View detail opens the source scheme 30, not the copy 31 that the message refers to.
        assertEquals(30L, shown.getLongValue("pkId"));
    }

    @Test
    void ignoreNeedsASelectionThenMarksTheSelectedMessagesSolvedAfterConfirming() {
        FormRunner runner = run("hsas_approveschememodify", "[{\"open\": \"hsas_approveschememsg\"}, {\"back\": true},"
            + " {\"operate\": \"ignoremodify\"}, {\"open\": \"hsas_approveschememsg\"}, {\"select\": [1]}, {\"back\": true},"
            + " {\"operate\": \"ignoremodify\"}, {\"answer\": \"Yes\"}]");
        JSONObject shown = runner.journal().of("show").get(0).getJSONObject("show");
        // The list opened on load shows only unsolved messages of templates created in the
        // permitted org 100, which leaves message 3 out.
        assertEquals("[(approvebilltpl.createorg in [100]), (issolved = false)]", shown.getString("filters"));
        // The first ignore runs with nothing selected and only produces a tip.
        assertEquals("请选择要执行的数据。", runner.journal().of("tip").get(0).getString("text"));
        assertTrue(DataStore.get().load("hsas_approveschememsg", 1).getBoolean("issolved"));
        // The list's display column for the report name is not written back when the message is
        // saved.
        assertFalse(FormRunner.plain(DataStore.get().load("hsas_approveschememsg", 1)).toString().contains("reportname"));
        assertFalse(DataStore.get().load("hsas_approveschememsg", 2).getBoolean("issolved"));
        // Ignoring leaves the modify page open.
        assertFalse(runner.view().isClosed());
    }

    @Test
    void withoutTheModifyPermissionDealIsRefused() {
        String data = String.format(DATA, "hsas_approveschememodify", "[{\"operate\": \"dealmodify\"}]")
            .replace("\"4715a0df000000ac\"", "\"other\"");
        FormRunner runner = new FormRunner().run(JSON.parseObject(data));
        assertEquals("无“薪资审批单模板”的“修改”权限，请联系管理员。", runner.journal().last("error").getString("text"));
        // Only the list shown on load exists; the deal page is never opened.
        assertEquals(1, runner.journal().of("show").size());
    }

    @Test
    void afterDealingTheListIsShownAgainWhileMessagesRemainElseThePageCloses() {
        FormRunner runner = run("hsas_approveschememodify", "[{\"open\": \"hsas_approveschememsg\"}, {\"select\": [1]}, {\"back\": true},"
            + " {\"operate\": \"dealmodify\"}, {\"closed\": \"hsas_approveschememodify\", \"data\": {\"dealmodify\": \"true\"}}]");
        // Three shows follow: the list, the deal page, and the list again after the deal page
        // closes, since messages 1 and 2 are still unsolved.
        assertEquals("hsas_approvedealscheme", runner.journal().of("show").get(1).getJSONObject("show").getString("formId"));
        assertEquals(3, runner.journal().of("show").size());
        kd.bos.dataentity.entity.DynamicObject msg = DataStore.get().load("hsas_approveschememsg", 1);
        // Marking both org-100 messages solved leaves only message 3, which the filter excludes,
        // so the next close event finds nothing left and closes the page.
        for (long id = 1; id <= 2; id++) {
            msg = DataStore.get().load("hsas_approveschememsg", id);
            msg.set("issolved", true);
            DataStore.get().save(msg);
        }
        runner.step(JSON.parseObject("{\"closed\": \"hsas_approveschememodify\", \"data\": {\"dealmodify\": \"true\"}}"));
        assertTrue(runner.view().isClosed());
    }
}
