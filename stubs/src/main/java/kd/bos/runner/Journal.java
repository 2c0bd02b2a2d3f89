// Stand-in internals: what a user would see, in order (notifications, messages, confirmations, forms shown...).
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.IFormView;

public class Journal {
    private final List<JSONObject> entries = new ArrayList<>();

    /** Adds an entry {"kind": kind, "form": the view's form id, key: value...}. */
    public synchronized JSONObject add(IFormView view, String kind, Object... keyValues) {
        JSONObject e = new JSONObject(true);
        e.put("kind", kind);
        if (view != null) {
            e.put("form", view.getFormShowParameter().getFormId());
        }
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            e.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        entries.add(e);
        return e;
    }

    public synchronized List<JSONObject> entries() {
        return new ArrayList<>(entries);
    }

    public synchronized List<JSONObject> of(String kind) {
        return entries.stream().filter(e -> kind.equals(e.getString("kind"))).collect(Collectors.toList());
    }

    /** The last entry of that kind, or null. */
    public synchronized JSONObject last(String kind) {
        List<JSONObject> all = of(kind);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public synchronized int size() {
        return entries.size();
    }

    public static String line(Object entry) {
        return JSON.toJSONString(entry, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
            SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public synchronized String toString() {
        return entries.stream().map(Journal::line).collect(Collectors.joining("\n"));
    }
}
