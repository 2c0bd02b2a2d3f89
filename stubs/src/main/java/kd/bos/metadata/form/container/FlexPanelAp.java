// Stand-in for the platform's panel layout metadata: the fields placed in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp {
    private String key;
    private final List<FieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", key);
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(i -> children.add(i.createControl()));
        meta.put("items", children);
        return meta;
    }

    public Object buildRuntimeControl() {
        Container panel = new Container();
        panel.setKey(key);
        items.forEach(i -> panel.getItems().add(i.buildRuntimeControl()));
        return panel;
    }
}
