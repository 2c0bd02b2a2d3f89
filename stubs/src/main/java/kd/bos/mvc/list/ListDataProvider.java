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
    private final QueryBuilder queryBuilder = new QueryBuilder();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** The totals of the sum fields over every record of the list. */
    public java.util.List<kd.bos.entity.list.SummaryResult> getSummaryResults() {
        java.util.List<kd.bos.entity.list.SummaryResult> results = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListField field : queryBuilder.getSumFields()) {
            java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
            for (kd.bos.dataentity.entity.DynamicObject row : DataStore.get().find(entityId, qFilters.toArray(new QFilter[0]))) {
                java.math.BigDecimal v = kd.bos.runner.Values.toDecimal(row.get(field.getKey()));
                sum = v == null ? sum : sum.add(v);
            }
            results.add(new kd.bos.entity.list.SummaryResult(field.getKey(), sum));
        }
        return results;
    }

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

    /** The page's rows; their collection has its own copy of the entity type, so properties a plug-in adds to it
     * stay off the stored records. */
    public DynamicObjectCollection getData(int startRow, int endRow) {
        DynamicObjectCollection rows;
        try {
            rows = new DynamicObjectCollection((MainEntityType) (entityType == null ? EntityMetadataCache.getDataEntityType(entityId)
                : entityType).clone(), null);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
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
