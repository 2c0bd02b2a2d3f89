// Stand-in for the platform's field editor control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    private String fieldKey;
    private kd.bos.entity.datamodel.IDataModel model;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFlatField(boolean flatField) {
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.model = model;
    }

    /** A new caption (shown in the journal as the control's new metadata). */
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        if (view != null) {
            view.updateControlMetadata(key, java.util.Collections.singletonMap("caption", String.valueOf(caption)));
        }
    }

    /**
     * This stub does nothing here, whereas the platform moves the input focus to this field on the
     * client.
     */
    public void setFocus(boolean focus) {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The control's must-input, and its bound field's. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        Object p = view == null ? null : view.getModel().getDataEntityType().findProperty(getFieldKey());
        if (p instanceof kd.bos.entity.property.FieldProp) {
            ((kd.bos.entity.property.FieldProp) p).setMustInput(mustInput);
        }
    }
}
