/*
 * Hands social-insurance file synchronisation to the hcsi service instead of saving it locally.
 * afterAssembleData keeps the common parameters and builds a task map. That map holds the
 * field-map result, field-rule result, rule-engine data, and the API data regrouped by entity
 * name. afterAssembleData also copies the hcsi_sinsurfile list into assembleSaveData. execute
 * sends the first object and both stored maps to ISinsurFileService.synchroInfo, so it relies on
 * afterAssembleData having run first on the same instance. Any response code other than 200
 * becomes a business exception carrying the service's errorMsg.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

public class CloudCollaSInsurFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {

    private static final Log LOGGER = LogFactory.getLog(CloudCollaSInsurFileDataAssemblePlugin.class);
    private static final long serialVersionUID = -8961835809073654877L;
    public static final int SUCCESS_CODE = 200;
    // common data item
    private Map<String, Object> commonParams;
    // change data item: fieldMap/fieldRule/ruleEngineData/apiDataList
    private Map<String, Object> taskDataMap;
    
    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        LOGGER.info("[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.afterAssembleData begin");
        // Built from the parameter before the fields are replaced, so an earlier call's stored
        // data plays no part.
        Map<String, List<DynamicObject>> apiConvertedData = getApiConvertedData(commonParams);
        // import common data
        this.commonParams = commonParams;
        this.taskDataMap = new HashMap<>(3);
        this.taskDataMap.put("fieldMap", fieldMapResult);
        this.taskDataMap.put("fieldRule", fieldRuleResult);
        this.taskDataMap.put("ruleEngineData", ruleEngineData);
        this.taskDataMap.put("apiDataList", apiConvertedData);
        // The list is put as-is under the fixed key; if the rule result lacks that key, the value
        // put is null.
        assembleSaveData.put("hcsi_sinsurfile", (List) fieldRuleResult.get("hcsi_sinsurfile"));
        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult, fieldRuleResult, assembleSaveData, commonParams, ruleEngineData, currentTriggerObjectName);
    }

    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams) {
        CollaRuleExecuteContext executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        if (executeInfo == null) {
            return Collections.emptyMap();
        }
        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }
        Map<String, List<DynamicObject>> result = new HashMap<>(convertedApiDatas.size());
        // Each non-empty list keeps only its DynamicObject elements and is re-keyed by the first
        // kept element's entity name; a later source whose objects share that name replaces the
        // earlier list.
        convertedApiDatas.forEach((key, value) -> {
          if (CollectionUtils.isEmpty(value)) {
              return;
          }
          List<DynamicObject> tempList = new ArrayList<>();
          for (Object element: value) {
              if (element instanceof DynamicObject) {
                  tempList.add((DynamicObject) element);
              }
          }
          if (CollectionUtils.isEmpty(tempList)) {
              return;
          }
          String name = tempList.get(0).getDataEntityType().getName();
          result.put(name, tempList);
        });
        return result;
    }

    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.execute start");
        Map<String, Object> result = null;
        try {
            // Only the first object is passed to the service; the rest of executeData is not sent.
            DynamicObject data = executeData.get(0);
            result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("hcsi", "ISinsurFileService", "synchroInfo", new Object[]{data, commonParams, taskDataMap});
        } catch (KDException ex) {
            LOGGER.info("[colla][sinsur] invoke mservice KDException.", ex);
            throw new KDBizException(ResManager.loadKDString("未找到中国社保应用，请联系管理员。",
                    "CloudCollaSInsurFileDataAssemblePlugin_0",
                    "swc-hsas-formplugin"));
        } catch (Exception ex) {
            LOGGER.info("[colla][sinsur] invoke mservice error.", ex);
            throw new KDBizException(ex.getMessage());
        }
        // The code is unboxed from the response, so the service must return an Integer under
        // "code".
        int code = (Integer) result.get("code");
        if (SUCCESS_CODE != code) {
            throw new KDBizException((String) result.get("errorMsg"));
        }
        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }

}
