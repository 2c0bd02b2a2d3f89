// Stand-in for the platform's bill status field property.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
    }

    public BillStatusProp(String name) {
        super(name);
    }

    /** A new bill starts as "A" (saved); a status field with items of its own (another kind of status) only when "A"
     * is one of them. */
    @Override
    public Object defaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
        return getComboItems().isEmpty() || getItemByName("A") != null ? "A" : super.defaultValue(owner);
    }
}
