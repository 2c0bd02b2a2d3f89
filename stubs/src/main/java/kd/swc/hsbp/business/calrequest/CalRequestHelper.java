// Replacement for the shared payroll library's calculation requests: hsas_calrequest records.
package kd.swc.hsbp.business.calrequest;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalRequestHelper {
    public static Long saveCalRequest(Long calTaskId, int personCount, String calType, String runStatus, Long recordId,
        String batchNum) {
        DynamicObject request = BusinessDataServiceHelper.newDynamicObject("hsas_calrequest");
        request.set("caltask", calTaskId);
        request.set("personcount", personCount);
        request.set("caltype", calType);
        request.set("runstatus", runStatus);
        request.set("calrecord", recordId);
        request.set("batchnum", batchNum);
        request.set("createtime", new Date());
        return DataStore.get().save(request);
    }
}
