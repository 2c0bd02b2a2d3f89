// Stand-in for the platform's listener of a list's cleared selection.
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject evt);
}
