/*
 * Sets the showname of each position-relation record in the trigger list. It uses the stored name
 * of the record's position and falls back to its standard position. Names are queried from the
 * database by id, not taken from the referenced objects. Nothing is added to assembleSaveData;
 * saving is left to the interface defaults.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

/**
 * 组织与人员调动--> 人员岗位关系 <br/>
 * showName:组织与人员调动--> 人员岗位关系--> 岗位<br/>
 * showName:组织与人员调动--> 人员岗位关系--> 标准岗位
 */
public class CloudCollaEmpPosInfoDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {

  private static final Log LOGGER = LogFactory.getLog(CloudCollaEmpPosInfoDataAssemblePlugin.class);

  @Override
  public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
    List<String> result = new ArrayList<>(10);
    if (fieldMapResult == null || fieldMapResult.isEmpty()) {
      return result;
    }
    List<DynamicObject> dynamicObjects = fieldMapResult.get(currentTriggerObjectName);
    for (DynamicObject empObject : dynamicObjects) {
      String showName = getShowName(empObject);
      if (SWCStringUtils.isEmpty(showName)) {
        LOGGER.info("[colla]: hsas_empposorgrelhr showname si empty, empposorgrelhrId  = {} showname = {}", empObject.getPkValue(), showName);
      }
      // showname is written even when empty, so a record with neither name gets null.
      empObject.set("showname", showName);
    }
    return result;
  }
  
  private String getShowName(DynamicObject empObject) {
    DynamicObject position = empObject.getDynamicObject("position");
    DynamicObject stdPosition = empObject.getDynamicObject("stdposition");
    String positionName = "";
    if (position != null) {
      positionName = this.databaseName(position.getDataEntityType().getName(), position.getLong("id"));
    }
    String stdPositionName = "";
    if (stdPosition != null) {
      stdPositionName = this.databaseName(stdPosition.getDataEntityType().getName(), stdPosition.getLong("id"));
    }
    // Example: an empty position name and a standard position name of "Clerk" give "Clerk"; if
    // both are empty, the result is null.
    return StringUtils.isNotEmpty(positionName) ? positionName : (StringUtils.isNotEmpty(stdPositionName) ? stdPositionName : null);
  }

  private String databaseName(String entityName, Long id) {
    SWCDataServiceHelper orm = new SWCDataServiceHelper(entityName);
    // Only the name field is queried; a missing row yields an empty string, which counts as no
    // name.
    DynamicObject databaseEntity = orm.queryOne("name", id);
    if (databaseEntity == null) {
      return "";
    }
    return databaseEntity.getString("name");
  }

}
