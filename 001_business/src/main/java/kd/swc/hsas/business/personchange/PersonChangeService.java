/*
 * Turns each parameter map into one new person-change record and saves it inside the loop, one
 * save per map. The employee is not passed in but is read from the salary file each map names, and
 * every record is written with status C.
 */
package kd.swc.hsas.business.personchange;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员变动记录
 */
public class PersonChangeService {

    /**
     * 云协同生成的人员变动：每个参数 {salaryFileId, changeReasonId, changeDate, taskCenterId} 生成一条已审核的变动记录
     */
    public void genPersonChangeForColla(List<Map<String, Object>> params) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_personchange");
        SWCDataServiceHelper fileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        for (Map<String, Object> param : params) {
            DynamicObject personChange = orm.generateEmptyDynamicObject();
            personChange.set("salaryfile", param.get("salaryFileId"));
            // The employee comes from the salary file named by salaryFileId, which costs one extra
            // query per parameter map.
            personChange.set("employee", fileOrm.queryOne(param.get("salaryFileId")).getLong("employee.id"));
            personChange.set("changereason", param.get("changeReasonId"));
            personChange.set("changedate", param.get("changeDate"));
            personChange.set("taskcenter", param.get("taskCenterId"));
            // Status C is set directly on the new record, so no separate audit call is made here.
            personChange.set("status", "C");
            orm.saveOne(personChange);
        }
    }
}
