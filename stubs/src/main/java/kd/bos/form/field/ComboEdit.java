// Stand-in for the platform's ComboEdit field control.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
    private java.util.List<ComboItem> comboItems = new java.util.ArrayList<>();

    public void setComboItems(java.util.List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public java.util.List<ComboItem> getComboItems() {
        return comboItems;
    }
}
