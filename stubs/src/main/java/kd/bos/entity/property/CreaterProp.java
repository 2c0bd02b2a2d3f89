// Stand-in for the platform's CreaterProp reference field property.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    public CreaterProp() {
    }

    public CreaterProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
