/*
 * Drives the calculation result template edit form. The data holds template 500, already the
 * default for payroll group 10, with one result row. The tests cover adding items, saving a new
 * default, and changing the organisation.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalResultTempleteBaseEditTest {
    private static final String SCRIPT = """
        {"user": 1, "form": "hsas_calresulttpl", "data": {
          "bos_org": [{"id": 1, "name": "总部"}, {"id": 2, "name": "分部"}],
          "hsas_payrollgrp": [{"id": 10, "name": "月薪组"}],
          "hsas_calresulttpl": [{"id": 500, "name": "旧默认", "isdefault": "1", "payrollgroups": [10],
            "resultlist": [{"itemunicodeid": "U1", "itemname": "基本工资"}]}]},
         "steps": %s}
        """;

    private static FormRunner run(String steps) {
        return new FormRunner().run(JSON.parseObject(String.format(SCRIPT, steps)));
    }

    @Test
    void addingItemsNeedsPayrollGroupsAndRebuildsTheResultListKeepingAliases() {
        // Adding items without a payroll group is refused with a tip. With group 10 set, the item
        // select form opens with the additemclose callback. Each close rebuilds the result list in
        // the order of the returned rows. U2 is new and has no alias. U1 keeps the alias set on
        // its row before the second close.
        FormRunner runner = run("[{\"operate\": \"resultcontent_additem\"}, {\"set\": \"payrollgroups\", \"value\": [10]},"
            + " {\"operate\": \"resultcontent_additem\"},"
            + " {\"closed\": \"additemclose\", \"rows\": [{\"itemunicodeid\": \"U1\", \"itemname\": \"基本工资\"}]},"
            + " {\"set\": \"resultalias\", \"value\": \"底薪\", \"row\": 0},"
            + " {\"closed\": \"additemclose\", \"rows\": [{\"itemunicodeid\": \"U2\", \"itemname\": \"奖金\"},"
            + " {\"itemunicodeid\": \"U1\", \"itemname\": \"基本工资\"}]}]");
        assertEquals("请选择薪资核算组", runner.journal().last("tip").getString("text"));
        JSONObject shown = runner.journal().last("show").getJSONObject("show");
        assertEquals("hsas_calitemselect", shown.getString("formId"));
        assertEquals("additemclose", shown.getString("callback"));
        var rows = runner.view().getModel().getEntryEntity("resultlist");
        assertEquals(2, rows.size());
        assertEquals("U2", rows.get(0).getString("itemunicodeid"));
        assertNull(rows.get(0).get("resultalias"));
        assertEquals("底薪", rows.get(1).getString("resultalias"));
    }

    @Test
    void savingANewDefaultAsksThenClearsTheOtherDefaultOfTheGroup() {
        // The first save, with no result rows, fails. Saving a default for group 10 asks for
        // confirmation, since template 500 is already its default. Answering Yes clears 500's flag
        // and stores the new template as the default.
        FormRunner runner = run("[{\"operate\": \"save\"}, {\"set\": \"payrollgroups\", \"value\": [10]},"
            + " {\"set\": \"isdefault\", \"value\": \"1\"},"
            + " {\"closed\": \"additemclose\", \"rows\": [{\"itemunicodeid\": \"U1\", \"itemname\": \"基本工资\"}]},"
            + " {\"operate\": \"save\"}, {\"answer\": \"Yes\"}]");
        assertEquals("结果表内容设置分录不能为空。", runner.journal().last("error").getString("text"));
        assertEquals("calresultdefaultsave", runner.journal().last("confirm").getString("callback"));
        assertNull(DataStore.get().load("hsas_calresulttpl", 500).get("isdefault"));
        DynamicObject saved = runner.view().getModel().getDataEntity();
        assertEquals("1", DataStore.get().load("hsas_calresulttpl", saved.getLong("id")).getString("isdefault"));
    }

    @Test
    void changingTheOrgAsksAndCancelRestoresIt() {
        // The first org change, with no payroll group set yet, asks nothing. Only the two later
        // changes ask, so two confirms are counted. Cancel keeps the old org, and the second
        // answer switches to org 2 and clears the groups.
        FormRunner runner = run("[{\"set\": \"org\", \"value\": 1}, {\"set\": \"payrollgroups\", \"value\": [10]},"
            + " {\"set\": \"org\", \"value\": 2}, {\"answer\": \"Cancel\"}, {\"set\": \"org\", \"value\": 2}, {\"answer\": \"Yes\"}]");
        assertEquals(2, runner.journal().of("confirm").size());
        DynamicObject tpl = runner.view().getModel().getDataEntity();
        assertEquals(2L, tpl.getLong("org.id"));
        // This passes whether the groups property is missing, null or an empty collection.
        assertFalse(tpl.containsProperty("payrollgroups") && tpl.get("payrollgroups") != null
            && !tpl.getDynamicObjectCollection("payrollgroups").isEmpty());
    }
}
