// Stand-in for the platform's root container of a form: all its controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}
