// Stand-in for the platform's combo field property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(java.util.List<kd.bos.entity.ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public ComboProp() {
        this(null);
    }

    public ComboProp(String name) {
        super(name, String.class, "");
    }

    /** The display name of the item with that value, or null. */
    public String getItemByName(String value) {
        for (kd.bos.entity.ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return String.valueOf(item.getName());
            }
        }
        return null;
    }
}
