// Stand-in for the platform's main entity type (an entity's whole metadata).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The main organization field named in the entity's metadata ("mainorg"). */
    public String getMainOrg() {
        return kd.bos.runner.Metadata.raw(getName()).getString("mainorg");
    }

    /** A copy with its own property list, so properties added to it leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().addAll(getProperties());
        return copy;
    }
}
