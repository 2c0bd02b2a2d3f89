/*
 * A single test for the scene list of a payroll group. It is opened with group 40 as a parameter,
 * and its rows are narrowed in turn by the group version in effect on the chosen date and by the
 * user's data rule on scenes.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.runner.FormRunner;

class SceneInfoListPluginTest {
    /**
     * Version 41 runs through 2025, and version 42 starts in 2026 with scenes 61 and 62. The data
     * rule allows scene 61 only. The steps search first, then set the date twice, so the last date
     * decides the rows.
     */
    static final String DATA = """
        {"user": 1, "form": "hsas_sceneinfolist", "params": {"payRollGrpId": 40}, "data": {
          "hsas_payrollgrp": [{"id": 40, "name": "核算组"},
            {"id": 41, "boid": 40, "bsed": "2025-01-01", "bsled": "2025-12-31"}, {"id": 42, "boid": 40, "bsed": "2026-01-01"}],
          "hsas_payrollscene": [{"id": 61, "name": "月薪"}, {"id": 62, "name": "年终奖"}],
          "hsas_payrollgrpschis": [{"id": 1, "payrollgroupv": 41, "payrollscene": 61},
            {"id": 2, "payrollgroupv": 42, "payrollscene": 61}, {"id": 3, "payrollgroupv": 42, "payrollscene": 62}],
          "perm_datarule": [{"id": 9, "user": 1, "entity": "hsas_calpayrolltask.payrollscene", "field": "id", "cp": "=", "value": 61}]},
         "steps": [{"search": [["payrollgroupv", "=", 0]]}, {"set": "effectdate", "value": "2025-06-01"},
           {"set": "effectdate", "value": "2026-03-01"}]}
        """;

    @Test
    void theScenesOfTheGroupVersionAtTheDateWithinTheSceneDataRule() {
        FormRunner runner = new FormRunner();
        runner.run(JSON.parseObject(DATA));
        JSONArray rows = runner.journal().last("list").getJSONArray("rows");
        // On the second date only version 42 is in effect, and the data rule drops its scene-62
        // row 3, leaving row 2.
        assertEquals(1, rows.size());
        assertEquals(2L, rows.getJSONObject(0).getLongValue("id"));
    }
}
