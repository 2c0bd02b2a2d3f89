// Stand-in for the platform's FilterContainerSearchClickArgs.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> fastQFilters;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, List<QFilter> fastQFilters, Map<String, Object> filterValues) {
        super(source);
        this.fastQFilters = fastQFilters;
        this.filterValues = filterValues;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
