// Stand-in for the platform's tab container: the tab made active shows in the journal.
package kd.bos.form.container;

import kd.bos.mvc.form.FormView;

public class Tab extends Container {
    public void activeTab(String tabKey) {
        ((FormView) view).journal().add(view, "action", "action", "activeTab", "param", tabKey);
    }
}
