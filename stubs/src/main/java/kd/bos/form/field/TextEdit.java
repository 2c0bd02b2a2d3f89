// Stand-in for the platform's TextEdit field control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
