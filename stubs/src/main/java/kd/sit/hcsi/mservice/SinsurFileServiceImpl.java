// Replacement for the social insurance application's (hcsi) ISinsurFileService: social insurance files in the
// store's hcsi_sinsurfile records.
package kd.sit.hcsi.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SinsurFileServiceImpl {
    /**
     * Saves the collaboration's file for the employee of the task data (one file an employee: an existing one is
     * updated); {code: 200, data: {sinsurFileId}}, or code 400 with errorMsg when the file has no welfare payer.
     */
    public Map<String, Object> synchroInfo(DynamicObject data, Map<String, Object> commonParams, Map<String, Object> taskDataMap) {
        Map<String, Object> result = new HashMap<>(4);
        if (data.getDynamicObject("welfarepayer") == null) {
            result.put("code", 400);
            result.put("errorMsg", "社保档案的缴纳单位不能为空。");
            return result;
        }
        Map<String, List<DynamicObject>> apiData = (Map<String, List<DynamicObject>>) taskDataMap.get("apiDataList");
        long employeeId = apiData.get("hsas_employee").get(0).getLong("id");
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hcsi_sinsurfile");
        DynamicObject old = orm.queryOne("id", new QFilter[] {new QFilter("employee.id", "=", employeeId)});
        data.set("id", old == null ? null : old.getPkValue());
        data.set("employee", employeeId);
        data.set("startdate", commonParams.get("effectTime"));
        Map<String, Object> ids = new HashMap<>(1);
        ids.put("sinsurFileId", orm.saveOne(data));
        result.put("code", 200);
        result.put("data", ids);
        return result;
    }
}
