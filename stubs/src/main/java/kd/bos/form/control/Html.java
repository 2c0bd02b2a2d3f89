// Stand-in for the platform's HTML control: its content shows in the journal.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Html extends Control {
    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        if (view instanceof FormView) {
            ((FormView) view).journal().add(view, "text", "control", key, "text", content);
        }
    }
}
