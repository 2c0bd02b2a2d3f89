// Stand-in for the platform's event after the main organization of a form changed.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterChangeMainOrgEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterChangeMainOrgEventArgs(Object source) {
        super(source);
    }
}
