/*
 * Tests the manual bank-card form on its own. edit formats AssignBankCardListTest.DATA with no
 * form, no plugins, empty params and no steps, runs that seed, and then opens hsas_assignbankcard
 * for pay detail 2, mapped to salary file 501. After that it replays the given steps one at a time
 * against the same runner.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormRunner;

class AssignBankCardEditTest {
    private static FormRunner edit(int user, String... steps) {
        // The empty form id would leave a blank "form" entry, so the replace removes it and the
        // runner starts with no form open.
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(AssignBankCardListTest.DATA, user, "", "[]", "{}", "[]").replace("\"form\": \"\", ", "")));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_assignbankcard");
        p.setCustomParam("payDetailIds", List.of(2L));
        p.setCustomParam("payDetailSalaryFileMap", Map.of(2L, 501L));
        runner.open(p, null, null);
        for (String step : steps) {
            runner.step(JSON.parseObject(step));
        }
        return runner;
    }

    @Test
    void okChecksThePermissionAndThatEveryRowHasACard() {
        // User 2 has no permission row, so OK fails at once. For user 1 the single row still has
        // no card, so OK lists one failure for row 1 and the form stays open.
        assertTrue(edit(2, "{\"click\": \"btnok\"}").journal().last("error").getString("text").startsWith("您没有业务对象"));
        FormRunner runner = edit(1, "{\"click\": \"btnok\"}");
        assertEquals("共1条数据，校验失败1条。", runner.journal().last("show").getJSONObject("show").getJSONObject("params").getString("title"));
        assertEquals("第1行：请先指定银行卡。", runner.journal().last("show").getJSONObject("show").getJSONObject("params").getJSONArray("failList").getString(0));
        assertFalse(((FormView) runner.view()).isClosed());
    }

    @Test
    void leavingAsksFirstAndDeletingTheLastRowCloses() {
        // Closing first asks with callback "close", and the form shuts only after the Yes answer.
        // Deleting the only entry row closes the form with no question.
        FormRunner runner = edit(1, "{\"operate\": \"close\"}");
        assertEquals("close", runner.journal().last("confirm").getString("callback"));
        assertFalse(((FormView) runner.view()).isClosed());
        runner.step(JSON.parseObject("{\"answer\": \"Yes\"}"));
        assertTrue(((FormView) runner.view()).isClosed());
        runner = edit(1, "{\"operate\": \"deleteentry\"}");
        assertTrue(((FormView) runner.view()).isClosed());
    }
}
