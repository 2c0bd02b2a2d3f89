// Stand-in for the platform's field layout metadata: a field's place on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;

    public void setId(String id) {
        properties.put("fieldId", id);
    }

    public void setName(LocaleString name) {
        properties.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setBackColor(String color) {
        properties.put("backColor", color);
    }

    public void setFontSize(int size) {
        properties.put("fontSize", size);
    }

    public void setLock(String lock) {
        properties.put("lock", lock);
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("field", field == null ? null : field.getClass().getSimpleName());
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = field == null ? new FieldEdit() : field.createEdit();
        edit.setKey(getKey());
        return edit;
    }
}
