package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class CalPayrollTaskNewEditTest {
    static final String DATA = """
        {"user": 1, "form": "hsas_calpayrolltask", "plugins": ["kd.swc.hsas.formplugin.web.guide.CalPayrollTaskNewEdit"],
         "data": {
          "bos_user": [{"id": 1, "name": "管理员", "enable": "1"}], "bos_org": [{"id": 5, "name": "总部"}],
          "hsas_payrollgrp": [{"id": 40, "name": "核算组", "org": 5, "enable": "1"}],
          "hsas_periodtype": [{"id": 7, "name": "月"}],
          "hsas_payrollscene": [{"id": 61, "name": "月薪", "periodtype": 7}],
          "hsas_payrollgrpschis": [{"id": 2, "payrollgroup": 40, "payrollscene": 61, "effectivedate": "2020-01-01"}],
          "hsas_calperiod": [{"id": 51, "name": "2026-01", "periodtype": 7, "startdate": "2026-01-01", "enddate": "2026-01-31",
            "perioddate": "2026-01-31"}],
          "hsas_calpayrolltask": [{"id": 90, "name": "旧任务", "payrollgroup": 40, "payrollscene": 61, "period": 51, "taskstatus": "4"}]},
         "steps": [{"set": "tasktype", "value": "0"}, {"set": "payrollgroup", "value": 40}, {"click": "payrollscene"},
           {"closed": "hsas_payrollgrpschis", "selected": [2]}, {"set": "period", "value": 51},
           {"operate": "save"}, {"answer": "Yes"}]}
        """;

    @Test
    void aNewTaskCascadesFromGroupSceneAndPeriodAndIsSavedAfterTheConfirmation() {
        FormRunner runner = new FormRunner().run(JSON.parseObject(DATA));
        JSONObject shown = runner.journal().of("show").get(0).getJSONObject("show");
        assertEquals("hsas_payrollgrpschis", shown.getString("billFormId"));
        assertTrue(runner.journal().last("confirm").getString("text").startsWith("薪资核算任务保存后"));
        List<DynamicObject> saved = DataStore.get().find("hsas_calpayrolltask", new QFilter("id", "!=", 90L));
        assertEquals(1, saved.size());
        DynamicObject task = saved.get(0);
        assertEquals(5L, task.getLong("org.id"));
        assertEquals(61L, task.getLong("payrollscene.id"));
        assertEquals("2", task.getString("calcount"));
        assertEquals("月薪2026-01第2次", task.getString("name"));
        assertEquals(1, task.getDynamicObjectCollection("tracker").size());
    }
}
