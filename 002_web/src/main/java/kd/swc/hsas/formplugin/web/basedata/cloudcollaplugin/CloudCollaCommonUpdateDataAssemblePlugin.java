/*
 * Groups collaboration records by entity type and saves each group in one transaction.
 * afterAssembleData files the objects found under the trigger name into assembleSaveData, keyed by
 * each object's own entity name. execute then receives one group: it deletes the stored rows with
 * the same ids, clears any ismodify flag and saves the list. afterDoSaveData runs inside that
 * transaction, so a failure in a subclass override rolls back the delete and save too.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

public class CloudCollaCommonUpdateDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {

    private static final Log LOGGER = LogFactory.getLog(CloudCollaCommonUpdateDataAssemblePlugin.class);

    @Override
    public List<String> execute(List<DynamicObject> dynamicObjects, Map<String, Object> ruleEngineData) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>();
        }
        List<String> resultMsg = new ArrayList<>(1);
        // The entity name and, below, the property set come from the first object only, so every
        // object in the list is expected to share its type.
        final String entityName = dynamicObjects.get(0).getDataEntityType().getName();
        LOGGER.info("[colla],CloudCollaCommonUpdateDataAssemblePlugin.entityName = {}", entityName);
        // Any exception below marks this handle for rollback, so the delete and save are undone
        // together; finally always closes the handle.
        TXHandle txHandle = TX.required();
        try {
            List<Long> ids = dynamicObjects.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            SWCDataServiceHelper orm = new SWCDataServiceHelper(entityName);
            // Delete before save so that save writes the objects fresh instead of merging with the
            // stored rows; if save then fails, the delete is rolled back.
            orm.delete(ids.toArray());

            DataEntityPropertyCollection properties = dynamicObjects.get(0).getDataEntityType().getProperties();
            for (DynamicObject object : dynamicObjects) {
                // This tests the first object's properties and gives the same answer on each pass;
                // when the type has no ismodify field, no object is changed.
                if (!properties.containsKey("ismodify")) {
                    continue;
                }
                object.set("ismodify", Boolean.FALSE);
            }

            orm.save(dynamicObjects.toArray(new DynamicObject[0]));
            afterDoSaveData(dynamicObjects);
        } catch (Exception e) {
            txHandle.markRollback();
            LOGGER.error("[colla]:save data error. entityName = {} ", entityName, e);
            // A failure is returned as one message with the entity name and exception text rather
            // than thrown; success returns an empty list.
            resultMsg.add(ResManager.loadKDString("数据''{0}''保存失败：{1}",
                    "CloudCollaCommonUpdateDataAssemblePlugin_0",
                    "swc-hsas-formplugin", entityName, e.getMessage()));
        } finally {
            txHandle.close();
        }
        return resultMsg;
    }

    /**
     * Empty hook run after a successful save, still inside the transaction.
     */
    protected void afterDoSaveData(List<DynamicObject> dynamicObjects) {

    }

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonDatas, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        List<String> result = new ArrayList<>(1);
        if (CollectionUtils.isEmpty(fieldMapResult)) {
            return result;
        }
        List<DynamicObject> datas = fieldMapResult.get(currentTriggerObjectName);
        for (DynamicObject fieldMapResultObject : datas) {
            String name = fieldMapResultObject.getDataEntityType().getName();
            // Objects are keyed by their own entity name, so one trigger list can fill several
            // keys; existing lists are appended to, so repeated calls accumulate.
            List<DynamicObject> dynamicObjects = assembleSaveData.get(name);
            if (dynamicObjects == null) {
                dynamicObjects = new ArrayList<>(10);
                assembleSaveData.put(name, dynamicObjects);
            }
            dynamicObjects.add(fieldMapResultObject);
        }
        return result;
    }
}
