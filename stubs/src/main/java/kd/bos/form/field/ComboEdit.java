// Stand-in for the platform's ComboEdit field control.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
