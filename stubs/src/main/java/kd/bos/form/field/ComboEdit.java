// Stand-in for the platform's ComboEdit field control.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
    private java.util.List<ComboItem> comboItems = new java.util.ArrayList<>();

    public java.util.List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** Replaces the drop-down items (shown in the journal as the control's new metadata). */
    public void setComboItems(java.util.List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        java.util.List<String> values = new java.util.ArrayList<>();
        comboItems.forEach(item -> values.add(item.getValue() + "=" + item.getCaption()));
        if (view != null) {
            view.updateControlMetadata(key, java.util.Collections.singletonMap("comboItems", values));
        }
    }
}
