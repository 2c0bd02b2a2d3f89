// Stand-in for the platform's filter of a report query: the filter panel's values and the filter grid's rows.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Values;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> commFilter = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The filter grid's conditions. */
    public List<QFilter> getCommFilter() {
        return commFilter;
    }

    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(i -> i.getPropName().equals(propName)).findFirst().orElse(null);
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    /** A reference reads as its id. */
    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public long getLong(String propName) {
        Object v = getValue(propName);
        return v == null ? 0L : Values.toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public Date getDate(String propName) {
        Object v = getValue(propName);
        return v == null ? null : Values.toDate(v);
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public Boolean getBoolean(String propName) {
        return (Boolean) getValue(propName);
    }
}
