// Stand-in for the platform's main entity type (an entity's whole metadata).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
