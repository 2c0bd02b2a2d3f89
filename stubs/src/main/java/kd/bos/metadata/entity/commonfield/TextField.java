// Stand-in for the platform's TextField design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {
    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setLockedEmptyTip(kd.bos.dataentity.entity.LocaleString tip) {
    }

    @Override
    public FieldEdit createEdit() {
        return new TextEdit();
    }
}
