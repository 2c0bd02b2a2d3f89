// Stand-in for the platform's custom (front-end) control: the data sent to it shows in the journal.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    public void setData(Object data) {
        ((FormView) view).journal().add(view, "customdata", "control", key, "data", data);
    }
}
