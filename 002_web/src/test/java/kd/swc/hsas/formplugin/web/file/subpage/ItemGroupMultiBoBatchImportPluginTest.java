/*
 * Checks the batch import of item group configuration rows for salary files by calling the import
 * entry point directly with the plugin class, the entity and importtype new. The fixture gives
 * user 1 a permission on org 100 only. It has four salary files of employee 5 with statuses C, A,
 * E and B, and three item groups, where G2 starts later and G3 sits in org 200. It also holds one
 * current configuration, 31, for file F1. importRows returns the call's result, which carries
 * per-row error logs keyed by row number, the failed count and delRows. Saved and versioned
 * records are then read back from DataStore.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class ItemGroupMultiBoBatchImportPluginTest {
    /**
     * Fully qualified plugin class, passed both to importData and to templateColumns so both go
     * through the same plugin.
     */
    private static final String PLUGIN = "kd.swc.hsas.formplugin.web.file.subpage.ItemGroupMultiBoBatchImportPlugin";

    /**
     * Two %s slots: the plugin class name and the JSON array of rows.
     */
    private static final String DATA = """
        {"user": 1, "data": {
          "perm_userperm": [{"id": 1, "user": 1, "entity": "hsas_itemgrpcfg", "permitem": "47150e89000000ac", "org": 100}],
          "hsas_employee": [{"id": 5, "empnumber": "E5", "showname": "张三"}],
          "hsas_salaryfile": [
            {"id": 1, "number": "F1", "employee": 5, "status": "C", "firstbsed": "2023-01-01", "iscurrentversion": true},
            {"id": 2, "number": "F2", "employee": 5, "status": "A", "firstbsed": "2023-01-01", "iscurrentversion": true},
            {"id": 3, "number": "F3", "employee": 5, "status": "E", "iscurrentversion": true},
            {"id": 4, "number": "F4", "employee": 5, "status": "B", "iscurrentversion": true}],
          "hsas_itemgroup": [{"id": 21, "name": "G1", "firstbsed": "2023-01-01", "status": "C", "iscurrentversion": true, "org": 100},
            {"id": 22, "name": "G2", "firstbsed": "2023-06-01", "status": "C", "iscurrentversion": true, "org": 100},
            {"id": 23, "name": "G3", "firstbsed": "2023-01-01", "status": "C", "iscurrentversion": true, "org": 200}],
          "hsas_itemgrpcfg": [{"id": 31, "boid": 31, "number": "F1", "salaryfile": 1, "type": "1", "itemgrp": 21, "bsed": "2023-01-01",
            "status": "C", "iscurrentversion": true}]},
         "steps": [{"call": "kd.bos.form.plugin.impt.BatchImportPlugin#importData", "args": ["%s", "hsas_itemgrpcfg",
           {"importtype": "new"}, %s]}]}
        """;

    /**
     * Rows are written with single quotes and converted to JSON; the result of the last "call"
     * entry is what the assertions inspect.
     */
    private static JSONObject importRows(String rows) {
        FormRunner runner = new FormRunner().run(JSON.parseObject(String.format(DATA, PLUGIN, rows.replace('\'', '"'))));
        return runner.journal().last("call").getJSONObject("result");
    }

    /**
     * Returns every configuration record of one file, old versions included, so file 1 counts both
     * record 31 and its copy.
     */
    private static List<DynamicObject> cfgs(long fileId) {
        return DataStore.get().find("hsas_itemgrpcfg", new QFilter("salaryfile", "=", fileId));
    }

    @Test
    void theTemplateLabelsTheNumberColumnAsTheItemGroupCode() throws ReflectiveOperationException {
        // templateColumns reads the column captions the plugin sets; the number column gets the
        // item group code caption.
        assertEquals("项目资格组编码", kd.bos.form.plugin.impt.BatchImportPlugin.templateColumns(PLUGIN, "hsas_itemgrpcfg").get("number"));
    }

    @Test
    void rowsAreSavedOrVersionedAndEachFailedCheckIsLogged() {
        // Rows are numbered from 1 in list order. Row 1 moves F1 to group G2 from July, and row 2
        // adds a type 0 row for F2. Rows 3 to 12 each break one rule: unknown file F9, discarded
        // F3, submitted F4, employee number E6 that doesn't match F2, a date before F2's first
        // date, type 1 without a group, unknown group GX, G2 starting after the row date, G3 in an
        // org the user has no right on, and a 121-character description.
        JSONObject result = importRows("["
            + "{'number': 'F1', 'type': '1', 'itemgrp': {'name': 'G2'}, 'bsed': '2023-07-01', 'description': 'v2'},"
            + "{'number': 'F2', 'empname': '张三', 'type': '0', 'itemgrp': {'name': 'G1'}, 'bsed': '2023-02-01'},"
            + "{'number': 'F9', 'type': '0', 'bsed': '2023-02-01'},"
            + "{'number': 'F3', 'type': '0', 'bsed': '2023-02-01'},"
            + "{'number': 'F4', 'type': '0', 'bsed': '2023-02-01'},"
            + "{'number': 'F2', 'empnumber': 'E6', 'type': '0', 'bsed': '2023-02-01'},"
            + "{'number': 'F2', 'type': '0', 'bsed': '2022-12-31'},"
            + "{'number': 'F2', 'type': '1', 'bsed': '2023-02-01'},"
            + "{'number': 'F2', 'type': '1', 'itemgrp': {'name': 'GX'}, 'bsed': '2023-02-01'},"
            + "{'number': 'F2', 'type': '1', 'itemgrp': {'name': 'G2'}, 'bsed': '2023-02-01'},"
            + "{'number': 'F2', 'type': '1', 'itemgrp': {'name': 'G3'}, 'bsed': '2023-02-01'},"
            + "{'number': 'F2', 'type': '0', 'bsed': '2023-02-01', 'description': '" + "x".repeat(121) + "'}]");
        JSONObject logs = result.getJSONObject("logs");
        assertEquals(List.of("无法匹配到同一份档案"), logs.getJSONArray("3"));
        assertEquals(List.of("薪资档案已废弃，不允许修改"), logs.getJSONArray("4"));
        assertEquals(List.of("薪资档案已提交，不允许修改"), logs.getJSONArray("5"));
        assertEquals(List.of("无法匹配到同一份档案"), logs.getJSONArray("6"));
        assertEquals(List.of("生效日期需大于等于薪资档案最早生效日期"), logs.getJSONArray("7"));
        assertEquals(List.of("项目资格组类型为指定时，项目资格组为必填项。"), logs.getJSONArray("8"));
        assertEquals(List.of("匹配不到已审核且可用的项目资格组"), logs.getJSONArray("9"));
        assertEquals(List.of("生效日期需大于等于项目资格组最早生效日期"), logs.getJSONArray("10"));
        assertEquals(List.of("当前用户没有该档案所在算发薪管理组织权限"), logs.getJSONArray("11"));
        assertEquals(List.of("备注不能超过120字符"), logs.getJSONArray("12"));
        // Ten of the twelve rows fail, and delRows holds only row 1.
        assertEquals(10, result.getIntValue("failed"));
        assertEquals(List.of(1), result.getJSONArray("delRows"));

        // Row 2 creates one new configuration for F2 in status A. Its group id is 0 although G1
        // was named, its boid equals its own id, and it is marked current.
        DynamicObject saved = cfgs(2L).get(0);
        assertEquals("A", saved.getString("status"));
        assertEquals(0L, saved.getLong("itemgrp.id"));
        assertEquals(saved.getLong("id"), saved.getLong("boid"));
        assertEquals(true, saved.getBoolean("iscurrentversion"));
        // Row 1 versions record 31: file 1 now has two records, and record 31 itself carries the
        // new group 22 and description v2.
        List<DynamicObject> versions = cfgs(1L);
        assertEquals(2, versions.size());
        DynamicObject current = DataStore.get().load("hsas_itemgrpcfg", 31L);
        assertEquals(22L, current.getLong("itemgrp.id"));
        assertEquals("v2", current.getString("description"));
    }
}
