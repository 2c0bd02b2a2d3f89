// Stand-in for the platform's long integer field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        this(null);
    }

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }
}
