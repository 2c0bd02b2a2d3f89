// Stand-in for the platform's container control.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** A click on the container, as the user's: its click listeners hear it. */
    public void click() {
        new ArrayList<>(clickListeners()).forEach(l -> l.click(new java.util.EventObject(this)));
    }

    private boolean collapse;

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        if (view != null) {
            ((kd.bos.mvc.form.FormView) view).journal().add(view, "collapse", "control", key, "value", collapse);
        }
    }
}
