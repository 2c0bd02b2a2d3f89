// Stand-in for the platform's list data provider: the list entity's records that pass the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.DataStore;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private MainEntityType entityType;

    /** The list this provider serves (stand-in internals, set by the list view). */
    public void setList(String entityId, List<QFilter> qFilters) {
        this.entityId = entityId;
        this.qFilters = qFilters;
    }

    /** The type of the list's rows: its list control's entity type (stand-in internals, set by the list view). */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<QFilter> getQFilters() {
        return new ArrayList<>(qFilters);
    }

    public DynamicObjectCollection getData(int startRow, int endRow) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType == null ? EntityMetadataCache.getDataEntityType(entityId) : entityType, null);
        List<?> found = DataStore.get().find(entityId, qFilters.toArray(new QFilter[0]));
        for (int i = Math.max(0, startRow); i < Math.min(found.size(), endRow); i++) {
            kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) found.get(i);
            // a list row's 1-based sequence in its page
            row.set("fseq", i - Math.max(0, startRow) + 1);
            rows.add(row);
        }
        return rows;
    }
}
