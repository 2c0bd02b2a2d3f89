// Replacement for the HR person information application's IHRPIPersonService: the person of a user, from the
// store's hrpi_personuserrel records (user -> person).
package kd.hr.hrpi.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRPIPersonServiceImpl {
    public Map<String, Object> getPersonModelIdByUserId(Long userId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject rel = QueryServiceHelper.queryOne("hrpi_personuserrel", "person",
            new QFilter("user", "=", userId).toArray());
        result.put("success", rel != null);
        if (rel != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("person", rel.getLong("person"));
            result.put("data", data);
        }
        return result;
    }

    public Map<String, Object> getPersonModelId() {
        return getPersonModelIdByUserId(RequestContext.get().getCurrUserId());
    }
}
