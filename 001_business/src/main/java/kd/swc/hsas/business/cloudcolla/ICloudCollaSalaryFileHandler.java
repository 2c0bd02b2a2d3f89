/*
 * Declares the per-flow-type step that assembles a cloud collaboration salary file. Its only
 * method takes the salary file, rule results, field mappings, shared parameters and rule engine
 * data. Implementations add records to the caller's assembleSaveData map and also return a map, so
 * results come back both ways.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;

/**
 * 云协同薪资档案的组装（按流程类型）：把要保存的档案放入保存数据，返回 档案 hashCode -> 保存方式
 */
public interface ICloudCollaSalaryFileHandler {

    Map<Integer, CollaSalaryFileDataEntity> AssembleData(DynamicObject salaryFile, Map<String, Object> fieldRuleResult,
            Map<String, List<DynamicObject>> fieldMapResult, Map<String, List<DynamicObject>> assembleSaveData,
            Map<String, Object> commonParams, Map<String, Object> ruleEngineData);
}
