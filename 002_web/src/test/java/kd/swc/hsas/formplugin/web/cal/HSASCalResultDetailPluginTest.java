/*
 * Checks which result templates the calc result view offers for a task's detailed results.
 * SCRIPT's %d sets the task's payroll group and %s the operation to run. Templates 70 and 71 cover
 * group 10, 70 and disabled 72 cover group 11, and none covers group 12. The count of enabled
 * templates for the group picks the path: none gives a tip, one opens the detail page directly,
 * several open a list picker first.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormRunner;

class HSASCalResultDetailPluginTest {
    private static final String SCRIPT = """
        {"user": 1, "form": "hsas_calresultview", "params": {"payrolltaskdataid": 1000000000050, "payrolltaskdatanumber": "T50", "org": 1},
         "data": {
          "hsas_payrollgrp": [{"id": 10, "name": "月薪组"}, {"id": 11, "name": "日薪组"}],
          "hsas_calpayrolltask": [{"id": 1000000000050, "number": "T50", "name": "一月", "payrollgroup": %d}],
          "hsas_calresulttpl": [
            {"id": 70, "name": "标准", "status": "C", "enable": "1", "bsed": "2020-01-01", "payrollgroups": [10, 11]},
            {"id": 71, "name": "简版", "status": "C", "enable": "1", "bsed": "2020-01-01", "payrollgroups": [10], "isdefault": "1"},
            {"id": 72, "name": "禁用", "status": "C", "enable": "0", "bsed": "2020-01-01", "payrollgroups": [11]}]},
         "steps": [{"operate": "%s"}]}
        """;

    /**
     * Fills the payroll group, then the operation key.
     */
    private static FormRunner run(long group, String op) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, group, op)));
    }

    @Test
    void viewResultWithoutTemplateTipsAndCancels() {
        // No template row lists group 12.
        FormRunner runner = run(12, "donothing_viewcalresult");
        assertEquals("当前薪资核算组未设置薪资明细结果模板！", runner.journal().last("tip").getString("text"));
        assertEquals(0, runner.journal().of("show").size());
    }

    @Test
    void viewResultWithOneTemplateOpensItsDetailPage() {
        // 72 is disabled, leaving 70 as the only template for group 11.
        FormRunner runner = run(11, "donothing_viewcalresult");
        JSONObject params = runner.journal().last("show").getJSONObject("show").getJSONObject("params");
        assertEquals(70L, params.getLongValue("calResultTplId"));
        assertEquals(1000000000050L, params.getLongValue("calTaskId"));
    }

    @Test
    void viewResultWithSeveralTemplatesOpensThePickerAndThenTheChosenOne() {
        FormRunner runner = run(10, "donothing_viewcalresult");
        JSONObject picker = runner.journal().last("show").getJSONObject("show");
        assertEquals("bos_listf7", picker.getString("formId"));
        assertEquals("hsas_calresulttpl", picker.getString("billFormId"));
        // 71 is preselected because it carries isdefault "1".
        assertEquals("[71]", picker.getJSONArray("selectedRows").toJSONString());

        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        // Closing with action closecaldetailpage and row 70 stands for the user picking template
        // 70 in the picker.
        chosen.add(new ListSelectedRow(70L));
        ((FormView) runner.view()).closedCallBack(null, "closecaldetailpage", chosen);
        JSONObject params = runner.journal().last("show").getJSONObject("show").getJSONObject("params");
        assertEquals(70L, params.getLongValue("calResultTplId"));
    }

    @Test
    void viewProrationResultOpensTheTasksProrationListWithItsParams() {
        // The proration operation opens the task's proration list and passes on the task number
        // from the params.
        FormRunner runner = run(10, "donothing_viewprorationresult");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calpersonlist", shown.getString("formId"));
        assertEquals("hsas_prorationresult", shown.getString("billFormId"));
        assertEquals("T50", shown.getJSONObject("params").getString("payrolltaskdatanumber"));
    }
}
