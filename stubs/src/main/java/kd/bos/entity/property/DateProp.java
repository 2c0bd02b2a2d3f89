// Stand-in for the platform's date field property.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
    }

    public DateProp(String name) {
        super(name, Date.class, null);
    }
}
