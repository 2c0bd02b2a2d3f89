/*
 * Exercises the calculation-table approval detail page through runners built by
 * CalApproveBillEditTest.open from JSON step scripts. The tests cover adding a person through a
 * selection list and deleting one through a dialog callback, with the overview text and the saved
 * bill following both changes. They also cover exporting open reports after a confirmation, and
 * which tabs appear when a registered extension rejects the special rule. Each test reads results
 * from the runner's journal, its current view and the DataStore.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveSpecialRuleVerifyExtPlugin;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class HSASCalTableApprovalPluginTest {
    @Test
    void addedAndDeletedRecordsChangeTheOverviewAndTheSavedBill() {
        // Opens the detail page, adds through the person list, selects person 504, returns it and
        // goes back to the detail page.
        FormRunner runner = CalApproveBillEditTest.open(null, "[{\"open\": \"hsas_calapprovebilldetail\"},"
            + " {\"item\": \"baradd\"}, {\"open\": \"hsas_approvecalpersonf7\"}, {\"select\": [504]}, {\"operate\": \"returndata\"},"
            + " {\"back\": true}]");
        JSONObject f7 = runner.journal().of("show").stream().map(s -> s.getJSONObject("show"))
            .filter(s -> "hsas_approvecalpersonf7".equals(s.getString("billFormId"))).findFirst().get();
        // The person list opened by the add button is filtered to id 504 only.
        assertEquals("[(id in [504])]", f7.getString("filters"));
        assertEquals("丁", runner.journal().of("list").stream().filter(l -> "hsas_approvecalpersonf7".equals(l.getString("form")))
            .findFirst().get().getJSONArray("rows").getJSONObject(0).getString("name"));
        // Adding one person raises the overview to 4 people and 15000 payable.
        assertEquals("应发：15000；人数：4", runner.journal().last("text").getString("text"));

        FormView detail = runner.view();
        // Simulates the delete dialog closing with person 501 to remove; the overview drops by one
        // person and 1000 payable, to 3 and 14000.
        detail.closedCallBack(null, "caltableapprovedelclose", Collections.singletonMap("delCalTableIds", List.of(501L)));
        assertEquals("应发：14000；人数：3", runner.journal().last("text").getString("text"));
        runner.step(JSONObject.parseObject("{\"back\": true}"));
        runner.step(JSONObject.parseObject("{\"operate\": \"save\"}"));
        // After save, the bill holds 502 and 504 only: 501 was removed and 504 added.
        assertEquals("[502,504]", DataStore.get().load("hsas_approvebill", 1).getDynamicObjectCollection("calentryentity")
            .stream().map(r -> r.getLong("calpersonid")).toList().toString().replace(" ", ""));
        // The deleted person is left with calstatus 13 and the added one with 15.
        assertEquals("13", DataStore.get().load("hsas_calperson", 501).getString("calstatus"));
        assertEquals("15", DataStore.get().load("hsas_calperson", 504).getString("calstatus"));
    }

    @Test
    void exportConfirmedDownloadsTheOpenReports() {
        // Opens the detail report and returns, starts export, closes the export dialog with two
        // schemes in order 0 and 1, opens the summary report and returns, then answers Yes.
        FormRunner runner = CalApproveBillEditTest.open(null, "[{\"open\": \"hsas_calapprovebilldetail\"},"
            + " {\"open\": \"hsas_salarydetailrpt_inh\"}, {\"back\": true}, {\"item\": \"barexport\"},"
            + " {\"closed\": \"caltableapproveexportclose\", \"data\": {\"exportSchemes\": [\"明细\", \"特殊\"], \"exportSeq\": [\"0\", \"1\"]}},"
            + " {\"open\": \"hsas_salarysumrpt_inh\"}, {\"back\": true}, {\"answer\": \"Yes\"}]");
        assertEquals("确定引出？", runner.journal().last("confirm").getString("text"));
        String url = runner.journal().last("download").getString("url");
        assertTrue(url.contains("hsas_salarysumrpt_inh.xlsx?noattachId="), url);
        // One download per chosen scheme, two in all; the last is the summary report's file.
        assertEquals(2, runner.journal().of("download").size());
    }

    @Test
    void exportingASummarySchemeDownloadsTheSummaryReport() {
        // With only the special scheme chosen, the single download comes from the summary report.
        FormRunner runner = CalApproveBillEditTest.open(null, "[{\"open\": \"hsas_calapprovebilldetail\"}, {\"item\": \"barexport\"},"
            + " {\"closed\": \"caltableapproveexportclose\", \"data\": {\"exportSchemes\": [\"特殊\"], \"exportSeq\": [\"1\"]}},"
            + " {\"open\": \"hsas_salarysumrpt_inh\"}, {\"back\": true}, {\"answer\": \"Yes\"}]");
        String url = runner.journal().last("download").getString("url");
        assertTrue(url.contains("hsas_salarysumrpt_inh.xlsx"), url);
    }

    @Test
    void anExtensionVetoingTheSpecialRuleLeavesTheDefaultTabsAndAPayDetailTabOpensItsList() {
        String point = "kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveSpecialRuleVerifyExtPlugin#afterVerifySpecialRule";
        // While Veto is registered, every special-rule check fails; the finally block unregisters
        // it so the second runner and other tests run without it.
        HRPlugInProxyFactory.register(point, Veto.class.getName());
        try {
            FormRunner runner = CalApproveBillEditTest.open("9001", "[{\"open\": \"hsas_calapprovebilldetail\"}]");
            String tabs = runner.journal().of("controlMetadata").get(0).toString();
            // With the rule rejected, the tab metadata contains the detail tab but not the special
            // one.
            assertTrue(tabs.contains("明细") && !tabs.contains("特殊"), tabs);
        } finally {
            HRPlugInProxyFactory.unregister(point);
        }
        FormRunner runner = CalApproveBillEditTest.open(null, "[{\"open\": \"hsas_calapprovebilldetail\"},"
            + " {\"click\": \"tabap\", \"page\": \"tabpageap_0\"}]", "A", "\"referreport\": \"2\"", "\"referreport\": \"3\"",
            "[{\"user\": 3,", "[{\"user\": 1, \"person\": 801}, {\"user\": 3,");
        // A missing currentIndex becomes -1, so the assertion fails on a number rather than on a
        // parse error.
        assertEquals(0, runner.view().getParentView().getPageCache().get("currentIndex") == null ? -1
            : Integer.parseInt(runner.view().getParentView().getPageCache().get("currentIndex")));
        JSONObject list = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_approvepaydetail", list.getString("billFormId"));
        // Clicking the first tab page opens the pay detail list with the filter id = 0.
        assertEquals("[(id = 0)]", list.getString("filters"));
    }

    /** An extension that rejects every special rule. */
    public static class Veto implements IApproveSpecialRuleVerifyExtPlugin {
        @Override
        public void afterVerifySpecialRule(AfterVerifySpecialRuleEvent event) {
            // Marking the event as not conforming is how the extension rejects the rule.
            event.setConformRule(false);
        }
    }
}
