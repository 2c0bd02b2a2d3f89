/*
 * Assembles the salary file action for an incoming job record. It takes the current job record and
 * employee from the mapped data, then looks for a file first by job record and then by employee.
 * It chooses confirm change, add org team or new file, in that order. The chosen file is put under
 * hsas_salaryfile in assembleSaveData and returned in a one-entry map keyed by the file's hash
 * code; an empty map means nothing to do.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;

/**
 * 入职/调入：任职经历已有档案时按规则结果确认变动；计薪人员已有其他任职的档案时新增组织团队；否则新增档案
 */
public class CloudSalaryFileFlowInHandler implements ICloudCollaSalaryFileHandler {

    private static final Log LOGGER = LogFactory.getLog(CloudSalaryFileFlowInHandler.class);

    @Override
    public Map<Integer, CollaSalaryFileDataEntity> AssembleData(DynamicObject salaryFile, Map<String, Object> fieldRuleResult,
            Map<String, List<DynamicObject>> fieldMapResult, Map<String, List<DynamicObject>> assembleSaveData,
            Map<String, Object> commonParams, Map<String, Object> ruleEngineData) {
        Map<Integer, CollaSalaryFileDataEntity> result = new HashMap<>(1);
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        DynamicObject depEmp = helper.getCurrentEntity(fieldMapResult, "hsas_depemp");
        // Without a current job record nothing can be matched, so an empty result is returned.
        if (depEmp == null) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: depEmp == null");
            return result;
        }
        DynamicObject employee = helper.getCurrentEntity(fieldMapResult, "hsas_employee");
        Date effectTime = (Date) commonParams.get("effectTime");
        CollaSalaryFileDataEntity data;
        // Files of any status count here (isAudit false), so an unaudited file of the job record
        // is still matched.
        DynamicObject depEmpFile = helper.getSalaryFileByDepEmpAndDate(depEmp.getLong("id"), effectTime, false);
        // The employee is needed only when the job record has no file; if both are missing, the
        // flow stops with an empty result.
        if (depEmpFile == null && employee == null) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: employee == null");
            return result;
        }
        // The employee lookup runs only when the job record has no file.
        DynamicObject employeeFile = depEmpFile != null ? null
                : helper.getSalaryFileByEmployeeAndDate(employee.getLong("id"), effectTime);
        if (depEmpFile != null) {
            // A rule result key such as "hsas_salaryfile.e.f" writes its value to field f of the
            // file; keys with fewer than three parts, or for another entity, are ignored.
            ruleEngineData.forEach((param, value) -> {
                String[] parts = param.split("\\.");
                if (parts.length >= 3 && "hsas_salaryfile".equals(parts[0])) {
                    depEmpFile.set(parts[2], value);
                }
            });
            data = new CollaSalaryFileDataEntity(CloudSalaryFileTypeEnum.CONFIRM_CHANGE, depEmpFile);
        } else if (employeeFile != null) {
            data = new CollaSalaryFileDataEntity(CloudSalaryFileTypeEnum.ADD_ORG_TEAM, employeeFile);
            data.setDepEmp(depEmp);
        } else {
            // A new file copies the number, employee, job record and the record's admin org,
            // starts paying at the effective time and is marked as the current version.
            salaryFile.set("number", depEmp.getString("number"));
            salaryFile.set("employee", employee.getLong("id"));
            salaryFile.set("depemp", depEmp.getLong("id"));
            salaryFile.set("org", depEmp.getLong("adminorg.id"));
            salaryFile.set("startpaydate", effectTime);
            salaryFile.set("iscurrentversion", Boolean.TRUE);
            data = new CollaSalaryFileDataEntity(CloudSalaryFileTypeEnum.NEW, salaryFile);
        }
        List<DynamicObject> saveFiles = new ArrayList<>(1);
        saveFiles.add(data.getSalaryFile());
        assembleSaveData.put("hsas_salaryfile", saveFiles);
        // The result is keyed by the hash code of the chosen file object.
        result.put(data.getSalaryFile().hashCode(), data);
        return result;
    }
}
