/*
 * Drives the approval-bill selection form through a scripted FormRunner with seeded data: one org,
 * one calculation task with two calculation persons of different pay status, and a bill template
 * plus a second template record pointing back to it. The test opens the task list as the parent
 * view, then opens the selection form with the person-to-table map, task id and org id and name as
 * custom params. It replays a template click, a preview operation and a confirmation answer, then
 * checks the model, the journal and the bills stored in the DataStore.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalApproveSelectViewPluginTest {
    /**
     * Template 24 is the base record and record 23 refers to it through boid with iscurrentversion
     * false; the saved preview bill is expected to reference 23, not 24. Of the two persons, the
     * confirmation text expects exactly one to count as lacking pay details.
     */
    private static final String DATA = """
        {"user": 1, "data": {
          "perm_admin": [{"user": 1}],
          "bos_org": [{"id": 100, "name": "总部"}],
          "hsas_calpayrolltask": [{"id": 41}],
          "hsas_calperson": [{"id": 501, "caltask": 41, "empnumber": "E1", "paystatus": "0"},
            {"id": 502, "caltask": 41, "empnumber": "E2", "paystatus": "1"}],
          "hsas_approvebilltpl": [{"id": 24, "createorg": 100, "status": "C", "enable": "1", "datastatus": "1",
            "schemeentryentity": [{"schemename": "发放", "referreport": "3"}]},
            {"id": 23, "boid": 24, "datastatus": "1", "iscurrentversion": false}],
          "hsas_approvetplrecord": [{"id": 1, "creator": 1, "approvebilltpl": 24}]}}
        """;

    @Test
    void previewAfterConfirmingUncreatedPayDetailsSavesAPreviewBillAndOpensIt() {
        FormRunner runner = new FormRunner().run(JSON.parseObject(DATA));
        FormView parent = runner.open("hsas_calpayrolltasklist", Collections.emptyList(), null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_calviewapprovebill");
        // Insertion order matters: the assertion that entry row 1 carries table 602 relies on the
        // map keeping 501 before 502.
        Map<String, String> persons = new LinkedHashMap<>();
        persons.put("501", "601");
        persons.put("502", "602");
        p.setCustomParam("calPersonCalTableMap", persons);
        p.setCustomParam("calTaskId", "41");
        p.setCustomParam("orgId", "100");
        p.setCustomParam("orgName", "总部");
        runner.open(p, Collections.emptyList(), parent);
        // Three steps: click the template field, run the preview operation, answer OK to the
        // confirmation; the last two are replayed below for a second preview.
        JSONArray steps = JSON.parseArray("[{\"click\": \"approvebilltpl\"}, {\"operate\": \"donothing_preview\"}, {\"answer\": \"OK\"}]");
        steps.forEach(s -> runner.step((JSONObject) s));

        assertEquals(24L, ((DynamicObject) runner.view().getModel().getValue("approvebilltpl")).getPkValue());
        JSONObject f7 = runner.journal().of("show").get(0).getJSONObject("show");
        // The first shown list restricts templates to the passed org 100, status C, enable 1 and
        // any datastatus except -1.
        assertEquals("[(createorg = 100), (status = C), (enable = 1), (datastatus != -1)]", f7.getString("filters"));
        assertEquals("有1条核算记录未生成发放明细，是否生成审批单？", runner.journal().last("confirm").getString("text"));
        DynamicObject bill = DataStore.get().find("hsas_approvebill").get(0);
        assertTrue(bill.getString("billno").startsWith("PREVIEW_"), bill.getString("billno"));
        assertTrue(bill.getString("billname").startsWith("总部"), bill.getString("billname"));
        assertEquals(2, bill.getDynamicObjectCollection("calentryentity").size());
        assertEquals(602L, bill.getDynamicObjectCollection("calentryentity").get(1).getLong("caltableid"));
        assertEquals(41L, bill.getDynamicObjectCollection("caltasks").get(0).getLong("fbasedataid_id"));
        assertEquals(23L, bill.getLong("approvebilltplv.id"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_approvebill", shown.getString("formId"));
        assertEquals("ispreview", shown.getJSONObject("params").getString("ispreview"));
        // Replaying preview and OK without picking the template again stores a second preview
        // bill, numbered with the suffix -0002.
        steps.subList(1, 3).forEach(s -> runner.step((JSONObject) s));
        assertTrue(DataStore.get().find("hsas_approvebill").get(1).getString("billno").endsWith("-0002"));
    }
}
