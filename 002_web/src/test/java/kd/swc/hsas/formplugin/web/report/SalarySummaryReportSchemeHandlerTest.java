/*
 * Tests the salary report display scheme form by filling the DATA template with form params and a
 * list of UI steps, running it through FormRunner, and checking the result. Each test then looks
 * at one or more of the model's entry rows, the tree control, the runner's journal of tips,
 * confirms and operations, and the records in DataStore. Scheme 60 has nine dimension rows and one
 * salary item row. Scheme 61 is a copy of scheme 60 and is referenced by approval template 21.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.TreeView;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class SalarySummaryReportSchemeHandlerTest {
    /**
     * The first %s takes the form params, for example a pkId to open an existing scheme, and the
     * second takes the JSON array of steps. Only the org.name node row has isfixcolumn set.
     */
    private static final String DATA = """
        {"user": 2, "form": "hsas_salaryrptdisplayschm", "params": %s, "data": {
          "hsbp_rpttype": [{"id": 1, "number": "hsas_salarysumrpt", "colwidth": 120, "nodeentry": [
            {"fieldvalue": "org.name", "fieldname": "算发薪管理组织", "groupname": "组织", "isdimension": "1", "isfixcolumn": true},
            {"fieldvalue": "empnumber", "fieldname": "工号", "fieldalias": "empnumber", "groupname": "人员", "isdimension": "1"},
            {"fieldvalue": "name", "fieldname": "姓名", "fieldalias": "name", "groupname": "人员", "isdimension": "1"}]}],
          "hsbs_datatype": [{"id": 1, "storagetype": "amount"}, {"id": 2, "storagetype": "text"}],
          "hsbs_salaryitem": [{"id": 11, "number": "SI001", "name": "基本工资", "datatype": 1},
            {"id": 12, "number": "SI002", "name": "备注", "datatype": 2}],
          "hsbs_bizitem": [{"id": 21, "number": "BI001", "name": "加班天数", "datatype": 1}],
          "hsas_salaryrptdisplayschm": [{"id": 60, "name": "九维", "reportformid": "hsas_salarysumrpt", "creator": 2, "entryentity": [
              {"fieldvalue": "d1", "isdimension": "1"}, {"fieldvalue": "d2", "isdimension": "1"}, {"fieldvalue": "d3", "isdimension": "1"},
              {"fieldvalue": "d4", "isdimension": "1"}, {"fieldvalue": "d5", "isdimension": "1"}, {"fieldvalue": "d6", "isdimension": "1"},
              {"fieldvalue": "d7", "isdimension": "1"}, {"fieldvalue": "d8", "isdimension": "1"}, {"fieldvalue": "d9", "isdimension": "1"},
              {"fieldvalue": "SI001", "isdimension": "0"}]},
            {"id": 61, "name": "九维副本", "sourceid": 60}],
          "hsas_approvebilltpl": [{"id": 21, "schemeentryentity": [{"schemename": "A", "referreport": "2", "reportscheme": 61}]}]},
         "steps": %s}
        """;

    /**
     * String.format fills params and steps into DATA before parsing, so both arguments must be
     * valid JSON fragments. The returned runner is used to inspect the view, the journal and the
     * store.
     */
    private static FormRunner run(String params, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, params, steps)));
    }

    @Test
    void newSchemeStartsWithTheFixedColumnsAndTheTreeHasTheItemsSplitByDataType() {
        // A new scheme with no pkId starts with only the fixed column org.name. The text item 备注
        // (datatype 2, storage text) is listed under the organisation group. The amount items 基本工资
        // and 加班天数 are listed under 汇总数据.
        FormRunner runner = run("{}", "[]");
        assertEquals("[org.name]", runner.view().getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("fieldvalue")).toList().toString());
        TreeView tree = runner.view().getControl("treeview");
        StringBuilder text = new StringBuilder();
        tree.nodes().forEach(n -> print(n, text));
        assertEquals("组织[算发薪管理组织 薪酬项目[备注] 业务项目] 人员[工号 姓名] 汇总数据[薪酬项目[基本工资] 业务项目[加班天数]] ",
            text.toString());
    }

    /**
     * Walks the tree depth first and ends every node with one space. A parent writes its text and
     * '[' and its children, then drops the last child's trailing space and adds "] ", giving for
     * example "人员[工号 姓名] ". A non-null but empty child list would drop the '[' instead and print
     * "text] ".
     */
    private static void print(kd.bos.entity.tree.TreeNode node, StringBuilder text) {
        text.append(node.getText());
        if (node.getChildren() != null) {
            text.append('[');
            node.getChildren().forEach(c -> print(c, text));
            text.setLength(text.length() - 1);
            text.append("] ");
        } else {
            text.append(' ');
        }
    }

    @Test
    void personColumnsAskBeforeSavingAndYesSaves() {
        // Selecting group1 and pressing btnadd adds the two person columns. The first save is
        // cancelled while the confirm is open, and answering Yes saves again with success. The new
        // scheme is the third stored record (index 2, after 60 and 61) and holds org.name, 工号 and
        // 姓名, which is three rows.
        FormRunner runner = run("{}", "[{\"click\": \"treeview\", \"node\": \"group1\"}, {\"click\": \"btnadd\"},"
            + " {\"operate\": \"save\"}, {\"answer\": \"Yes\"}]");
        assertEquals("显示方案中包含特殊维度【工号】【姓名】可能导致汇总表维度拆分过细，影响查询性能，请谨慎使用，是否继续？",
            runner.journal().last("confirm").getString("text"));
        assertEquals(Boolean.TRUE, runner.journal().of("operation").get(0).getBoolean("cancelled"));
        assertEquals(Boolean.TRUE, runner.journal().last("operation").getBoolean("success"));
        assertEquals(3, DataStore.get().find("hsas_salaryrptdisplayschm").get(2).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void moreThanTenDimensionsAreRefused() {
        // Scheme 60 already has nine dimensions, and adding the two person fields would make
        // eleven. The tip is shown and the entry keeps its ten rows.
        FormRunner runner = run("{\"pkId\": 60}", "[{\"click\": \"treeview\", \"node\": \"group1\"}, {\"click\": \"btnadd\"}]");
        assertEquals("最多存在10个汇总维度。", runner.journal().last("tip").getString("text"));
        assertEquals(10, runner.view().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void deletingASchemeSendsAMessageToTheTemplatesUsingItsCopies() {
        // Template 21 points at scheme 61, a copy of scheme 60, so deleting 60 writes exactly one
        // message linking 61 and 21, with modifytype "2".
        run("{\"pkId\": 60}", "[{\"operate\": \"delete\"}]");
        var msgs = DataStore.get().find("hsas_approveschememsg");
        assertEquals(1, msgs.size());
        assertEquals("2", msgs.get(0).getString("modifytype"));
        assertEquals(61L, msgs.get(0).getLong("reportscheme.id"));
        assertEquals(21L, msgs.get(0).getLong("approvebilltpl.id"));
    }
}
