// Stand-in for the platform's filter container: the user's fast filters ("fastfilter": [{"FieldName": [field],
// "Value": [value]}]) and its search listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.container.Container;

public class FilterContainer extends Container {
    private final List<Consumer<java.util.EventObject>> searchListeners = new ArrayList<>();
    private final List<Map<String, List<Object>>> fastFilter = new ArrayList<>();

    private final List<kd.bos.form.control.events.FilterContainerInitListener> initListeners = new ArrayList<>();

    public void addFilterContainerInitListener(kd.bos.form.control.events.FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(Consumer<java.util.EventObject> listener) {
        searchListeners.add(listener);
    }

    public FilterValue getCachedFilterValues() {
        return new FilterValue();
    }

    /** The user's search on these [field, value] pairs. */
    public void search(List<Object[]> fieldValues) {
        setFastFilter(fieldValues);
        searchListeners.forEach(l -> l.accept(new java.util.EventObject(this)));
    }

    /** Keeps the user's fast filter values (stand-in internals: a list's search sets them too). */
    public void setFastFilter(List<Object[]> fieldValues) {
        fastFilter.clear();
        for (Object[] fv : fieldValues) {
            Map<String, List<Object>> one = new LinkedHashMap<>();
            one.put("FieldName", new ArrayList<>(List.of(fv[0])));
            one.put("Value", new ArrayList<>(List.of(fv[1])));
            fastFilter.add(one);
        }
    }

    public class FilterValue {
        public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
            Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
            if (!fastFilter.isEmpty()) {
                values.put("fastfilter", new ArrayList<>(fastFilter));
            }
            return values;
        }

        public kd.bos.entity.filter.FilterKeyValueCollections getFastFilterValues() {
            return new kd.bos.entity.filter.FilterKeyValueCollections(new ArrayList<>(fastFilter));
        }
    }
}
