/*
 * Drives the sidebar that relates a salary file to tax files through a scripted form runner, and
 * checks what the sidebar shows, stores and logs for add, modify and delete. Each test builds a
 * fixture from DATA out of the salary file status, the status of relation 41 and a list of steps.
 * The runner either plays those steps, or the test feeds more steps by hand and reads the latest
 * journal entry of a kind. Salary file 1 belongs to person 5 and is related to tax file 31.
 * DataStore is read after the run, so assertions see what the plugin saved.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class SalaryTaxFileRelPluginTest {
    /**
     * Template with three %s slots filled in order: the salary file status, the status of relation
     * 41, and the steps array. The form opens with salaryfileid 1 as a custom variable. Relation
     * 43 ties another file (9) to the same tax file 31, so it must stay out of anything filtered
     * on file 1.
     */
    private static final String DATA = """
        {"user": 1, "form": "hsas_salarytaxfilerelview",
         "params": {"currentRelatePage": "hsas_salarytaxfilerel", "customvariables": {"salaryfileid": 1}}, "data": {
          "hrpi_person": [{"id": 5, "name": "P5"}],
          "hsas_salaryfile": [{"id": 1, "number": "F1", "person": 5, "status": "%s"}],
          "itc_taxfile": [{"id": 31, "number": "T31"}, {"id": 32, "number": "T32"}],
          "hsas_salarytaxfilerel": [{"id": 41, "salaryfile": 1, "taxfile": 31, "status": "%s"},
            {"id": 43, "salaryfile": 9, "taxfile": 31, "status": "C"}]},
         "steps": %s}
        """;

    /**
     * Steps are written with single quotes to avoid escaping and turned into double quotes before
     * formatting, e.g. "[{'select': [41]}]" becomes valid JSON; a single quote inside a value
     * would be turned as well.
     */
    private static FormRunner run(String fileStatus, String relStatus, String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(DATA, fileStatus, relStatus, steps.replace('\'', '"'))));
    }

    /**
     * Returns the payload of the latest "show" entry, so a call made after a further step sees the
     * newer form or dialog.
     */
    private static JSONObject shown(FormRunner runner) {
        return runner.journal().last("show").getJSONObject("show");
    }

    /**
     * Only relations of salary file 1 are returned, which drops relation 43; in the add test index
     * 1 is the new row after 41.
     */
    private static List<DynamicObject> rels() {
        return DataStore.get().find("hsas_salarytaxfilerel", new QFilter("salaryfile", "=", 1L));
    }

    /**
     * Only the first bos_log record is read, so the assertions check the earliest message written
     * in the run.
     */
    private static String log() {
        return DataStore.get().find("bos_log").get(0).getString("message");
    }

    @Test
    void addingATaxFileRelatesItAndShowsTheListInsteadOfTheEmptyPage() {
        // With relation 41 in status A and no steps, the first page shown is the empty page rather
        // than the list.
        FormRunner runner = run("C", "A", "[]");
        assertEquals("hsas_defaultemptypage", shown(runner).getString("formId"));
        // The new operation opens the tax file F7 and passes the salary file's person, 5, as
        // personId.
        runner.step(JSON.parseObject("{\"operate\": \"donothing_new\"}"));
        assertEquals("hsas_taxfilef7", shown(runner).getString("billFormId"));
        assertEquals(5, shown(runner).getJSONObject("params").getIntValue("personId"));
        // Closing the F7 under callback key itc_taxfilef7_add with tax file 32 stores the
        // relation, and the list then replaces the empty page.
        runner.step(JSON.parseObject("{\"closed\": \"itc_taxfilef7_add\", \"selected\": [32]}"));
        assertEquals("hsbp_nosearch_list", shown(runner).getString("formId"));
        assertEquals(32L, rels().get(1).getLong("taxfile.id"));
        assertEquals("新增关联关系成功", log());
    }

    @Test
    void modifyTakesOneRowAndReplacesTheRelation() {
        // Selecting 41 and 43 together and modifying must raise the one-row error; the second
        // round selects only 41 and opens the F7 with the current tax file 31 in excludeIds.
        FormRunner runner = run("C", "C", "[{'open': 'hsas_salarytaxfilerel'}, {'select': [41, 43]}, {'back': true},"
            + " {'operate': 'donothing_modify'}, {'open': 'hsas_salarytaxfilerel'}, {'select': [41]}, {'back': true},"
            + " {'operate': 'donothing_modify'}]");
        assertEquals("不支持批量修改操作，请选择一条记录。", runner.journal().last("error").getString("text"));
        assertEquals(31L, shown(runner).getJSONObject("params").getJSONArray("excludeIds").getLongValue(0));
        // Picking 32 removes relation 41 instead of editing it, and the only relation left for
        // file 1 points at 32.
        runner.step(JSON.parseObject("{\"closed\": \"itc_taxfilef7_modify\", \"selected\": [32]}"));
        assertNull(DataStore.get().load("hsas_salarytaxfilerel", 41L));
        assertEquals(32L, rels().get(0).getLong("taxfile.id"));
        assertEquals("变更关联关系成功", log());
    }

    @Test
    void deleteNeedsASelectionAndAConfirmation() {
        // Step order matters: the first delete runs with nothing selected and only raises the tip,
        // while the second, after selecting 41, raises the confirmation, and Yes removes the row.
        FormRunner runner = run("C", "C", "[{'operate': 'donothing_del'}, {'open': 'hsas_salarytaxfilerel'}, {'select': [41]},"
            + " {'back': true}, {'operate': 'donothing_del'}, {'answer': 'Yes'}]");
        assertEquals("请选择要执行的数据。", runner.journal().last("tip").getString("text"));
        assertEquals("删除该记录后，当前薪资档案将不再关联任何个税档案，是否继续？", runner.journal().last("confirm").getString("text"));
        assertEquals(0, rels().size());
        assertEquals("删除成功", log());
    }

    @Test
    void cancellingTheDeleteKeepsTheRelation() {
        // Cancel on the same confirmation keeps the single relation of file 1.
        run("C", "C", "[{'open': 'hsas_salarytaxfilerel'}, {'select': [41]}, {'back': true}, {'operate': 'donothing_del'},"
            + " {'answer': 'Cancel'}]");
        assertEquals(1, rels().size());
    }

    @Test
    void aDiscardedFileRefusesChangesAndARelationToAnotherTaxFileFails() {
        // Salary file status E blocks the new operation with a tip, and the list stays on screen.
        FormRunner runner = run("E", "C", "[{'operate': 'donothing_new'}]");
        assertEquals("该档案已废弃，不能操作。", runner.journal().last("tip").getString("text"));
        assertEquals("hsbp_nosearch_list", shown(runner).getString("formId"));

        // With relation 41 active (C), adding tax file 32 is refused with an error and no row is
        // added.
        runner = run("C", "C", "[{'operate': 'donothing_new'}, {'closed': 'itc_taxfilef7_add', 'selected': [32]}]");
        assertEquals("薪资档案已关联其他个税档案，无法关联。", runner.journal().last("error").getString("text"));
        assertEquals(1, rels().size());
    }
}
