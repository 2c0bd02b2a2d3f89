// Stand-in for the platform's amount field control.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
