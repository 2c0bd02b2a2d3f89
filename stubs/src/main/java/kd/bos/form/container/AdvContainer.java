// Stand-in for the platform's advanced (collapsible) panel container.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    private boolean collapseable;

    public boolean isCollapseable() {
        return collapseable;
    }

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }
}
