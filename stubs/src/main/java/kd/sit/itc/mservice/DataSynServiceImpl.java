// Replacement for the tax application's (itc) IDataSynService: tax files in the store's itc_taxfile records.
package kd.sit.itc.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DataSynServiceImpl {
    /**
     * Saves the collaboration's tax file for the employee of the task data (one file an employee and tax unit: an
     * existing one is updated); {code: 200, data: {itcTaxFileBoId}}, or code 400 with errorMsg without a tax unit.
     */
    public Map<String, Object> taxFileDataSync(DynamicObject data, Map<String, Object> commonParams, Map<String, Object> taskDataMap) {
        Map<String, Object> result = new HashMap<>(4);
        if (data.getDynamicObject("taxunit") == null) {
            result.put("code", 400);
            result.put("errorMsg", "个税档案的扣缴义务人不能为空。");
            return result;
        }
        Map<String, List<DynamicObject>> apiData = (Map<String, List<DynamicObject>>) taskDataMap.get("apiDataList");
        long employeeId = apiData.get("hsas_employee").get(0).getLong("id");
        SWCDataServiceHelper orm = new SWCDataServiceHelper("itc_taxfile");
        DynamicObject old = orm.queryOne("id", new QFilter[] {new QFilter("employee.id", "=", employeeId),
            new QFilter("taxunit.id", "=", data.getLong("taxunit.id"))});
        data.set("id", old == null ? null : old.getPkValue());
        data.set("employee", employeeId);
        data.set("startdate", commonParams.get("effectTime"));
        Map<String, Object> ids = new HashMap<>(1);
        ids.put("itcTaxFileBoId", orm.saveOne(data));
        result.put("code", 200);
        result.put("data", ids);
        return result;
    }
}
