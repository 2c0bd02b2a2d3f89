// Stand-in for the platform's DecimalEdit field control.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
