// Stand-in for the platform's modification date field property.
package kd.bos.entity.property;

public class ModifyDateProp extends DateProp {
    public ModifyDateProp() {
    }

    public ModifyDateProp(String name) {
        super(name);
    }
}
