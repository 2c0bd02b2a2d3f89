// Stand-in for the HR rule engine's rule control: its scene, value and date show in the journal.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class RuleControl extends Control {
    private String value;

    protected void show(String kind, Object value) {
        ((FormView) view).journal().add(view, "action", "control", key, "action", kind, "param", value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        show("setValue", value);
    }

    public void setScene(String scene) {
        show("setScene", scene);
    }

    public void setDate(String date) {
        show("setDate", date);
    }
}
