// Stand-in for the platform's DateField design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.DateEdit;

public class DateField extends Field {
    @Override
    public FieldEdit createEdit() {
        return new DateEdit();
    }
}
