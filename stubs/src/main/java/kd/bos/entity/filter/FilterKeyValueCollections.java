// Stand-in for the platform's filter values of a filter container: one {"FieldName": [..], "Value": [..]} map a condition.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {
    private final List<Map<String, List<Object>>> values;

    public FilterKeyValueCollections(List<Map<String, List<Object>>> values) {
        this.values = values;
    }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return values;
    }
}
