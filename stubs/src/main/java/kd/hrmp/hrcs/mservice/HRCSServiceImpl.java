// Replacement for the HR common service application's (hrcs) IHRCSService: prompt contents are the "content" of the
// store's records of the entity whose fields equal the set (non-empty) fields of the given object.
package kd.hrmp.hrcs.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRCSServiceImpl {
    public List<String> queryPromptContent(String formId, String entityId, DynamicObject condition) {
        List<QFilter> filters = new ArrayList<>();
        for (IDataEntityProperty p : condition.getDataEntityType().getProperties()) {
            Object value = condition.get(p.getName());
            if (value instanceof DynamicObject) {
                filters.add(new QFilter(p.getName() + ".id", "=", ((DynamicObject) value).getPkValue()));
            } else if (value != null && !"".equals(value) && !"id".equals(p.getName())) {
                filters.add(new QFilter(p.getName(), "=", value));
            }
        }
        List<String> contents = new ArrayList<>();
        QueryServiceHelper.query(entityId, "content", filters.toArray(new QFilter[0])).forEach(r -> contents.add(r.getString("content")));
        return contents;
    }
}
