/*
 * Ends payment for an outgoing job record. It finds the audited file covering the effective time
 * and returns an update-pay-date action whose end date is the day before that time. The file is
 * placed under hsas_salaryfile in assembleSaveData and keyed in the result by its hash code. No
 * current job record, or no matching file, returns an empty map.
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
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 离职/调出：任职经历的已审核档案在生效日期前一天结束发薪
 */
public class CloudSalaryFileFlowOutHandler implements ICloudCollaSalaryFileHandler {

    private static final Log LOGGER = LogFactory.getLog(CloudSalaryFileFlowOutHandler.class);

    @Override
    public Map<Integer, CollaSalaryFileDataEntity> AssembleData(DynamicObject salaryFile, Map<String, Object> fieldRuleResult,
            Map<String, List<DynamicObject>> fieldMapResult, Map<String, List<DynamicObject>> assembleSaveData,
            Map<String, Object> commonParams, Map<String, Object> ruleEngineData) {
        Map<Integer, CollaSalaryFileDataEntity> result = new HashMap<>(1);
        DynamicObject depEmp = CloudSalaryFileDataHelper.getInstance().getCurrentEntity(fieldMapResult, "hsas_depemp");
        Date effectTime = (Date) commonParams.get("effectTime");
        DynamicObject file = depEmp == null ? null
                : CloudSalaryFileDataHelper.getInstance().getSalaryFileByDepEmpAndDate(depEmp.getLong("id"), effectTime, true);
        if (file == null) {
            LOGGER.info("[colla] CloudSalaryFileFlowOutHandler: no salary file to end");
            return result;
        }
        CollaSalaryFileDataEntity data = new CollaSalaryFileDataEntity(CloudSalaryFileTypeEnum.UPDATE_PAY_START_END_DATE, file);
        // Example: an effective time on the 15th gives an end date of the 14th. The date is only
        // carried on the data entity here; updatePayDateSalaryData applies it later and rejects
        // dates before the start date.
        data.setPayEndDate(SWCDateTimeUtils.dayBefore(effectTime));
        List<DynamicObject> saveFiles = new ArrayList<>(1);
        saveFiles.add(file);
        assembleSaveData.put("hsas_salaryfile", saveFiles);
        result.put(file.hashCode(), data);
        return result;
    }
}
