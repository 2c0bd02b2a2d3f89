// Stand-in for the platform's filter grid of a report: filter fields of a query entity, their columns and F7 listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Metadata;

public class FilterGrid extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private List<Map<String, Object>> filterColumns;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
        this.filterColumns = null;
    }

    /** One column a filter field: its key and its caption in the query entity (the metadata's "captions"). */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            JSONObject captions = Metadata.raw(entityNumber).getJSONObject("captions");
            for (String key : filterFieldKeys) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", key);
                column.put("fieldCaption", captions == null ? key : captions.getString(key));
                filterColumns.add(column);
            }
        }
        return filterColumns;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The reference list (F7) of a filter field: the listeners' filters and params (stand-in internals). */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        listeners.forEach(l -> l.beforeF7Select(e));
        ((FormView) view).journal().add(view, "f7", "field", fieldName, "filters",
            e.getQfilters().stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()), "params", e.getCustomParams());
    }
}
