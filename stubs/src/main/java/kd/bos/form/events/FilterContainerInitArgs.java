// Stand-in for the platform's FilterContainerInitArgs: the fast and common filter columns of a list.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> fastFilterColumns;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> fastFilterColumns, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.fastFilterColumns = fastFilterColumns;
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The column of that field, fast or common, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (List<FilterColumn> columns : java.util.Arrays.asList(commonFilterColumns, fastFilterColumns)) {
            for (FilterColumn c : columns) {
                if (fieldName.equals(c.getFieldName())) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The platform's init event of the filter container: these same columns. */
    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }
}
