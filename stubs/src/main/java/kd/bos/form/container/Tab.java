// Stand-in for the platform's tab container: its tab selection listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    /** The registered listeners (stand-in internals). */
    public List<TabSelectListener> tabSelectListeners() {
        return tabSelectListeners;
    }
}
