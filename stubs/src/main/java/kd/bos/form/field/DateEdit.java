// Stand-in for the platform's DateEdit field control.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
