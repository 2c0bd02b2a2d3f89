// Stand-in for the platform's DecimalField design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.DecimalEdit;

public class DecimalField extends Field {
    private int scale;
    private int precision;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public FieldEdit createEdit() {
        return new DecimalEdit();
    }
}
