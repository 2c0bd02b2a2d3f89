// Stand-in for the platform's tab container: its tab selection listeners; the tab made active shows in the journal.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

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

    public void activeTab(String tabKey) {
        ((FormView) view).journal().add(view, "action", "action", "activeTab", "param", tabKey);
    }
}
