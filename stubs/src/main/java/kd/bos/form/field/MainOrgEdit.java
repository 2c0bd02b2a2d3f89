// Stand-in for the platform's main organization field control: after a change of its value its listeners hear of it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.MainOrgChangeListener;

public class MainOrgEdit extends OrgEdit {
    private final List<MainOrgChangeListener> mainOrgChangeListeners = new ArrayList<>();

    public void addMainOrgChangeListener(MainOrgChangeListener listener) {
        mainOrgChangeListeners.add(listener);
    }

    public List<MainOrgChangeListener> mainOrgChangeListeners() {
        return mainOrgChangeListeners;
    }
}
