// Stand-in for the platform's search box: its Enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The registered listeners (stand-in internals). */
    public List<SearchEnterListener> enterListeners() {
        return listeners;
    }
}
