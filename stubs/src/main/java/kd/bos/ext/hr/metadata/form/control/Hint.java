// Stand-in for the HR form extension's hint control: its content shows in the journal.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Hint extends Control {
    public void setConent(String content) {
        ((FormView) view).journal().add(view, "text", "control", key, "text", content);
    }
}
