// Stand-in for the platform's creation date field property.
package kd.bos.entity.property;

public class CreateDateProp extends DateProp {
    public CreateDateProp() {
    }

    public CreateDateProp(String name) {
        super(name);
    }
}
