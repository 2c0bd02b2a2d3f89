// Replacement for the shared payroll library's typed page cache: text in the view's page cache, and the
// object itself beside it for typed reads.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;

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
        ((FormView) view).pageObjects().put(key, value);
    }

    public String get(String key) {
        return text().get(key);
    }

    public <T> T get(String key, Class<T> type) {
        String s = text().get(key);
        if (s == null) {
            return null;
        }
        Object kept = ((FormView) view).pageObjects().get(key);
        if (type.isInstance(kept)) {
            return type.cast(kept);
        }
        if (type == String.class) {
            return type.cast(s);
        }
        return TypeUtils.castToJavaBean(JSON.parse(s), type);
    }

    public void remove(String key) {
        text().remove(key);
        ((FormView) view).pageObjects().remove(key);
    }

    public void saveChanges() {
    }
}
