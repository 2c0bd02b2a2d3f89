// Stand-in for the platform's IntegerEdit field control.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
