/*
 * Tests the cloud collaboration helper by calling its static methods through FormRunner against
 * seeded data. Each test reads the call result from the journal and the stored records from
 * DataStore. HIRE_GROUP is one hsas_payrollactg group whose entries map trigger objects to
 * assemble plugins, and API_DATA is the incoming person, employee, assignment and position
 * payload. One test covers a multi-entry task run under a key lock; the other covers a rule chain
 * that stops at its first failure.
 */
package kd.swc.hsas.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.runner.DataStore;
import kd.bos.runner.FormRunner;

class HSASCloudCollaExecuteHelperTest {
    /**
     * Substituted for %1$s in HIRE_GROUP, so each plugin entry becomes a fully qualified class
     * name.
     */
    static final String PKG = "kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin.";
    /**
     * Only group 1000000000001 is seeded. Entries are ordered by seq, and hsas_empposorgrelhr
     * appears twice: once with the position plugin and once with the common update plugin.
     */
    static final String HIRE_GROUP = """
        {"id": 1000000000001, "number": "G1", "name": "入职", "entryentity": [
          {"seq": 1, "triggerobject": "hsas_personhr", "plugin": "%1$sCloudCollaCommonUpdateDataAssemblePlugin"},
          {"seq": 2, "triggerobject": "hsas_employee", "plugin": "%1$sCloudCollaEmployeeDataAssemblePlugin"},
          {"seq": 3, "triggerobject": "hsas_depemp", "plugin": "%1$sCloudCollaDepEmpDataAssemblePlugin"},
          {"seq": 4, "triggerobject": "hsas_empposorgrelhr", "plugin": "%1$sCloudCollaEmpPosInfoDataAssemblePlugin"},
          {"seq": 5, "triggerobject": "hsas_empposorgrelhr", "plugin": "%1$sCloudCollaCommonUpdateDataAssemblePlugin"}]}
        """.formatted(PKG);
    static final String API_DATA = """
        {"hsas_personhr": [{"id": 1000000000100, "number": "P001", "name": "张三"}],
         "hsas_employee": [{"id": 1000000000200, "empnumber": "E001", "person": 1000000000100, "ismodify": true}],
         "hsas_depemp": [{"id": 1000000000300, "number": "D001", "employee": 1000000000200, "person": 1000000000100,
                          "dutyworkroles": 2001, "iscurrentversion": true, "startdate": "2024-01-01"}],
         "hsas_empposorgrelhr": [{"id": 1000000000400, "depemp": 1000000000300, "employee": 1000000000200,
                                  "position": 3002, "stdposition": 3001}]}
        """;

    /**
     * Builds a one-step run as user 1 that names the helper method; arg is pasted raw into the
     * args array, so it must already be valid JSON.
     */
    static FormRunner call(String data, String method, String arg) {
        return new FormRunner().run(JSON.parseObject("""
            {"user": 1, "data": %s, "steps": [{"call": "kd.swc.hsas.business.cloudcolla.HSASCloudCollaExecuteHelper#%s", "args": [%s]}]}
            """.formatted(data, method, arg)));
    }

    @Test
    void taskRunsEachEntryUnderTheKeyLockAndStopsAfterAFailedEntry() throws Exception {
        // Entries two and three matter here: group 1000000000002 is not seeded, and the third
        // entry repeats group 1000000000001 after it.
        FormRunner runner = call("""
            {"hsas_payrollactg": [%s], "hbpm_dutyworkroles": [{"id": 2001, "name": "薪酬专员"}],
             "hbjm_stdposition": [{"id": 3001, "name": "薪酬岗"}],
             "hsas_depemp": [{"id": 1000000000300, "number": "D001", "showname": "旧岗位", "istimeremained": "0"}]}
            """.formatted(HIRE_GROUP), "executeCloudCollaTask", """
            {"key": "P001", "taskCenterId": 1000000000900, "effectTime": "2024-01-01", "apiData": %s,
             "taskCenterEntryData": [{"payRollActGrpId": 1000000000001, "centerEntId": 1000000000901, "stopAfterFail": true},
               {"payRollActGrpId": 1000000000002, "centerEntId": 1000000000902, "stopAfterFail": true},
               {"payRollActGrpId": 1000000000001, "centerEntId": 1000000000903, "stopAfterFail": true}]}
            """.formatted(API_DATA));
        Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) runner.journal().last("call").get("result");
        // Only two results come back, because the failed second entry has stopAfterFail true, so
        // the third entry never runs.
        assertEquals(2, result.size());
        assertEquals(Boolean.TRUE, result.get(1000000000901L).get("success"));
        assertEquals(Boolean.FALSE, result.get(1000000000902L).get("success"));
        // A failure on an unseeded group reports an empty msg.
        assertEquals("", result.get(1000000000902L).get("msg"));

        DynamicObject depEmp = DataStore.get().load("hsas_depemp", 1000000000300L);
        // showname comes from duty work role 2001, which the incoming assignment references, and
        // it replaces the stored 旧岗位.
        assertEquals("薪酬专员", depEmp.getString("showname"));
        assertEquals("1", depEmp.getString("istimeremained"));
        DynamicObject employee = DataStore.get().load("hsas_employee", 1000000000200L);
        // The assembly sets both the assignment and the employee flags to 1, and it resets
        // ismodify to false even though the payload sent true.
        assertEquals("1", employee.getString("isdepremained"));
        assertFalse(employee.getBoolean("ismodify"));
        assertEquals("张三", DataStore.get().load("hsas_personhr", 1000000000100L).getString("name"));
        // The position record takes its showname from standard position 3001, not from position
        // 3002.
        assertEquals("薪酬岗", DataStore.get().load("hsas_empposorgrelhr", 1000000000400L).getString("showname"));
        // the lock is released for the next task of the key
        assertTrue(CompletableFuture.supplyAsync(() -> DLock.create("executeCloudCollaTask_P001").tryLock()).get());
    }

    @Test
    void collaRulesRunUntilTheFirstFailure() {
        // Rules run in list order: the first names the unseeded group 1000000000002 and fails, so
        // the second, valid rule never runs.
        FormRunner runner = call("{\"hsas_payrollactg\": [" + HIRE_GROUP + "]}", "executeCollaRule", """
            {"collaRules": [{"payRollActGrpId": 1000000000002}, {"payRollActGrpId": 1000000000001, "apiData": %s}]}
            """.formatted(API_DATA));
        Map<String, Object> result = (Map<String, Object>) runner.journal().last("call").get("result");
        // The outer success stays true even though a rule failed; the failure shows only in the
        // data map, keyed by group id.
        assertEquals(Boolean.TRUE, result.get("success"));
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) result.get("data");
        assertEquals(1, data.size());
        assertEquals(Boolean.FALSE, data.get(1000000000002L).get("success"));
    }
}
