// Stand-in for the platform's organization field control.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
