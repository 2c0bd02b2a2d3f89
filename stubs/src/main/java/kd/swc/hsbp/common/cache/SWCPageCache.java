// Replacement for the shared payroll library's typed page cache: values as JSON text in the view's page cache,
// each typed read a fresh copy.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    private IPageCache text() {
        return view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null) {
            remove(key);
            return;
        }
        text().put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public String get(String key) {
        return text().get(key);
    }

    public <T> T get(String key, Class<T> type) {
        String s = text().get(key);
        if (s == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(s);
        }
        // the text keeps a map's keys in the order they were written
        return JSON.parseObject(s, type, Feature.OrderedField);
    }

    public void remove(String key) {
        text().remove(key);
    }

    public void saveChanges() {
    }
}
