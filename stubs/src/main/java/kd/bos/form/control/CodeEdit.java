// Stand-in for the platform's code editor control: its text shows in the journal.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if (view instanceof FormView) {
            ((FormView) view).journal().add(view, "text", "control", key, "text", text);
        }
    }
}
