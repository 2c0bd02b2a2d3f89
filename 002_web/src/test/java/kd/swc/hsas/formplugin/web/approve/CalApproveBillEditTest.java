/*
 * Tests the edit page of a salary approval bill built from calculation results, opened in edit
 * mode from a bill list page that carries an optional workflow message id. Before running, each
 * test can rewrite the bill status or any literal text of the shared data, and afterwards it
 * checks journal entries, stored rows and the view's status. The paths covered are: the overview
 * text and embedded detail page on open; save dropping records that may not be approved; submit
 * and unsubmit; switching templates; choosing detail tabs by a special rule matched through the
 * workflow sender; and the refusals for changed results and deleted tasks.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalApproveBillEditTest {
    /**
     * Bill 1 in status A holds calculation persons 501 to 503 of task 41, whose results carry item
     * 7 amounts of 1000, 2000 and 4000; person 504 is in the task but not on the bill. Template 21
     * sums item 7 and counts employee numbers for the overview, and has a special rule on admin
     * org 100 mapped to a second scheme. Row 23 is a non-current version based on 21 whose only
     * scheme refers to report type 3. Pay details 701 and 702 belong to person 501, and 703 to
     * person 502.
     */
    static final String DATA = """
        {"user": 1, "data": {
          "perm_admin": [{"user": 1}],
          "hrpi_personuserrel": [{"user": 3, "person": 801}],
          "hsas_approvespclrlquery": [{"id": 801, "adminorg": 100}],
          "t_wf_message": [{"fid": 9001, "fsender": "2", "fbizdataid": 7001}],
          "t_wf_msgreceiver": [{"fid": 1, "fsender": "3", "fbizdataid": 7001, "fcreatedate": "2026-01-01 00:00:00"}],
          "t_wf_participant": [{"fid": 1, "ftaskid": 7001, "ftype": "participant", "fuserid": 3, "fownerid": 0}],
          "bd_currency": [{"id": 1, "name": "CNY"}],
          "hsas_salaryrptdisplayschm": [{"id": 31, "name": "明细副本", "sourceid": 30}],
          "hsas_calrule": [{"id": 51, "totalsalary": 7}],
          "hsas_calpayrolltask": [{"id": 41, "calrulev": 51}],
          "hsas_calperson": [
            {"id": 501, "caltask": 41, "calresultid": 601, "empnumber": "E1", "name": "甲", "calstatus": "13", "personhrv": 801, "calmainid": 0},
            {"id": 502, "caltask": 41, "calresultid": 602, "empnumber": "E2", "name": "乙", "calstatus": "16", "personhrv": 802, "calmainid": 0},
            {"id": 503, "caltask": 41, "calresultid": 603, "empnumber": "E3", "name": "丙", "calstatus": "1", "personhrv": 803, "calmainid": 0},
            {"id": 504, "caltask": 41, "calresultid": 604, "empnumber": "E4", "name": "丁", "calstatus": "13", "personhrv": 804, "calmainid": 0}],
          "hsas_paydetail": [{"id": 701, "calpersonid": 501, "abandonedstatus": false},
            {"id": 702, "calpersonid": 501, "abandonedstatus": false}, {"id": 703, "calpersonid": 502, "abandonedstatus": false}],
          "hsas_caltable": [{"id": 601, "modifytime": "2026-02-01", "hsas_caltableentry": [{"salaryitem": 7, "calamountvalue": 1000}, {"salaryitem": 8, "calamountvalue": 5}]},
            {"id": 602, "hsas_caltableentry": [{"salaryitem": 7, "calamountvalue": 2000}]},
            {"id": 603, "hsas_caltableentry": [{"salaryitem": 7, "calamountvalue": 4000}]},
            {"id": 604, "hsas_caltableentry": [{"salaryitem": 7, "calamountvalue": 8000}]}],
          "hsas_approvebilltpl": [{"id": 21, "createorg": 100, "status": "C", "enable": "1", "datastatus": "1",
              "schemeentryentity": [{"schemename": "明细", "referreport": "1", "reportscheme": 31, "sumtype": "1"},
                {"schemename": "特殊", "referreport": "2", "reportscheme": 31}],
              "overviewentryentity": [{"isenable": true, "datasource": "2", "selectfield": "item_7", "fieldtype": "amount",
                "valuetype": "2", "displayname": "应发"}, {"isenable": true, "datasource": "1", "fieldvalue": "工号", "displayname": "人数"}],
              "specialentryentity": [{"condition": "{\\"filterRow\\": [{\\"fieldName\\": \\"adminorg\\", \\"compareType\\": \\"=\\", \\"value\\": 100}]}",
                "approvespecialruleentity": [{"apvspecialschename": "特殊"}]}],
              "defaultruleentity": [{"defaultschemename": "明细"}]},
            {"id": 23, "boid": 21, "datastatus": "1", "iscurrentversion": false,
              "schemeentryentity": [{"schemename": "发放", "referreport": "3"}]}],
          "hsas_approvebill": [{"id": 1, "billno": "B001", "billname": "一月", "org": 100, "billstatus": "A", "modifytime": "2026-01-01",
            "approvebilltpl": 21, "approvebilltplv": 21, "caltasks": [41],
            "calentryentity": [{"calpersonid": 501, "caltableid": 601}, {"calpersonid": 502, "caltableid": 602},
              {"calpersonid": 503, "caltableid": 603}]}]}}
        """;

    /** The bill opened from a list page (its parent, carrying the workflow message id), then the steps. */
    static FormRunner open(String msgId, String steps) {
        // Defaults to status A with no data edits.
        return open(msgId, steps, "A");
    }

    /** The bill in that status, opened from a list page (its parent, carrying the workflow message id). */
    static FormRunner open(String msgId, String steps, String billStatus, String... dataEdits) {
        // Edits are plain text replacements on the JSON before parsing, so each search text must
        // appear verbatim in the data.
        String data = DATA.replace("\"billstatus\": \"A\"", "\"billstatus\": \"" + billStatus + "\"");
        // Edits come as search and replacement pairs; a trailing unpaired element is ignored
        // because the loop needs i + 1 within bounds.
        for (int i = 0; i + 1 < dataEdits.length; i += 2) {
            data = data.replace(dataEdits[i], dataEdits[i + 1]);
        }
        FormRunner runner = new FormRunner().run(JSON.parseObject(data));
        Map<String, Object> params = new HashMap<>();
        params.put("msgId", msgId);
        // The list page is opened first with the message id as a parameter, and the bill reaches
        // that id through this parent. The bill is then opened in edit mode with its parent page
        // id set and the list passed as parent.
        kd.bos.mvc.form.FormView list = runner.open("hsas_approvebilllist", Collections.emptyList(), params);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hsas_approvebill");
        p.setPkId(1L);
        p.setStatus(OperationStatus.EDIT);
        p.setParentPageId(list.getPageId());
        runner.open(p, Collections.emptyList(), list);
        JSONArray all = JSON.parseArray(steps);
        for (int i = 0; i < all.size(); i++) {
            runner.step(all.getJSONObject(i));
        }
        return runner;
    }

    @Test
    void openingShowsTheOverviewFromTheResultsAndEmbedsTheDetailPage() {
        FormRunner runner = open(null, "[]");
        // Item 7 summed over the bill's three entries gives 1000 + 2000 + 4000 = 7000, and the
        // count entry counts those 3 employees.
        assertEquals("应发：7000；人数：3", runner.journal().last("text").getString("text"));
        // The QR code carries the bill number.
        assertEquals("B001", runner.journal().last("qrcode").getString("url"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calapprovebilldetail", shown.getString("formId"));
        assertEquals("flexpanelap", shown.getString("targetKey"));
    }

    @Test
    void saveKeepsOnlyRecordsThatMayBeApprovedAndUnsubmitNeedsASubmittedBill() {
        // Unsubmit is tried while the bill is still in status A and must fail before save runs.
        FormRunner runner = open(null, "[{\"open\": \"hsas_calapprovebilldetail\"}, {\"back\": true},"
            + " {\"operate\": \"unsubmit\"}, {\"operate\": \"save\"}]");
        assertEquals("单据状态必须是已提交才能撤销。", runner.journal().of("error").get(0).getString("text"));
        JSONArray entries = (JSONArray) FormRunner.plain(DataStore.get().load("hsas_approvebill", 1)
            .getDynamicObjectCollection("calentryentity"));
        // Person 503 has calculation status 1, which the save rejects, so only 501 and 502 stay;
        // person 501, at status 13, is moved to status 15.
        assertEquals(2, entries.size());
        assertEquals(502L, entries.getJSONObject(1).getLongValue("calpersonid"));
        assertEquals("15", DataStore.get().load("hsas_calperson", 501).getString("calstatus"));
        // Finds the operation-result dialog among all shows by its operateName parameter. It may
        // be absent, which is why the next assertion guards against null.
        JSONObject result = runner.journal().of("show").stream().filter(s -> s.getJSONObject("show").getJSONObject("params") != null
            && "操作结果".equals(s.getJSONObject("show").getJSONObject("params").getString("operateName"))).findFirst().orElse(null);
        assertTrue(result != null && result.toString().contains("丙(E3)的核算记录已被剔除。"), runner.journal().of("show").toString());
        assertTrue(result.toString().contains("共3条核算记录，2条保存成功"), result.toString());
        // After save the overview is recomputed over the two kept entries: 1000 + 2000 = 3000,
        // with a count of 2.
        assertEquals("应发：3000；人数：2", runner.journal().last("text").getString("text"));
        // The ids of dropped records are kept in the page's app cache under saveFailList and must
        // be removed when the view closes.
        IAppCache appCache = AppCache.get(runner.view().getPageId());
        assertEquals("[\"503\"]", JSON.toJSONString(appCache.get("saveFailList", List.class)));
        runner.view().close();
        assertEquals(null, appCache.get("saveFailList", List.class));
    }

    @Test
    void unsubmittingASubmittedBillShowsTheResultAndTurnsTheBillToView() {
        // Status B is a submitted bill, so unsubmit succeeds, returns the stored bill to status A
        // and switches the page to view.
        FormRunner runner = open(null, "[{\"operate\": \"unsubmit\"}]", "B");
        assertEquals("撤销成功。", runner.journal().last("success").getString("text"));
        assertEquals("A", DataStore.get().load("hsas_approvebill", 1).getString("billstatus"));
        assertEquals(OperationStatus.VIEW, runner.view().getStatus());
    }

    @Test
    void changingTheTemplateTakesTheChosenTemplatesCurrentVersion() {
        // The first OK, with no template chosen, is refused; the second, after choosing template
        // 21, succeeds.
        FormRunner runner = open(null, "[{\"operate\": \"changetpl\"}, {\"answer\": \"Yes\"},"
            + " {\"open\": \"hsas_calviewapprovebill\"}, {\"operate\": \"donothing_ok\"},"
            + " {\"set\": \"approvebilltpl\", \"value\": 21}, {\"operate\": \"donothing_ok\"}, {\"back\": true}]");
        assertEquals("请选择薪资审批单模板。", runner.journal().last("error").getString("text"));
        assertEquals("模板切换成功", runner.journal().last("success").getString("text"));
        JSONObject returned = runner.journal().last("return").getJSONObject("data");
        // The dialog returns version row 23, whose base id is 21, and marks the change as applying
        // to all records.
        assertEquals(23L, returned.getLongValue("approveBillTplHisId"));
        assertTrue(returned.getBooleanValue("isAll"));
        // The switch is recorded against template 21.
        assertEquals(21L, DataStore.get().find("hsas_approvetplrecord").get(0).getDynamicObject("approvebilltpl").getPkValue());
        // Entries are expanded per pay detail. Person 501 gets rows for 701 and 702, person 502
        // one row for 703, and person 503, having no pay detail, one row with id 0, so three
        // entries become four.
        assertEquals("[701, 702, 703, 0]", runner.view().getModel().getEntryEntity("calentryentity").stream()
            .map(r -> r.getLong("paydetailid")).toList().toString());
    }

    @Test
    void theDetailPageTakesItsTabsFromTheSpecialRuleTheWorkflowSendersPersonMeets() {
        // The workflow rows for business data 7001 lead to user 3, who maps to person 801 in admin
        // org 100. That org meets the special rule's condition, so only the special scheme's tab
        // is built and the default scheme's tab is not.
        FormRunner runner = open("9001", "[{\"open\": \"hsas_calapprovebilldetail\"}]");
        String tabs = runner.journal().of("controlMetadata").get(0).toString();
        assertTrue(tabs.contains("特殊") && !tabs.contains("明细"), tabs);
        JSONObject report = runner.journal().last("show").getJSONObject("show");
        // The special scheme refers to report type 2, and its report page is embedded in a panel
        // of the detail page.
        assertEquals("hsas_salarysumrpt_inh", report.getString("formId"));
        assertEquals("flexpanelap4", report.getString("targetKey"));
    }

    @Test
    void submitSavesTheBillThenShowsTheResultAndHidesTheDetailButtons() {
        // Submit saves the bill and moves it to status B. The last visibility change hides add and
        // delete on the embedded detail page.
        FormRunner runner = open(null, "[{\"open\": \"hsas_calapprovebilldetail\"}, {\"back\": true}, {\"operate\": \"submit\"}]");
        assertEquals("提交成功。", runner.journal().last("success").getString("text"));
        assertEquals("B", DataStore.get().load("hsas_approvebill", 1).getString("billstatus"));
        JSONObject hidden = runner.journal().last("visible");
        assertEquals("hsas_calapprovebilldetail", hidden.getString("form"));
        assertEquals("[\"baradd\",\"bardel\"]", hidden.getJSONArray("keys").toJSONString());
    }

    @Test
    void aBillWhoseResultsChangedAfterItWasLastModifiedCannotBeViewed() {
        // With the bill in status E and result 601 carrying a later modify time than the bill,
        // opening ends in a tip saying the results changed.
        FormRunner runner = open(null, "[]", "E");
        assertEquals("薪资结果已被修改，无法查看。", runner.journal().last("tip").getString("text"));
    }

    @Test
    void aDeletedTaskHidesTheOverviewAndCancelClosesTheBill() {
        // Adding task 42, which has no row, makes the page report the data as gone in a confirm;
        // answering Cancel closes the bill page.
        FormRunner runner = open(null, "[{\"answer\": \"Cancel\"}]", "A", "\"caltasks\": [41]", "\"caltasks\": [41, 42]");
        assertEquals("数据已不存在，可能被其他人删除了", runner.journal().last("confirm").getString("text"));
        assertTrue(runner.view().isClosed());
    }
}
