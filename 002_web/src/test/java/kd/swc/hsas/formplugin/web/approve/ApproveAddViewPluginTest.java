/*
 * Exercises the dialog that adds or shows a view entry of an approval bill template; it is opened
 * as a child of template 21's edit page so the dialog sees the entries already on it. Each test
 * replays steps and then checks journal messages, stored copies of display schemes, the serialized
 * value handed back on save, and the dialog's status. The cases are: name uniqueness and scheme
 * copying on save; validation of comma-separated pay-detail keys; the confirm-then-lookup path for
 * picking a scheme; and opening a saved entry read-only when its scheme no longer exists.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;
import kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO;

class ApproveAddViewPluginTest {
    /**
     * A complete scenario with no form and no steps, because open starts each form itself.
     * Template 21 already has an entry whose name the first test reuses, and scheme 30 is an
     * original (source id 0) of report type 1.
     */
    private static final String DATA = """
        {"user": 1, "data": {
          "hsas_salaryrptdisplayschm": [{"id": 30, "name": "明细方案", "rpttype": "1", "sourceid": 0}],
          "hsas_approvebilltpl": [{"id": 21, "schemeentryentity": [{"schemename": "明细", "referreport": "1"}]}]}}
        """;

    /** The view dialog opened from the template's edit page, then the steps. */
    private static FormRunner open(String steps) {
        // Opens the dialog with no custom parameters.
        return open(steps, new HashMap<>());
    }

    /**
     * The template page is opened first and passed as parent, then the dialog is opened with the
     * given custom parameters. Only after both exist are the steps replayed, in order, against the
     * current view.
     */
    private static FormRunner open(String steps, java.util.Map<String, Object> params) {
        FormRunner runner = new FormRunner().run(JSON.parseObject(DATA));
        BillShowParameter tpl = new BillShowParameter();
        tpl.setFormId("hsas_approvebilltpl");
        tpl.setPkId(21L);
        FormView parent = runner.open(tpl, Collections.emptyList(), null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_approveaddview");
        p.setCustomParams(params);
        runner.open(p, Collections.emptyList(), parent);
        JSONArray all = JSON.parseArray(steps);
        for (int i = 0; i < all.size(); i++) {
            runner.step(all.getJSONObject(i));
        }
        return runner;
    }

    @Test
    void saveChecksTheNameThenCopiesTheSchemeAndReturnsTheView() {
        // The first save reuses the name already on template 21 and fails; the second uses a new
        // name and goes through.
        FormRunner runner = open("[{\"set\": \"referreport\", \"value\": \"1\"}, {\"set\": \"schemename\", \"value\": \"明细\"},"
            + " {\"set\": \"reportscheme\", \"value\": 30}, {\"operate\": \"saveinput\"},"
            + " {\"set\": \"schemename\", \"value\": \"新视图\"}, {\"operate\": \"saveinput\"}]");
        assertEquals("视图名称已存在，请修改。", runner.journal().of("error").get(0).getString("text"));
        // Index 1 is the copy added by the successful save, since scheme 30 sits at index 0. The
        // copy points back to 30 and is bound to the bill detail form.
        DynamicObject copy = DataStore.get().find("hsas_salaryrptdisplayschm").get(1);
        assertEquals(30L, copy.getLong("sourceid"));
        assertEquals("hsas_calapprovebilldetail", copy.getString("formid"));
        // The returned data is a Base64-serialized DTO whose scheme id must be the copy's, not the
        // source 30.
        ApproveSchentDTO dto = (ApproveSchentDTO) SerializationUtils.deSerializeFromBase64(
            runner.journal().last("return").getString("data"));
        assertEquals(copy.getPkValue(), dto.getReportScheme());
        assertEquals("新视图", dto.getSchemeName().toString());
        assertTrue(runner.view().isClosed());
    }

    @Test
    void payDetailKeysMustBeKnownAndUnique() {
        // The field is set twice in turn: first with an unknown key, then with a repeated key.
        // Each raises its own error, and neither value is kept.
        FormRunner runner = open("[{\"set\": \"referreport\", \"value\": \"3\"}, {\"set\": \"paydetail\", \"value\": \"calamount,nokey\"},"
            + " {\"set\": \"paydetail\", \"value\": \"calamount,calamount\"}]");
        assertEquals("不存在对应发放明细字段，请重新输入。", runner.journal().of("error").get(0).getString("text"));
        assertEquals("输入重复的发放明细字段，请重新输入。", runner.journal().of("error").get(1).getString("text"));
        assertEquals(null, runner.view().getModel().getValue("paydetail"));
    }

    @Test
    void theSchemeIsPickedAfterConfirmingFromTheUnreferencedSourceSchemesAndThePayDetailFromItsDialog() {
        FormRunner runner = open("[{\"set\": \"referreport\", \"value\": \"1\"}, {\"click\": \"reportscheme\"}, {\"answer\": \"Yes\"},"
            + " {\"open\": \"hsas_salaryrptdisplayschm\"}, {\"select\": [30]}, {\"operate\": \"returndata\"}, {\"back\": true},"
            + " {\"click\": \"paydetail\"}, {\"closed\": \"paydetail\", \"data\": {\"data\": \"calamount\"}}]");
        assertEquals("selectScheme", runner.journal().of("confirm").get(0).getString("callback"));
        // The lookup lists only type-1 originals (source id 0). The id exclusion list is empty
        // because no entry on template 21 refers to a scheme yet.
        assertEquals("[(rpttype = 1), (sourceid = 0), (id not in [])]",
            runner.journal().of("show").get(0).getJSONObject("show").getString("filters"));
        assertEquals(30L, ((DynamicObject) runner.view().getModel().getValue("reportscheme")).getPkValue());
        assertEquals("hsas_approvepaydetailedt", runner.journal().last("show").getJSONObject("show").getString("formId"));
        // The pay-detail dialog hands back its value through the data of the closed callback, and
        // that value lands in the field as given.
        assertEquals("calamount", runner.view().getModel().getValue("paydetail"));
    }

    @Test
    void aViewOpenedToLookIsReadOnlyAndADeletedSchemeIsReported() {
        java.util.Map<String, Object> params = new HashMap<>();
        params.put("type", "view");
        // The name is passed as a Base64-serialized locale string and no reportscheme parameter is
        // given. The test expects the dialog to report a deleted scheme while still showing the
        // name read-only.
        params.put("schemename", SerializationUtils.serializeToBase64(new kd.bos.dataentity.entity.LocaleString("明细")));
        params.put("referreport", "1");
        FormRunner runner = open("[]", params);
        assertEquals(kd.bos.bill.OperationStatus.VIEW, runner.view().getStatus());
        assertEquals("引用的报表显示方案已被删除，请重新选择。", runner.journal().last("error").getString("text"));
        assertEquals("明细", runner.view().getModel().getDataEntity().getString("schemename"));
    }
}
