// Replacement for the shared payroll library's helper of history (versioned) base data services.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class SWCHisBaseDataHelper {
    /** The entity's header fields as select properties. */
    public static String getSelectProperties(String entityNumber) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.add(p.getName());
            }
        }
        return String.join(",", fields);
    }

    /** Copies the source's values of the target's properties, apart from the ignored ones. */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreFields,
        Map<String, String> fieldMapping) {
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if ((ignoreFields == null || !ignoreFields.contains(name)) && source.containsProperty(name)) {
                target.set(name, source.get(name));
            }
        }
    }
}
