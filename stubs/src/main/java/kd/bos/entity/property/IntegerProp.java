// Stand-in for the platform's integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        this(null);
    }

    public IntegerProp(String name) {
        super(name, Integer.class, 0);
    }
}
