/*
 * Drives the payroll scene edit form through a scripted FormRunner and checks what it does to the
 * model, the page cache and the journal of UI actions. DATA is a fixture template: its first slot
 * takes the show parameters and its second the steps. run fills it, attaches the edit plugin plus
 * OptionProbe, and runs the script. saved does the same for the stored scene 5. The tests then
 * read journal entries (enable, action, show, tip, operation), the scene's entry rows, and page
 * cache keys that the plugin or the probe wrote.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormRunner;

class SWCPayRollSceneEditTest {
    /**
     * The layout of scene 5 matters to the tests. Row 0 has calc style 11, attachcondition "0" and
     * no business data. Row 1 has style 12, attachcondition "1" and items 901 and 902. Style 13 is
     * the only style whose salarycalstyle is "2".
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_payrollscene", "params": %s, "data": {
          "bos_org": [{"id": 100, "name": "总部"}, {"id": 200, "name": "分部"}],
          "bd_country": [{"id": 1, "name": "中国"}],
          "hsas_salarycalcstyle": [{"id": 11, "org": 100, "country": 1, "salarycalstyle": "1"},
            {"id": 12, "org": 100, "country": 1, "salarycalstyle": "1"}, {"id": 13, "org": 100, "country": 1, "salarycalstyle": "2"}],
          "hsbs_bizitem": [{"id": 901, "org": 100, "country": 1}, {"id": 902, "org": 100, "country": 1}],
          "hsas_payrollscene": [{"id": 5, "name": "月薪", "org": 100, "country": 1, "periodtype": 71, "calrule": 72,
            "callistrule": 73, "callistview": 74, "salaryslipview": 75, "entryentity": [{"salarycalcstyle": 11, "attachcondition": "0"},
            {"salarycalcstyle": 12, "attachcondition": "1", "calbordermulbd": [901, 902]}]}]},
         "steps": %s}
        """;

    /** Records the isDetail option each operation carried. */
    public static class OptionProbe extends AbstractFormPlugin {
        @Override
        public void afterDoOperation(AfterDoOperationEventArgs e) {
            FormOperate op = (FormOperate) e.getSource();
            // Keyed per operation key, so one run can record several operations. The "none"
            // default tells an operation that carried no isDetail variable apart from one that
            // carried a value.
            getPageCache().put("isDetail_" + op.getOperateKey(), op.getOption().getVariableValue("isDetail", "none"));
        }
    }

    /**
     * The plugin list is put in after parsing because the template has no plugins key.
     * SWCPayRollSceneEdit is listed before the probe.
     */
    private static FormRunner run(String params, String steps) {
        JSONObject script = JSON.parseObject(String.format(DATA, params, steps));
        script.put("plugins", List.of(SWCPayRollSceneEdit.class.getName(), OptionProbe.class.getName()));
        return new FormRunner().run(script);
    }

    /**
     * Passing pkId 5 makes the form load the stored scene instead of opening a blank one.
     */
    private static FormRunner saved(String steps) {
        return run("{\"pkId\": 5}", steps);
    }

    /**
     * Each link row of the multi-basedata field holds the referenced id under fbasedataid_id.
     * Sorting makes the comparison independent of stored order.
     */
    private static List<Long> bizIds(FormRunner runner, int row) {
        return runner.view().getModel().getEntryRowEntity("entryentity", row).getDynamicObjectCollection("calbordermulbd")
            .stream().map(d -> d.getLong("fbasedataid_id")).sorted().collect(Collectors.toList());
    }

    /**
     * The first enable entry covers org and country. The last action locks the calbordermulbd cell
     * of row 0 only, the one row whose attachcondition is "0". Copying the param into a TreeMap
     * sorts its keys, so the JSON string compare is stable. A new scene (empty params) records no
     * enable entry at all.
     */
    @Test
    void aSavedSceneLocksOrgAndCountryAndTheCellsOfRowsWithoutCondition() {
        FormRunner runner = saved("[]");
        assertEquals("[\"org\",\"country\"]", runner.journal().of("enable").get(0).getJSONArray("keys").toJSONString());
        JSONObject lock = runner.journal().last("action");
        assertEquals("setCellLock", lock.getString("action"));
        assertEquals("{\"fieldKey\":\"calbordermulbd\",\"key\":\"entryentity\",\"lock\":true,\"rows\":[0]}",
            JSON.toJSONString(new java.util.TreeMap<>(lock.getJSONObject("param"))));
        assertTrue(run("{}", "[]").journal().of("enable").isEmpty());
    }

    /**
     * Moving the org to 200 empties all five reference fields and the entry. A country change, to
     * an id not in the fixture, clears periodtype but leaves callistrule at 73. So the two fields
     * clear different dependants.
     */
    @Test
    void changingTheOrgClearsItsDependants() {
        FormRunner runner = saved("[{\"set\": \"org\", \"value\": 200}]");
        DynamicObject scene = runner.view().getModel().getDataEntity();
        for (String key : new String[] {"periodtype", "calrule", "salaryslipview", "callistrule", "callistview"}) {
            assertNull(scene.get(key), key);
        }
        assertTrue(scene.getDynamicObjectCollection("entryentity").isEmpty());

        scene = saved("[{\"set\": \"country\", \"value\": 2}]").view().getModel().getDataEntity();
        assertNull(scene.get("periodtype"));
        assertEquals(73L, scene.getLong("callistrule.id"));
    }

    /**
     * Setting row 1 to "0" empties its business data. Ids 901 and 902 go into the page cache under
     * "bizDataIdSetCache," plus the row's style id (12). Both rows end up locked. Setting "1"
     * again reads the cache back and restores both ids.
     */
    @Test
    void withoutConditionTheBusinessDataIsStashedAndComesBackWithIt() {
        FormRunner runner = saved("[{\"set\": \"attachcondition\", \"value\": \"0\", \"row\": 1}]");
        assertTrue(bizIds(runner, 1).isEmpty());
        assertEquals("{\"bizDataIdSetCache\":[901,902]}", runner.view().getPageCache().get("bizDataIdSetCache,12"));
        assertEquals("[0,1]", runner.journal().last("action").getJSONObject("param").getJSONArray("rows").toJSONString());

        runner.step(JSON.parseObject("{\"set\": \"attachcondition\", \"value\": \"1\", \"row\": 1}"));
        assertEquals(List.of(901L, 902L), bizIds(runner, 1));
    }

    /**
     * Without an org, the add operation shows a tip and is cancelled. On scene 5 it opens a style
     * selector with the current styles 11 and 12 preselected. Picking 12 and 13 rebuilds the entry
     * in that order. Style 12 keeps 901 and 902 from its old row, and the new style 13 row gets
     * attachcondition "0". Only that new row, index 1, is locked.
     */
    @Test
    void addingStylesNeedsOrgAndCountryThenRebuildsTheEntryFromTheChoice() {
        FormRunner runner = run("{}", "[{\"operate\": \"add_salary_cal_cstyle\"}]");
        assertEquals("请先填写“薪资核算组织”。", runner.journal().last("tip").getString("text"));
        assertTrue(runner.journal().last("operation").getBooleanValue("cancelled"));

        runner = saved("[{\"operate\": \"add_salary_cal_cstyle\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsbp_allowreturnnullf7", shown.getString("formId"));
        assertEquals("hsas_salarycalcstyle", shown.getString("billFormId"));
        assertEquals("hsas_salarycalcstyle", shown.getString("callback"));
        assertEquals("[11,12]", shown.getJSONArray("selectedRows").toJSONString());
        assertTrue(shown.getJSONArray("filters").getString(0).contains("salarycalstyle"));

        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(12L));
        chosen.add(new ListSelectedRow(13L));
        ((FormView) runner.view()).closedCallBack(null, "hsas_salarycalcstyle", chosen);
        List<DynamicObject> rows = runner.view().getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(12L, rows.get(0).getLong("salarycalcstyle.id"));
        assertEquals(List.of(901L, 902L), bizIds(runner, 0));
        assertEquals(13L, rows.get(1).getLong("salarycalcstyle.id"));
        assertEquals("0", rows.get(1).getString("attachcondition"));
        assertEquals("[1]", runner.journal().last("action").getJSONObject("param").getJSONArray("rows").toJSONString());
    }

    /**
     * The period type list is filtered on the scene's org and country. The list view list is
     * filtered on org alone. On a new scene with no org, clicking callistrule gives a tip and
     * opens nothing.
     */
    @Test
    void referenceListsAreFilteredByTheScenesOrgAndCountry() {
        FormRunner runner = saved("[{\"click\": \"periodtype\"}, {\"click\": \"callistview\"}]");
        List<JSONObject> shown = runner.journal().of("show");
        assertEquals("[(org = 100) and (country = 1)]", shown.get(0).getJSONObject("show").getJSONArray("filters").toJSONString()
            .replace("\"", ""));
        assertEquals("[(org = 100)]", shown.get(1).getJSONObject("show").getJSONArray("filters").toJSONString().replace("\"", ""));

        runner = run("{}", "[{\"click\": \"callistrule\"}]");
        assertEquals("请先填写“薪资核算组织”。", runner.journal().last("tip").getString("text"));
        assertTrue(runner.journal().of("show").isEmpty());
    }

    /**
     * A lookup-list query on row 1 filters items on islistgenerate = 1 and cycle = 0. With
     * attachcondition "2", a click opens a multi-select of hsbs_bizitem preselecting 901 and 902.
     * Choosing only 902 replaces the row's data with that one id.
     */
    @Test
    void businessDataIsTypedFromTheItemsOfTheListOrPickedInTheMultiSelect() {
        FormRunner runner = saved("[{\"click\": \"calbordermulbd\", \"row\": 1, \"source\": \"getLookUpList\"}]");
        assertTrue(runner.journal().last("show").getJSONObject("show").getJSONArray("filters").getString(0)
            .matches(".*islistgenerate = 1.*cycle = 0.*"));

        runner = saved("[{\"set\": \"attachcondition\", \"value\": \"2\", \"row\": 1}, {\"click\": \"calbordermulbd\", \"source\": \"click\"}]");
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsbs_bizitem", shown.getString("billFormId"));
        assertEquals("hsbs_bizitem", shown.getString("callback"));
        assertEquals("[901,902]", shown.getJSONArray("selectedRows").toJSONString());
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(902L));
        ((FormView) runner.view()).closedCallBack(null, "hsbs_bizitem", chosen);
        assertEquals(List.of(902L), bizIds(runner, 1));
    }

    /**
     * Save and confirm-change carry isDetail "true", while deleteentry carries no such variable.
     * With no grid selection, deleting stashes nothing. After row 0 is selected on the grid and
     * deleteentry runs again, the cache key for style 12 holds 901 and 902.
     */
    @Test
    void savingAndConfirmingCarryIsDetailAndDeletingRowsStashesTheirData() {
        FormRunner runner = saved("[{\"operate\": \"save\"}, {\"operate\": \"donothing_confirmchange\"}, {\"operate\": \"deleteentry\"}]");
        assertEquals("true", runner.view().getPageCache().get("isDetail_save"));
        assertEquals("true", runner.view().getPageCache().get("isDetail_donothing_confirmchange"));
        assertEquals("none", runner.view().getPageCache().get("isDetail_deleteentry"));
        assertNull(runner.view().getPageCache().get("bizDataIdSetCache,12"));

        runner.view().<EntryGrid>getControl("entryentity").selectRows(0);
        runner.step(JSON.parseObject("{\"operate\": \"deleteentry\"}"));
        assertEquals("{\"bizDataIdSetCache\":[901,902]}", runner.view().getPageCache().get("bizDataIdSetCache,12"));
    }

    /**
     * The selectRows step marks row 0 before the delete, so only the style 11 row goes. The style
     * 12 row moves to index 0 with both items intact.
     */
    @Test
    void deletingASelectedRowRemovesItAndTheOtherKeepsItsBusinessData() {
        FormRunner runner = saved("[{\"selectRows\": \"entryentity\", \"rows\": [0]}, {\"operate\": \"deleteentry\"}]");
        List<DynamicObject> rows = runner.view().getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(12L, rows.get(0).getLong("salarycalcstyle.id"));
        assertEquals(List.of(901L, 902L), bizIds(runner, 0));
    }
}
