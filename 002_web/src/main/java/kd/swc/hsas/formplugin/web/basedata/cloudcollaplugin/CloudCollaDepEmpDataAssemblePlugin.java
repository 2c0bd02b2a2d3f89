/*
 * Adds duty-role handling on top of the common grouping and delete-and-save. After grouping, each
 * record in the trigger list gets a showname, which is the stored name of the duty work role
 * referenced by the current-version record. After a successful save, SalaryFileEmpPosOrgRelHelper
 * updates the remained flags for the saved records and their employees.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 组织与人员调动的字段<br/>
 * showName:组织与人员调动--> 职责岗位--> 职责岗位
 */
public class CloudCollaDepEmpDataAssemblePlugin extends CloudCollaCommonUpdateDataAssemblePlugin {

    private static final Log LOGGER = LogFactory.getLog(CloudCollaEmployeeDataAssemblePlugin.class);

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        List<String> result = new ArrayList<>(10);
        // The base grouping runs first and shares the same instances, so the showname set below is
        // saved with them.
        List<String> msg = super.afterAssembleData(fieldMapResult, fieldRuleResult, assembleSaveData, commonParams, ruleEngineData, currentTriggerObjectName);
        result.addAll(msg);
        if (fieldMapResult == null || fieldMapResult.isEmpty()) {
            return result;
        }

        List<DynamicObject> dynamicObjects = fieldMapResult.get(currentTriggerObjectName);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return result;
        }

        String showName = getDepEmpName(dynamicObjects);
        // With no current-version record or a role id of 0, the records keep whatever showname
        // they already had.
        if (SWCStringUtils.isEmpty(showName)) {
            LOGGER.info("[colla]: hsas_depemp showname is empty, depempNumber = {} showname = {}", dynamicObjects.get(0).get("number"), showName);
            return result;
        }

        for (DynamicObject currentObject : dynamicObjects) {
            currentObject.set("showname", showName);
        }
        return result;
    }

    @Override
    protected void afterDoSaveData(List<DynamicObject> dynamicObjects) {
        super.afterDoSaveData(dynamicObjects);
        // Sets drop duplicates; three records of one employee yield one employee id.
        Set<Long> depEmpIds = dynamicObjects.stream().map(single -> single.getLong("id")).collect(Collectors.toSet());
        Set<Long> employeeIds = dynamicObjects.stream().map(single -> single.getLong("employee.id")).collect(Collectors.toSet());
        // 更新任职经历与人员的保留标记
        SalaryFileEmpPosOrgRelHelper.updateDepEmpTimeRemainedFlag(depEmpIds);
        SalaryFileEmpPosOrgRelHelper.updateEmployeeRemainedFlag(employeeIds);
    }

    private String getDepEmpName(List<DynamicObject> depEmpList) {
        if (depEmpList == null || depEmpList.isEmpty()) {
            return null;
        }
        // Only the first record flagged iscurrentversion decides the name; false or null flags are
        // skipped.
        for (DynamicObject depemp : depEmpList) {
            Boolean isCurrentVersion = depemp.getBoolean("iscurrentversion");
            if (Boolean.TRUE.equals(isCurrentVersion)) {
                long dutyWorkRoleId = depemp.getLong("dutyworkroles.id");
                LOGGER.info("[colla] CloudCollaDepEmpDataAssemblePlugin dutyworkroles.id = {}", dutyWorkRoleId);
                if (dutyWorkRoleId == 0) {
                    return null;
                }
                SWCDataServiceHelper orm = new SWCDataServiceHelper("hbpm_dutyworkroles");
                DynamicObject dynamicObject = orm.loadSingle(dutyWorkRoleId);
                return dynamicObject.getString("name");
            }
        }
        return null;
    }
}
