// Stand-in for the platform's IntegerField design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;

public class IntegerField extends Field {
    @Override
    public FieldEdit createEdit() {
        return new IntegerEdit();
    }
}
