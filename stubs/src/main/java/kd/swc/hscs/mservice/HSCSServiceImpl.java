// Replacement for the calculation service application's IHSCSService: rolls calculation persons back to
// uncalculated and finishes the calculation record and its request.
package kd.swc.hscs.mservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class HSCSServiceImpl {
    public void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIds, String calType) {
        for (DynamicObject calPerson : DataStore.get().find("hsas_calperson", new QFilter("id", "in", calPersonIds))) {
            calPerson.set("calstatus", CalStateEnum.UNCAL.getCode());
            DataStore.get().save(calPerson);
        }
        DynamicObject record = DataStore.get().load("hsas_calrecord", calRecordId);
        record.set("calstatus", "2");
        record.set("endtime", new Date());
        DataStore.get().save(record);
        for (DynamicObject request : DataStore.get().find("hsas_calrequest", new QFilter("calrecord.id", "=", calRecordId))) {
            request.set("runstatus", CalRequestStatusEnum.FINISHED.getCode());
            DataStore.get().save(request);
        }
    }
}
