// Stand-in for the platform's date field property.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
        this(null);
    }

    public DateProp(String name) {
        super(name, Date.class, null);
    }
}
