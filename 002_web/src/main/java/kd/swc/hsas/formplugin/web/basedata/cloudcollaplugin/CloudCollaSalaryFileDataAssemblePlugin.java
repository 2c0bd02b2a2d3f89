/*
 * Routes salary file records to one of four save operations chosen by a flow-specific handler.
 * afterAssembleData takes the first record under the trigger name in the field-rule result and
 * picks a handler by the flowType common parameter. It stores the handler's map from record hash
 * code to save data. execute looks up each record by hashCode and sorts it into a bucket by save
 * type. Each bucket then goes to CloudSalaryFileDataHelper, which appends messages to one shared
 * result list.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileAssembleFactory;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.cloudcolla.ICloudCollaSalaryFileHandler;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

/**
 * 云协同薪资数据 装配
 *
 */
public class CloudCollaSalaryFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {

    private static final Log LOGGER = LogFactory.getLog(CloudCollaSalaryFileDataAssemblePlugin.class);
    /**
     * Filled by afterAssembleData or setSaveType; execute reads it, so one of them must run first
     * on this instance.
     */
    private Map<Integer, CollaSalaryFileDataEntity> saveType;

    public void setSaveType(Map<Integer, CollaSalaryFileDataEntity> saveType) {
        this.saveType = saveType;
    }

    @Override
    public List<String> execute(List<DynamicObject> salaryFiles, Map<String, Object> fieldRuleResult) {
        if (CollectionUtils.isEmpty(salaryFiles)) {
            return new ArrayList<>();
        }
        List<DynamicObject> newList = new ArrayList<>(salaryFiles.size());
        List<DynamicObject> confirmChangeList = new ArrayList<>(salaryFiles.size());
        List<CollaSalaryFileDataEntity> updatePayDateList = new ArrayList<>(salaryFiles.size());
        List<CollaSalaryFileDataEntity> addOrgTeamList = new ArrayList<>(salaryFiles.size());
        for (DynamicObject salaryFile : salaryFiles) {
            // The key is the record's hashCode, so each record must hash the same as the one the
            // handler keyed.
            CollaSalaryFileDataEntity collaSalaryFileDataEntity = this.saveType.get(salaryFile.hashCode());
            CloudSalaryFileTypeEnum saveType = collaSalaryFileDataEntity.getSaveType();
            switch (saveType) {
                // The NEW and CONFIRM_CHANGE buckets hold the records themselves, the other two
                // hold the wrapper entities, and any other type is dropped.
                case NEW:
                    newList.add(salaryFile);
                    break;
                case CONFIRM_CHANGE:
                    confirmChangeList.add(salaryFile);
                    break;
                case UPDATE_PAY_START_END_DATE:
                    updatePayDateList.add(collaSalaryFileDataEntity);
                    break;
                case ADD_ORG_TEAM:
                    addOrgTeamList.add(collaSalaryFileDataEntity);
                    break;
                default:
                    break;
            }
        }
        List<String> result = new ArrayList<>(10);
        // The helper steps run in this fixed order, each even with an empty list; two new files
        // and one confirm change give lists of sizes 2, 1, 0 and 0.
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        // 新增薪资档案
        helper.insertSalaryData(newList, result);
        // 确认变动
        helper.confirmChangeSalaryData(confirmChangeList, result);
        // 修改发薪起止日期
        helper.updatePayDateSalaryData(updatePayDateList, result);
        // 新增组织团队
        helper.addOrgTeamSalaryData(addOrgTeamList, result);
        return result;
    }

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        List<String> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(fieldRuleResult)) {
            return result;
        }
        List<DynamicObject> salaryFiles = (List) fieldRuleResult.get(currentTriggerObjectName);
        // Only the first salary file goes to the handler directly; the others remain reachable
        // through fieldRuleResult.
        DynamicObject salaryFile = salaryFiles.get(0);
        // 流程类型
        String flowType = (String) commonParams.get("flowType");
        ICloudCollaSalaryFileHandler handler = CloudSalaryFileAssembleFactory.create(flowType);
        Map<Integer, CollaSalaryFileDataEntity> handlerResult = handler.AssembleData(salaryFile, fieldRuleResult, fieldMapResult, assembleSaveData, commonParams, ruleEngineData);
        // Replaces any earlier map instead of merging with it.
        saveType = handlerResult;
        return result;
    }
}
