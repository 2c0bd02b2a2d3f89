// Stand-in for the platform's ModifierProp reference field property.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
    public ModifierProp() {
    }

    public ModifierProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
