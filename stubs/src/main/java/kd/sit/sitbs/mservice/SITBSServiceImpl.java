// Replacement for the social insurance base application's (sitbs) ISITBSService, over the store's
// sitbs_insuranceitem records.
package kd.sit.sitbs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SITBSServiceImpl {
    /** Ids of the insurance items that pass the filters. */
    public List<Long> getInsuranceItemIdsByFilters(List<QFilter> filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sitbs_insuranceitem", "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Item id -> {"insuranceitemname": name} for the given ids. */
    public Map<Long, Map<String, String>> getInsuranceItemByIds(List<Long> ids) {
        Map<Long, Map<String, String>> out = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sitbs_insuranceitem", "id,name",
            new QFilter("id", "in", ids).toArray())) {
            Map<String, String> item = new HashMap<>();
            item.put("insuranceitemname", row.getString("name"));
            out.put(row.getLong("id"), item);
        }
        return out;
    }
}
