// Stand-in for the platform's operation service: runs an entity's operation on stored records.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.DataStore;
import kd.bos.runner.Operations;
import kd.bos.runner.Values;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pkIds,
        OperateOption option) {
        List<DynamicObject> data = new ArrayList<>(pkIds.length);
        for (Object pkId : pkIds) {
            DynamicObject obj = DataStore.get().load(entityNumber, Values.toLong(pkId));
            if (obj != null) {
                data.add(obj);
            }
        }
        return Operations.execute(entityNumber, operationKey, data.toArray(new DynamicObject[0]), option);
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(dataEntities[0].getDynamicObjectType().getName(), operationKey, dataEntities, option);
    }
}
