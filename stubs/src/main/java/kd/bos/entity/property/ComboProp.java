// Stand-in for the platform's combo field property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class, "");
    }
}
