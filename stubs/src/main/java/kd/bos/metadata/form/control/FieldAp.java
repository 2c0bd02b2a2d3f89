// Stand-in for the platform's field layout metadata: a field's place on a form.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class FieldAp {
    private String id;
    private String key;
    private LocaleString name;
    private String lock;
    private Field field;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setBackColor(String color) {
    }

    public void setFontSize(int size) {
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /** The control's client metadata. */
    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id);
        meta.put("key", key);
        meta.put("name", name == null ? null : name.getLocaleValue());
        meta.put("lock", lock);
        meta.put("type", field == null ? null : field.getClass().getSimpleName());
        return meta;
    }

    public Control buildRuntimeControl() {
        FieldEdit edit = field == null ? new FieldEdit() : field.createEdit();
        edit.setKey(key);
        return edit;
    }
}
